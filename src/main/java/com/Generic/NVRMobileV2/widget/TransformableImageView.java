/*
 * ImageView that exposes its image matrix, view size and drawable size through
 * TransformableContent, so transform helpers can read and replace how the picture is placed. It
 * starts in MATRIX scale type bound to mDisplayMatrix; setContentMatrix copies values into that
 * matrix and reapplies it, and getContentMatrix copies them out.
 */
package com.Generic.NVRMobileV2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class TransformableImageView extends ImageView implements TransformableContent {

	private static final boolean DEBUG = false;

	private final Matrix mDisplayMatrix = new Matrix();
	private final Matrix mDisplayMatrix2 = new Matrix();
	private final Matrix mFitXYMatrix = new Matrix();
	private RectF mDebugRect;
	private Paint mDebugPaint;


	public TransformableImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(mDisplayMatrix);
	}

	
	

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public void getContentSize(RectF rect) {
		Drawable d = getDrawable();
		float w;
		float h;
		if (d != null) {
			w = d.getIntrinsicWidth();
			h = d.getIntrinsicHeight();
		} else {
			w = h = 0;
		}
		// Without a drawable the size is 0×0; a drawable with no intrinsic size reports -1.
		rect.set(0, 0, w, h);
	}

	@Override
	public void setContentMatrix(Matrix display) {
		mDisplayMatrix.set(display);
		// ImageView keeps its own copy of the matrix, so new values take effect only when passed
		// in again.
		setImageMatrix(mDisplayMatrix);
	}

	@Override
	public void getContentMatrix(Matrix outmatrix) {
		outmatrix.set(mDisplayMatrix);
	}

	@Override
	public int getBoundaryWidth() {
		return getWidth();
	}

	@Override
	public int getBoundaryHeight() {
		return getHeight();
	}
}
