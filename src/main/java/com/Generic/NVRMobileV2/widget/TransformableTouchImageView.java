/*
 * Live-view image view that can snapshot the next frame and switch between two touch modes.
 * LockImage frees any earlier snapshot and arms mCopyNextImage, and the next setImageDrawable then
 * draws that drawable into a new Bitmap held in mLastImage until UnlockImage recycles it.
 * setGestureOnTouch installs a SixGestureDetector with fit-center scaling, setDigitalZoomOnTouch a
 * TouchController with matrix scaling, and mInDigitalZoom records which came last.
 */
package com.Generic.NVRMobileV2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

public class TransformableTouchImageView extends TransformableImageView {
	private Context mContext;
	private View mView;
	private boolean mInDigitalZoom = true;
	private boolean mHasImage = false;
	public Bitmap mLastImage = null;
	private boolean mCopyNextImage = false;


	public TransformableTouchImageView(Context context, View view) {
		super(context);
		mContext = context;
		mView = view;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (mCopyNextImage) {
			// Only the first drawable after LockImage is copied; clearing the flag leaves the
			// snapshot unchanged by later frames.
			mLastImage = drawableToBitmap(drawable);
			mCopyNextImage = false;
		}
	}

	public void setGestureOnTouch() {
		mInDigitalZoom = false;
		setScaleType(ScaleType.FIT_CENTER);
		setOnTouchListener(new SixGestureDetector(mContext, this));
	}

	public void setDigitalZoomOnTouch() {
		mInDigitalZoom = true;
		setScaleType(ScaleType.MATRIX);
		setOnTouchListener(new TouchController(mContext, this, mView));
	}

	public void LockImage() {
		UnlockImage();
		mCopyNextImage = true;
	}

	public Bitmap getLastImage() {
		return mLastImage;
	}

	public void UnlockImage() {
		if (mLastImage != null)
			mLastImage.recycle();
		mLastImage = null;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Opaque drawables use RGB_565 at 2 bytes per pixel, others ARGB_8888 at 4 to keep alpha;
		// e.g. an opaque 640×480 frame takes 614,400 bytes. The intrinsic size must be positive
		// for createBitmap to accept it.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}
