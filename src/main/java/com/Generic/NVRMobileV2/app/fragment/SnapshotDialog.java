/*
 * Shows a captured bitmap in a dialog with no title, plus save and cancel actions. Save runs only
 * when RentavelApplication's STORAGE_PERMISSION flag is set. It writes the bitmap as a JPEG into
 * Pictures/<app_name> on external storage, named from the current time, asks the media scanner to
 * index it, toasts the result and dismisses. Cancel only dismisses, while a refused save leaves
 * the dialog open.
 */
package com.Generic.NVRMobileV2.app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SnapshotDialog extends Dialog {

	private Context mContext;
	private Bitmap mSnapshot = null;
	/**
	 * File names have one-second resolution and sort in time order.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyyMMdd_HHmmss");

	public SnapshotDialog(Context context, Bitmap bitmap) {
		super(context);
		this.mContext = context;
		this.mSnapshot = bitmap;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_snapshot);

		final ImageView imageView = (ImageView) findViewById(R.id.snapshot_image);
		imageView.setImageBitmap(mSnapshot);

		final TextView saveButton = (TextView) findViewById(R.id.action_save);
		final TextView cancelButton = (TextView) findViewById(R.id.action_cancel);

		saveButton.setOnClickListener(mClickListener);
		cancelButton.setOnClickListener(mClickListener);
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.action_save:
					// The permission is judged only from the application flag; when it is false
					// the user sees a toast and the dialog stays open.
					if (RentavelApplication.getInstance().STORAGE_PERMISSION)
					{
						saveSnapshot();
					}
					else{
						Toast.makeText(mContext, "Error Permissions",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.action_cancel:
					dismiss();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * mkdirs creates Pictures/<app_name> if it is missing; its result is not checked, and a
	 * failure surfaces as the FileNotFoundException below. The result toast and dismiss run
	 * whether or not the write succeeded.
	 */
	public void saveSnapshot() {
		String rootPath = Environment.getExternalStorageDirectory().toString();
		String appName = mContext.getResources().getString(R.string.app_name).toString();

		File rootDir = new File(rootPath + "/Pictures/" + appName);
		rootDir.mkdirs();

		String fileName = DATE_FORMAT.format(new Date(System.currentTimeMillis()))
				+ ".jpg";
		String filePath = rootDir.toString() + "/" + fileName;
		String message;

		try {
			FileOutputStream fos = new FileOutputStream(filePath);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			// Quality 100 is the highest JPEG setting; flush and close must finish before the
			// scanner is told about the file.
			mSnapshot.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();

			File file = new File(filePath);
			Uri uri = Uri.fromFile(file);
			// The broadcast lets gallery apps index the new image without waiting for a full media
			// scan.
			mContext.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			message = mContext.getString(R.string.snapshot_saved);
		} catch (FileNotFoundException e) {
			message = "Error saving image file: " + e.getMessage();
			e.printStackTrace();
		} catch (IOException e) {
			message = "Error saving image file: " + e.getMessage();
			e.printStackTrace();
		}


		Toast.makeText(mContext, message,
				Toast.LENGTH_SHORT).show();

		dismiss();
	}
}
