/*
 * Lets a ListView show sections, each a header row followed by its child rows, through a
 * SectionListAdapter whose subclasses describe data by section and child index. The adapter
 * flattens that shape into a list of Entry records, and each BaseAdapter call maps its flat
 * position through that list to a section or child call. The view keeps the typed adapter so item
 * clicks are turned the same way into section or child callbacks on an OnSectionItemClickListener.
 */
package com.rentavel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class SectionListView extends ListView {
    /**
     * Typed copy of the adapter, set only when setAdapter is given a SectionListAdapter; click
     * handling and subclasses read it.
     */
    private SectionListAdapter mAdapter = null;
    private OnSectionItemClickListener mOnItemClick;

    /**
     * Installed as the plain item click listener; it looks up the clicked flat position in the
     * adapter's entries and calls the section or child callback, doing nothing while no section
     * listener is set. Both callbacks receive the section's id from getSectionItemId.
     */
    private final OnItemClickListener mOnItemClickListenerInternal = 
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    
                    if (mOnItemClick == null) {
                        return;
                    }

                    final Entry entry = mAdapter.getEntries().get(position);
                    
                    if (entry.isSection) {
                        mOnItemClick.onSectionItemClick(parent, view,
                                entry.section,
                                mAdapter.getSectionItemId(entry.section));
                        
                    } else {
                        mOnItemClick.onChildItemClick(parent, view,
                                entry.section, entry.position,
                                mAdapter.getSectionItemId(entry.section));
                    }
                }
    };

    public SectionListView(Context context) {
        super(context);
    }

    public SectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);

        if (adapter instanceof SectionListAdapter) {
            mAdapter = (SectionListAdapter) adapter;
        }
    }

    /**
     * Stores the section listener, then registers the internal listener through the inherited
     * overload; setting a plain listener afterwards replaces the internal one and section
     * callbacks stop.
     */
    public void setOnItemClickListener(OnSectionItemClickListener listener) {
        mOnItemClick = listener;
        this.setOnItemClickListener(mOnItemClickListenerInternal);
    }
    
    protected SectionListAdapter getSectionAdapter() {
        return mAdapter;
    }

    /**
     * Subclasses supply counts, views, items and ids per section and child; the final BaseAdapter
     * methods turn flat positions into those calls via the entry list.
     */
    public static abstract class SectionListAdapter extends BaseAdapter {
        public abstract int getSectionCount();

        public abstract int getChildCount(int section);

        public abstract View getChildView(int section, int position,
                View convertView, ViewGroup parent);

        public abstract View getSectionView(int section, View convertView,
                ViewGroup parent);

        public abstract Object getChildItem(int section, int position);

        public abstract Object getSectionItem(int section);
        
        public abstract long getChildItemId(int section, int position);
        
        public abstract long getSectionItemId(int section);
        
        public boolean isChildEnabled(int section, int position) {
            return true;
        }
        
        /**
         * Section rows are disabled by default, so header rows cannot be clicked or selected
         * unless this is overridden.
         */
        public boolean isSectionEnabled(int section) {
            return false;
        }

        private Class<?> mSectionViewClass;

        private Class<?> mChildViewClass;

        private final List<Entry> mEntries = new ArrayList<Entry>();
        /**
         * False until update has run once; getItem, getItemId, getView and isEnabled build the
         * list only then, while getCount rebuilds it on every call.
         */
        private boolean mValid = false;

        @Override
        public final int getCount() {
            // Rebuilding here makes the count follow the subclass's current section and child
            // counts each time the list asks.
            update();
            return mEntries.size();
        }

        @Override
        public final Object getItem(int position) {
            if (!mValid) {
                update();
            }
            final Entry entry = mEntries.get(position);
            
            if (entry.isSection) {
                return getSectionItem(entry.section);
                
            } else {
                return getChildItem(entry.section, entry.position);
            }
        }

        @Override
        public final long getItemId(int position) {
            if (!mValid) {
                update();
            }
            final Entry entry = mEntries.get(position);
            
            if (entry.isSection) {
                return getSectionItemId(entry.section);
                
            } else {
                return getChildItemId(entry.section, entry.position);
            }
        }

        @Override
        public final View getView(int position, View convertView,
                ViewGroup parent) {
            if (!mValid) {
                update();
            }
            final Entry entry = mEntries.get(position);

            if (entry.isSection) {
                // A recycled view is passed on only if its class equals the stored class for that
                // row kind; otherwise null is passed so the subclass builds a new view.
                if (convertView != null
                        && !convertView.getClass().equals(mSectionViewClass)) {
                    convertView = null;
                }

                return getSectionView(entry.section, convertView, parent);
            } else {

                if (convertView != null
                        && !convertView.getClass().equals(mChildViewClass)) {
                    convertView = null;
                }

                return getChildView(entry.section, entry.position, convertView,
                        parent);
            }
        }

        @Override
        public boolean isEnabled(int position) {
            if (!mValid) {
                update();
            }
            final Entry entry = mEntries.get(position);
            
            if (entry.isSection) {
                return isSectionEnabled(entry.section);
                
            } else {
                return isChildEnabled(entry.section, entry.position);
            }
        }

        /**
         * Returns the adapter's own list, not a copy, so callers see each rebuild; flat positions
         * index it directly.
         */
        List<Entry> getEntries() {
            return mEntries;
        }

        /**
         * Lays rows out section by section: sections with 2 and 1 children give S0, C0.0, C0.1,
         * S1, C1.0, so position 3 is section 1's header and position 4 is its child 0.
         */
        private void update() {
            mEntries.clear();
            
            final int sectionCount = getSectionCount();

            for (int sectionIdx = 0; sectionIdx < sectionCount; sectionIdx += 1) {
                // Section rows carry position -1 since they are not a child.
                mEntries.add(new Entry(sectionIdx, -1, true));

                final int childCount = getChildCount(sectionIdx);

                for (int childIdx = 0; childIdx < childCount; childIdx += 1) {
                    mEntries.add(new Entry(sectionIdx, childIdx, false));
                }
            }
            
            mValid = true;
        }
    }

    /**
     * One flat row: its section index, its child index within that section, and whether it is the
     * section's header row.
     */
    static class Entry {
        final int section;
        final int position;
        final boolean isSection;

        public Entry(int section, int position, boolean isSection) {
            this.section = section;
            this.position = position;
            this.isSection = isSection;
        }
    }
    
    public interface OnSectionItemClickListener {

        /**
         * Callback method to be invoked when a child within a section is
         * clicked.
         * 
         * @param parent
         *            The AdapterView where the click happened.
         * @param view
         *            The sectionList item within the host AdapterView that was
         *            clicked (this will be a view provided by the adapter)
         * @param section
         *            The section where the click happened.
         * @param position
         *            The position of the clicked child within its section.
         */
        void onChildItemClick(AdapterView<?> parent, View view, int section,
                int position, long id);

        /**
         * Callback method to be invoked when a section is clicked.
         * 
         * @param parent
         *            The AdapterView where the click happened.
         * @param view
         *            The sectionList item within the host AdapterView that was
         *            clicked (this will be a view provided by the adapter)
         * @param section
         *            The section where the click happened.
         */
        void onSectionItemClick(AdapterView<?> parent, View view, int section,
                long id);
    }
}
