package com.Generic.NVRMobileV2.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent overlay over one channel of the split view. It takes PTZ gestures, swallows touches,
 * or (normal mode) lets them reach the channel view below.
 */
public class TransformableTouchViewSplit extends TransformableImageView {
	private Context mContext;

	public TransformableTouchViewSplit(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * The context must implement SixGestureDetectorListener.
	 */
	public void setGestureOnTouch() {
		setOnTouchListener(new SixGestureDetector(mContext, this));
	}

	public void setNotTouch() {
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	/**
	 * Without a listener the view does not consume touches, so clicks and long presses go to the
	 * channel view.
	 */
	public void setNormalMod() {
		setOnTouchListener(null);
	}
}
