/*
 * Paints a sticky section header over the top rows of a ListView backed by an EntryListAdapter.
 * After the second visible row is drawn, drawChild finds the section of the first visible row, has
 * the adapter's resource provider build or reuse a header view for it, sizes that view by hand and
 * paints it. When a section header row comes next, the painted header is shifted up so that row
 * pushes it off the top.
 */
package com.rentavel.list.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.rentavel.list.EntryList;
import com.rentavel.list.EntryListAdapter;
import com.rentavel.list.ListResourceProvider;

public class FloatingSectionListView extends ListView {
    /**
     * Set only when setAdapter is given an EntryListAdapter; while it is null no header is drawn.
     */
    private EntryListAdapter mEntryAdapter = null;
    /**
     * Header view kept across frames and handed back to the provider for reuse; it is not a child
     * of the list, so it is measured and drawn here by hand.
     */
    private View mSectionView;

    public FloatingSectionListView(Context context) {
        super(context);
    }

    public FloatingSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingSectionListView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);

        if (adapter instanceof EntryListAdapter) {
            mEntryAdapter = (EntryListAdapter) adapter;
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        final boolean more = super.drawChild(canvas, child, drawingTime);

        if (mEntryAdapter == null) {
            return more;
        }

        final EntryList entries = mEntryAdapter.getData();

        if (entries == null || entries.getSectionCount() == 0) {
            return more;
        }

        final int count = mEntryAdapter.getCount();

        // Acting only for the second child ties the header to one draw per frame, after the two
        // top rows are painted, so it lands over them.
        if (count < 1 || child != getChildAt(1)) {
            return more;
        }

        final ListResourceProvider resProvider = mEntryAdapter
                .getResourceProvider();

        final int firstVisible = getFirstVisiblePosition();
        final int nextTopVisible = firstVisible + 1;

        // recreate floating view
        
        final int firstVisibleDataIndex = mEntryAdapter.translateDataIndex(firstVisible);
        // The code treats a negative translated index as a section row whose section number is
        // -index - 1, so -3 stands for section 2.
        final boolean isFirstVisibleEntrySection = (firstVisibleDataIndex < 0);
        
        final int nextTopVisibleDataIndex = mEntryAdapter.translateDataIndex(nextTopVisible);
        final boolean isNextTopVisibleEntrySection = (nextTopVisibleDataIndex < 0);

        final int sectionIndex;
        
        if (!isFirstVisibleEntrySection) {
            sectionIndex = entries.getSectionByDataIndex(firstVisibleDataIndex);
            
        } else {
            sectionIndex = -firstVisibleDataIndex - 1;
        }
        
        if (!isNextTopVisibleEntrySection) {
            
            mSectionView = resProvider.createSectionView(sectionIndex,
                    entries.getSection(sectionIndex), getContext(),
                    mSectionView, null);
            
            initSectionView();
            mSectionView.draw(canvas);
            
        } else {
            
            if (!isFirstVisibleEntrySection) {
                
                mSectionView = resProvider.createSectionView(sectionIndex,
                        entries.getSection(sectionIndex), getContext(),
                        mSectionView, null);

                initSectionView();

                final int childTop = child.getTop();
                // Overlap between the header's bottom and the top of the incoming section row: a
                // 40-pixel header with the row at 25 gives topDiff 15, so the header is drawn 15
                // pixels higher.
                final int topDiff = mSectionView.getHeight() - childTop;

                final int top = (topDiff > 0) ? -topDiff : 0;

                canvas.translate(0, top);
                mSectionView.draw(canvas);
                canvas.translate(0, -top);
            }
        }

        return more;
    }

    private void initSectionView() {
        // A width of 0 means the view has not been laid out yet; it gets the list's full width and
        // its own natural height so draw has a size to paint into.
        if (mSectionView.getWidth() == 0) {
            final ViewGroup.LayoutParams params = generateDefaultLayoutParams();
            int childWidthSpec = MeasureSpec.makeMeasureSpec(getWidth(),
                    MeasureSpec.EXACTLY);
            int childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);

            mSectionView.setLayoutParams(params);
            mSectionView.measure(childWidthSpec, childHeightSpec);
            mSectionView.layout(0, 0, getWidth(), mSectionView.getMeasuredHeight());
        }
    }
}
