package com.rentavel.list;

import android.content.Context;
import android.widget.SectionIndexer;

/**
 * A quick-scroll adapter for {@link EntryListAdapter}.
 */
class SiEntryListAdapter extends EntryListAdapter implements SectionIndexer {

    private EntrySection[] mSections;
    
    /**
     * Creates the adapter.
     * @param context The context of the adapter which the view is binded.
     * @param resourceProvider The provider of resources used by the list.
     */
    public SiEntryListAdapter(Context context, ListResourceProvider resourceProvider) {
        super(context, resourceProvider);
    }
    
    @Override
    public void notifyDataSetChanged() {
        // Drops the cached array so getSections rebuilds it from the new data.
        mSections = null;
        super.notifyDataSetChanged();
    }

    @Override
    public Object[] getSections() {
        
        int sectionCount = mList.getSectionCount();
        // Having no sections gives null rather than an empty array.
        if (sectionCount <= 0)
            return null;
        
        if (mSections == null || mSections.length != sectionCount) {
            mSections = new EntrySection[sectionCount];
            mSections = mList.mSections.toArray(mSections);
        }
        
        return mSections;
    }

    @Override
    public int getPositionForSection(int section) {
        if (section >= 0 && section < mList.getSectionCount()) {
            // Adds one row for each earlier header: with offsets 0, 3 and 5, section 2 maps to row
            // 7, its header. The back entry row is not counted.
            return mList.getSectionOffset(section) + section;
        } else {
            return section < 0 ? 0 : mList.getSectionOffset(mList.getSectionCount() - 1);
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        int dataIndex = translateDataIndex(position);
        // Header rows decode -(section + 1) straight to their section.
        return dataIndex >= 0 ? mList.getSectionByDataIndex(dataIndex) : -1 - dataIndex;
    }
}
