/*
 * Advances a ViewPager one page at a time on the main thread while the slideshow is on, once every
 * mDuration milliseconds, wrapping to the first page. It installs its own page-change listener on
 * the pager, tracks the scroll state there and passes every event on to the caller's listener.
 * startSlideShow schedules the first step, and each step reschedules itself. Each scroll-state
 * change cancels the countdown and restarts it once the pager is idle again.
 */
package com.Generic.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

public class ViewPagerSlideShow {
	private ViewPager mViewPager;
	private int mCurrentScrollState = ViewPager.SCROLL_STATE_IDLE;
	private OnPageChangeListener mListener;
	private long mDuration;
	private boolean mSlideShow = false;
	
	private Runnable mSlideShowRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Skips the step while the user drags or the pager settles, but still reschedules
			// below. From the last of 4 pages, index 4 wraps to 0.
			if (mViewPager != null && mCurrentScrollState == ViewPager.SCROLL_STATE_IDLE) { 
				PagerAdapter adapter = mViewPager.getAdapter();
				if (adapter != null) {
					final int count = adapter.getCount();
					final int currentIndex = mViewPager.getCurrentItem();
					int index = currentIndex + 1;
					index = index >= count ? 0 : index;
					mViewPager.setCurrentItem(index, true);
				}
			} 
			if (mSlideShow) {
				mHandler.postDelayed(this, mDuration);
			}
		}
	};
	
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	
	private OnPageChangeListener mViewPagerListener = new OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			if (mListener != null) {
				mListener.onPageSelected(position);
			}
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (mListener != null) {
				mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			mCurrentScrollState = state;
			// Removing first keeps a single pending step, so a finished swipe gets a full interval
			// before the next automatic advance.
			mHandler.removeCallbacks(mSlideShowRunnable);
			if (mSlideShow && state == ViewPager.SCROLL_STATE_IDLE) {
				mHandler.postDelayed(mSlideShowRunnable, mDuration);
			} 
			if (mListener != null) {
				mListener.onPageScrollStateChanged(state);
			}
		}
	};
	
	public ViewPagerSlideShow(ViewPager view, long duration, OnPageChangeListener listener) {
		mDuration = duration;
		mListener = listener;
		mViewPager = view;
		if (mViewPager != null)
			mViewPager.setOnPageChangeListener(mViewPagerListener);
	}
	
	public void startSlideShow( ) {
		mSlideShow = true;
		mHandler.postDelayed(mSlideShowRunnable, mDuration);
	}
	
	public void stopSlideShow( ) {
		mSlideShow = false;
		mHandler.removeCallbacks(mSlideShowRunnable);
	}
}
