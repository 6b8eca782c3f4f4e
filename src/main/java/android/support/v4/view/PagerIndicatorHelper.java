/*
 * Connects a page indicator view to a ViewPager so the indicator follows scrolling, page selection
 * and adapter data changes. A single inner listener acts as the page-change listener, the
 * adapter-change listener and the data-set observer, and it forwards each event to the indicator
 * when one is set. When the decor view is attached, the pager comes from the view id read in
 * onCreateIndicatorView, or else from the decor's parent. Detaching from the window unhooks
 * everything. Always swap pagers through setViewPager so the listeners move with the pager.
 */
package android.support.v4.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.Generic.list.widget.ViewPagerIndicator;

/**
 * Helper class to bridge between a ViewPagerIndicator and a ViewPager in a generic way
 */
public class PagerIndicatorHelper
{
	private ViewPager mViewPager;
	private ViewPagerIndicator mIndicator;

	/**
	 * Zero means no pager id was given in the attributes, so onAttachedToWindow falls back to the
	 * parent view.
	 */
	private int mViewPagerId = 0;
	private final PageListener mPageListener;

	/**
	 * The android:labelFor attribute carries the id of the pager to bind to.
	 */
	private static final int[] ATTRS = new int[] { android.R.attr.labelFor };

	public static interface PagerDecor extends ViewPager.DecorView
	{
	}

	public PagerIndicatorHelper()
	{
		mPageListener = new PageListener();
	}

	public PagerIndicatorHelper(ViewPagerIndicator indicator)
	{
		mIndicator = indicator;
		mPageListener = new PageListener();
	}

	public void setPageIndicator(ViewPagerIndicator indicator)
	{
		mIndicator = indicator;
	}

	public void onCreateIndicatorView(View view, Context context, AttributeSet attrs)
	{
		final TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		// getResourceId returns 0 when the attribute is absent, which selects the parent fallback.
		mViewPagerId = a.getResourceId(0, 0);
		a.recycle();
	}

	public void setViewPager(ViewPager viewPager)
	{
		// Unhook the previous pager and its adapter first so they stop calling back into this helper.
		if (mViewPager != null)
		{
			mViewPager.setOnPageChangeListener(null);
			mViewPager.removeOnAdapterChangeListener(mPageListener);
			if (mViewPager.getAdapter() != null)
				mViewPager.getAdapter().unregisterDataSetObserver(mPageListener);
		}
		mViewPager = viewPager;
		if (mViewPager != null)
		{
			mViewPager.setOnPageChangeListener(mPageListener);
			mViewPager.addOnAdapterChangeListener(mPageListener);
			final PagerAdapter adapter = viewPager.getAdapter();
			// Passing a null old adapter registers the observer on the current adapter and
			// notifies the indicator, the same way a later adapter swap would.
			mPageListener.onAdapterChanged(mViewPager, null, adapter);
			if (null != mIndicator)
				mIndicator.indicateCurrentPage(viewPager.getCurrentItem(), 0f);
		}
	}

	public void onAttachedToWindow(View decor)
	{
		if (mViewPagerId > 0)
		{
			// The lookup starts from the root view, so the pager need not be an ancestor of the
			// decor.
			setViewPager((ViewPager)decor.getRootView().findViewById(mViewPagerId));
		}
		else if (decor.getParent() instanceof ViewPager)
			setViewPager((ViewPager)decor.getParent());
	}

	public void onDetachedFromWindow(View decor)
	{
		if (mViewPager != null)
		{
			setViewPager(null);
		}
	}

	private class PageListener extends DataSetObserver
		implements ViewPager.OnPageChangeListener, ViewPager.OnAdapterChangeListener
	{
		/**
		 * Holds the last reported scroll state, which onPageSelected checks.
		 */
		private int mState;

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			if (null != mIndicator)
				mIndicator.indicateCurrentPage(position, positionOffset);
		}

		public void onPageSelected(int position)
		{
			// The indicator jumps only when the pager is idle, such as after a non-smooth
			// setCurrentItem. During a drag or settle, onPageScrolled already moves it.
			if (null != mIndicator)
				if (mState == ViewPager.SCROLL_STATE_IDLE)
					mIndicator.indicateCurrentPage(position, 0f);
		}

		public void onPageScrollStateChanged(int state)
		{
			this.mState = state;
		}

		@Override
		public void onChanged()
		{
			if (null != mIndicator)
			{
				mIndicator.notifyDataSetChanged(mViewPager.getAdapter());
				mIndicator.indicateCurrentPage(mViewPager.getCurrentItem(), 0f);
			}
		}

		@Override
		public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter)
		{
			// Moving the observer from the old adapter to the new one means only the current
			// adapter's changes reach the indicator.
			if (oldAdapter != null)
				oldAdapter.unregisterDataSetObserver(this);
			if (newAdapter != null)
				newAdapter.registerDataSetObserver(this);
			if (null != mIndicator)
				mIndicator.notifyDataSetChanged(newAdapter);
		}
	}
}
