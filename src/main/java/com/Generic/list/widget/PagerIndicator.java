/*
 * Contract for receiving the pager's current page and scroll offset.
 */
package com.Generic.list.widget;

public interface PagerIndicator {
	abstract void indicateCurrentPage(int position, float positionOffset);

}
