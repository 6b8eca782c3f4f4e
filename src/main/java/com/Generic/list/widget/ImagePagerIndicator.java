/*
 * Draws a centred row of page markers for a ViewPager: a fixed drawable for each page, plus a
 * moving drawable placed at the current fractional page position that fades as it passes between
 * pages. A PagerIndicatorHelper, created outside edit mode, is given the attributes, the pager and
 * the attach and detach events. The view is then driven through indicateCurrentPage and
 * notifyDataSetChanged. onMeasure sizes the row from the page count and the larger intrinsic size
 * of the two drawables, and resets their bounds to the origin; onDraw then moves those bounds into
 * each slot. In edit mode a three-page preview with generated bitmaps is used instead.
 */
package com.Generic.list.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerIndicatorHelper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class ImagePagerIndicator extends View implements ViewPagerIndicator{

	/**
	 * The order fixes the indices read in the constructor: drawableTop (0) gives the moving
	 * indicator, drawableBottom (1) the fixed per-page marker, and drawablePadding (2) the gap
	 * between slots.
	 */
	private static final int[] ATTRS = new int[] {
			android.R.attr.drawableTop, 
			android.R.attr.drawableBottom,
			android.R.attr.drawablePadding
	};
	
	/**
	 * Gap between slots in dp, multiplied by the screen density in the constructor.
	 */
	private static final int PADDING_BETWEEN = 10;
	private Drawable mIndicator;
	private Drawable mIndicatorFixed;
	private int mIndicatorWidth;
	private int mIndicatorHeight;
	private int mIndicatorPadding; 
	
	private PagerIndicatorHelper mHelper;
	/**
	 * Page index plus scroll offset, so page 2 scrolled 40% gives 2.4; onDraw places and fades the
	 * moving indicator from it.
	 */
	private float mCurrentPosition;

	private final Rect mRect = new Rect();
	
	/**
	 * Set from the adapter; onMeasure multiplies it into the width, and onDraw draws nothing below
	 * 2.
	 */
	private int mLastKnownPageCount = 0;

	public ImagePagerIndicator(Context context) {
		this(context, null);
	}
	
	public ImagePagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (!isInEditMode()) {
			// Create the helper to handle most of our interaction with the ViewPager
			mHelper = new PagerIndicatorHelper(this);
			// Pass down the attributes to the helper
			mHelper.onCreateIndicatorView(this, context, attrs);
		} else {
			// In edit mode so set dummy data
			mCurrentPosition = 0f;
			mLastKnownPageCount = 3;
		}

		final float density = context.getResources().getDisplayMetrics().density;

		mIndicatorWidth = 0;
		mIndicatorPadding = (int) (PADDING_BETWEEN * density);

		// Populate the view indicator in edit mode with some overridable defaults
		if (isInEditMode()) {
			// Edit mode preview: two solid-filled 20 by 4 dp bitmaps, anchored top-left, serve as
			// the moving and fixed indicators.
			Bitmap bitmap = Bitmap.createBitmap(
					(int) (20 * density), 
					(int) (4 * density), 
					Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0xFFFF0000);
			BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
			drawable.setGravity(Gravity.TOP | Gravity.LEFT);
			setIndicator(drawable);
			
			bitmap = Bitmap.createBitmap(
					(int) (20 * density), 
					(int) (4 * density), 
					Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0xFFFFFFFF);
			drawable = new BitmapDrawable(getResources(), bitmap);
			drawable.setGravity(Gravity.TOP | Gravity.LEFT);
			setFixedIndicator(drawable);
		} 
		
		final TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		mIndicator = a.getDrawable(0);
		mIndicatorFixed = a.getDrawable(1);
		mIndicatorPadding = a.getDimensionPixelSize(2, 0);
		a.recycle();
	}

	public void setIndicator(int resid) {
		setIndicator(getResources().getDrawable(resid));
	}
	
	public void setIndicator(Drawable indicator) {
		mIndicator = indicator;
		requestLayout();
	}

	public void setFixedIndicator(int resid) {
		setFixedIndicator(getResources().getDrawable(resid));
	}

	public void setFixedIndicator(Drawable indicator) {
		mIndicatorFixed = indicator;
		requestLayout();
	}

	@Override
	public void setViewPager(ViewPager view) {
		mHelper.setViewPager(view);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!isInEditMode()) {
			// Pass to helper to hook up internal components
			mHelper.onAttachedToWindow(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (!isInEditMode()) {
			// Pass to helper to release internal components
			mHelper.onDetachedFromWindow(this);
		}
	}

	@Override
	public void indicateCurrentPage(int page, float positionOffset) {
		// Update our local field (which is used in onDraw())
		mCurrentPosition = page + positionOffset;
		// Trigger a re-draw
		invalidate();
	}

	@Override
	public void notifyDataSetChanged(PagerAdapter adapter) {
		// A null adapter keeps the previous count but still requests a new layout.
		if (adapter != null) {
			mLastKnownPageCount = adapter.getCount();
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With 3 pages, 20 px drawables and 10 px padding, the wanted width is 3 * (20 + 10) = 90;
		// with no pages it stays 0, and resolveSize then fits both values to the parent's specs.
		int suggestedWidth = 0;
		
		if (mIndicator != null) {
			mIndicatorWidth = mIndicator.getIntrinsicWidth();
			mIndicatorHeight = mIndicator.getIntrinsicHeight();
		} 

		if (mIndicatorFixed != null) {
			// Both drawables share one slot size, the larger of their intrinsic widths and
			// heights, so they line up.
			mIndicatorWidth = Math.max(mIndicatorFixed.getIntrinsicWidth(), mIndicatorWidth);
			mIndicatorHeight = Math.max(mIndicatorFixed.getIntrinsicHeight(), mIndicatorHeight);
		}
		
		if (mLastKnownPageCount > 0) {
			suggestedWidth = mLastKnownPageCount * (mIndicatorWidth + mIndicatorPadding);
		} 

		// Now we measure ourselves
		setMeasuredDimension(resolveSize(suggestedWidth, widthMeasureSpec),
				resolveSize(mIndicatorHeight, heightMeasureSpec));
		
		if (mIndicator != null) {
			// Bounds are reset to the origin here because onDraw shifts them into each slot with
			// offsetTo.
			mIndicator.setBounds(0, 0, mIndicatorWidth, mIndicatorHeight);
		}
		
		if (mIndicatorFixed != null) {
			mIndicatorFixed.setBounds(0, 0, mIndicatorWidth, mIndicatorHeight);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mLastKnownPageCount < 2) {
			// Nothing to draw if we have < 2 items, only 1 page
			return;
		}
		
		final int spacing = mIndicatorWidth + mIndicatorPadding;
		// Centres the row: a width of 300 with 3 slots of 30 gives (300 - 90) / 2 = 105, so the
		// fixed markers sit at 105, 135 and 165.
		final float pageOffset = ((float) getWidth() - mLastKnownPageCount * spacing) / 2.f;  
		int left = (int) pageOffset;
		
		if (mIndicatorFixed != null) {
			for (int i = 0; i < mLastKnownPageCount; i++) {
				mIndicatorFixed.copyBounds(mRect);
				mRect.offsetTo(left, 0);
				mIndicatorFixed.setBounds(mRect);
				mIndicatorFixed.draw(canvas);
				left += spacing;
			}
		}
	
		if (mIndicator != null) {
			float position = mCurrentPosition;
			// Alpha falls with distance from the nearest page: at 1.25 the distance is 0.25 and
			// alpha is 191; at 1.5 it is 127, the faintest point.
			float nearestInt = Math.round(position);
			float alpha = Math.abs(mCurrentPosition - nearestInt); 
			mIndicator.setAlpha((int) ((1f - alpha) * 255f));
			mIndicator.copyBounds(mRect);
			// Uses the same origin as the fixed row, so position 1.25 lands at 105 + 1.25 * 30 =
			// 142.
			mRect.offsetTo((int) (pageOffset + position * spacing), 0);
			mIndicator.setBounds(mRect);
			mIndicator.draw(canvas);
		}
		
	}

}
