/*
 * Playback image view that keeps the latest bitmap and installs its touch handler only once frames
 * arrive. The first non-null bitmap after an empty state installs TouchController (digital zoom,
 * the default) or SixGestureDetector, following the last mode chosen. Later frames only update
 * mLastImage, and a null bitmap clears mHasImage so the next frame installs the handler again.
 */
package com.Generic.NVRMobileV2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class TransformableTouchImageViewPlayback extends TransformableImageView {
	private Context mContext = null;
	private boolean mInDigitalZoom = true;
	private boolean mHasImage = false;

	public Bitmap mLastImage = null;

	public TransformableTouchImageViewPlayback(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		if (bitmap != null) {
			// Holds the caller's bitmap itself, not a copy, so later changes to that bitmap show
			// here.
			mLastImage = bitmap;
			if (mHasImage == false) {
				if (mInDigitalZoom) {
					setDigitalZoomOnTouch();
				} else {
					setGestureOnTouch();
				}
			}
			mHasImage = true;
		} else {
			mHasImage = false;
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
		setOnTouchListener(new TouchController(mContext, this, null));
	}

	public Bitmap getLastImage() {
		return mLastImage;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Same conversion as the live view: the pixel format follows the drawable's opacity, and a
		// positive intrinsic size is required.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}
