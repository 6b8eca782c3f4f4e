/*
 * Image view that switches between dewarp touch mode, where a TouchDewarpController turns drags
 * and pinches into player steps, and plain mode with no touch listener; both use fit-center
 * scaling.
 */
package com.Generic.NVRMobileV2.widget;

import android.content.Context;
import android.graphics.Bitmap;

import com.rentavel.ffmpeg.FfmpegBasePlayer;
import com.rentavel.ffmpeg.FfmpegImageViewPlayer;

public class TransformableDewarpTouchView extends TransformableImageView {
	private Context mContext;
	public Bitmap mLastImage = null;

	public TransformableDewarpTouchView(Context context) {
		super(context);
		mContext = context;
	}

	public void setOnTouch(FfmpegBasePlayer basePlayer, FfmpegImageViewPlayer imageViewPlayer) {
		setScaleType(ScaleType.FIT_CENTER);
		setOnTouchListener(new TouchDewarpController(mContext, this, basePlayer, imageViewPlayer));
	}

	public void setNormalMod() {
		setScaleType(ScaleType.FIT_CENTER);
		setOnTouchListener(null);
	}
}
