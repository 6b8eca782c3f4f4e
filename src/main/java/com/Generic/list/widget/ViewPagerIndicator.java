/*
 * Indicator contract that also binds to a ViewPager and reacts to adapter changes.
 */
package com.Generic.list.widget;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public interface ViewPagerIndicator extends PagerIndicator{

	abstract void setViewPager(ViewPager view);

	abstract void notifyDataSetChanged(PagerAdapter adapter);

}
