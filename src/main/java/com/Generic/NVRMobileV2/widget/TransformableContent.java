package com.Generic.NVRMobileV2.widget;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Contract for a view whose content is placed by a matrix inside a boundary; getContentMatrix and
 * getContentSize fill the caller's object instead of returning one.
 */
public interface TransformableContent {
	/***
	 * set image matrix 
	 */
	public void setContentMatrix(Matrix display);
	
	/***
	 * get image matrix
	 */
	public void getContentMatrix(Matrix display);
	
	/***
	 * get boundary width
	 */
	public int getBoundaryWidth();
	
	/***
	 * get boundary height
	 */
	public int getBoundaryHeight();
	
	/***
	 * get image size
	 */
	public void getContentSize(RectF imagesize);
}
