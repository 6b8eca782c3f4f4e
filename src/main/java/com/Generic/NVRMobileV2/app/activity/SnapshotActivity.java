/*
 * Shows a captured frame and can save it as a JPEG. A caller builds the launching intent with
 * createIntent, which shrinks the bitmap and packs it as a parcelable extra. onCreate reads it
 * back for display. The save menu action writes the image under the public Pictures folder in an
 * app-named subfolder, asks the media scanner to index it, reports the outcome in a toast and
 * closes the screen.
 */
package com.Generic.NVRMobileV2.app.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.util.LanguageUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SnapshotActivity extends Activity {

	private static final SimpleDateFormat DATE_FORMAT;
	static {
		// Timestamp pattern for file names, for example 20240101_120000.jpg. It uses the device's
		// default locale.
		DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");
	}

	private Context mContext;
	private Bitmap mSnapshot = null;

	public static final Intent createIntent(Context c, Bitmap bitmap) {
		Intent intent = new Intent(c, SnapshotActivity.class);
		// The bitmap is shrunk first so the intent extra stays small. A null bitmap is passed
		// through unchanged.
		intent.putExtra("Snapshot", (bitmap != null) ? resizeBitmap(bitmap)
				: bitmap);
		return intent;
	}

	private static Bitmap resizeBitmap(Bitmap bitmap) {
		final int limitWidth = 320;
		final int limitHeight = 240;
		// Images already within 320x240 are returned as they are. Larger ones are scaled by the
		// smaller of the two ratios so both sides fit and the aspect ratio holds. For example,
		// 1280x720 gives ratios 0.25 and 0.333, so 0.25 is used and the result is 320x180.
		if (bitmap.getWidth() > limitWidth || bitmap.getHeight() > limitHeight) {
			double ratioWidth = (double) limitWidth / (double) bitmap.getWidth();
			double ratioHeight = (double) limitHeight / (double) bitmap.getHeight();
			double ratio = (ratioWidth < ratioHeight) ? ratioWidth : ratioHeight;
			return Bitmap
					.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ratio),
							(int) (bitmap.getHeight() * ratio), false);
		}
		return bitmap;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LanguageUtil.attachBaseContext(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_snapshot);

		ImageView snapshot = (ImageView) this.findViewById(R.id.snapshot_image);
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.action_cancel);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);

		// The key must match the one createIntent uses. The result may be null.
		mSnapshot = this.getIntent().getParcelableExtra("Snapshot");
		snapshot.setImageBitmap(mSnapshot);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.snapshot, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
		} else if (itemId == R.id.action_save) {
			saveSnapshot();
		}
		return true;
	}

	public void saveSnapshot() {
		String root = Environment.getExternalStorageDirectory().toString();
		String app_name = getResources()
				.getString(R.string.app_name).toString();
		File saveFile = new File(root + "/Pictures/" + app_name);
		// Creates the folder and any missing parents. Its result is ignored, so a failure only
		// shows up when the file is opened.
		saveFile.mkdirs();

		String filename = DATE_FORMAT.format(new Date(System.currentTimeMillis())) + ".jpg";
		String path = saveFile.toString() + "/" + filename;
		String msg;
		try {
			// createIntent lets a null bitmap through: there is then nothing to save.
			if (mSnapshot == null)
				throw new IOException("no image");
			FileOutputStream os = new FileOutputStream(path);

			BufferedOutputStream bs = new BufferedOutputStream(os);

			// Quality 100 is JPEG's highest setting.
			mSnapshot.compress(Bitmap.CompressFormat.JPEG, 100, bs);

			bs.flush();
			bs.close();
			Uri uri = Uri.fromFile(new File(path));
			// Asks the media scanner to index the new file so it shows up in gallery apps.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			msg = getString(R.string.snapshot_saved);
		} catch (FileNotFoundException e) {
			msg = "Error saving image file: " + e.getMessage();
			e.printStackTrace();
		} catch (IOException e) {
			msg = "Error saving image file: " + e.getMessage();
			e.printStackTrace();
		}
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		// The screen closes after every save attempt, whether it succeeded or not.
		finish();
	}
}
