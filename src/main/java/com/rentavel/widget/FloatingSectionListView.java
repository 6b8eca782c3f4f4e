/*
 * Paints a sticky section header over a SectionListView, using the adapter's flattened entry list
 * to find the section of the top visible row and its getSectionView to build or reuse the header
 * view. The header is shifted up by its overlap with an incoming section row, as worked out in
 * drawChild.
 */
package com.rentavel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class FloatingSectionListView extends SectionListView {

    private View mSectionView;

    public FloatingSectionListView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public FloatingSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingSectionListView(Context context) {
        super(context);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        final boolean more = super.drawChild(canvas, child, drawingTime);

        final SectionListAdapter adapter = getSectionAdapter();

        if (adapter == null) {
            return more;
        }

        final List<Entry> entries = adapter.getEntries();

        if (entries.size() == 0) {
            return more;
        }

        // Needs at least two children so getChildAt(1) exists, and acts once per frame, after the
        // second row has been drawn.
        if (getChildCount() < 2 || child != getChildAt(1)) {
            return more;
        }

        final int firstVisible = getFirstVisiblePosition();
        final int nextTopVisible = firstVisible + 1;

        // recreate floating view
        final Entry firstListEntry = entries.get(firstVisible);
        final Entry nextFirstListEntry = entries.get(nextTopVisible);

        // The header is rebuilt and sized before the branch, so it stays current even on frames
        // where it is not painted, such as when both top rows are headers.
        mSectionView = adapter.getSectionView(firstListEntry.section,
                mSectionView, this);
        initSectionView();

        if (!nextFirstListEntry.isSection) {
            mSectionView.draw(canvas);
            
        } else if (!firstListEntry.isSection) {
            final int childTop = child.getTop();
            final int topDiff = mSectionView.getHeight() - childTop;

            // A header 40 pixels tall over a row whose top is at 25 gives topDiff 15, so the
            // header is drawn 15 pixels up; a row lower than the header's bottom leaves it in
            // place.
            final int top = (topDiff > 0) ? -topDiff : 0;

            canvas.translate(0, top);
            mSectionView.draw(canvas);
            canvas.translate(0, -top);
        }

        return more;
    }

    private void initSectionView() {
        if (mSectionView.getWidth() == 0) {
            final ViewGroup.LayoutParams params = generateDefaultLayoutParams();
            int childWidthSpec = MeasureSpec.makeMeasureSpec(getWidth(),
                    MeasureSpec.EXACTLY);
            int childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);

            mSectionView.setLayoutParams(params);
            mSectionView.measure(childWidthSpec, childHeightSpec);
            mSectionView.layout(0, 0, getWidth(),
                    mSectionView.getMeasuredHeight());
        }
    }
}
