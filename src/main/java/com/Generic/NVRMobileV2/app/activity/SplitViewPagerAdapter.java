/*
 * Splits a list of NVR entries into pager pages of split fragments, each page holding as many
 * entries as the current split mode. The list used is the all-NVR list when the application's
 * IsFavoriteMode flag is set, and the NVR list otherwise. getCount reads the entry count once and
 * refreshes the split mode; getItem uses that mode to build and cache one fragment per page index.
 * refreshFragment tears down the cached fragments, and because getItemPosition always answers
 * POSITION_NONE, notifyDataSetChanged makes the pager rebuild every page.
 */
package com.Generic.NVRMobileV2.app.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.RentavelFavoriteListEntry;
import com.Generic.NVRMobileV2.components.RentavelSplitFragment;

import java.util.HashMap;

public class SplitViewPagerAdapter extends FragmentStatePagerAdapter  {

    private RentavelFavoriteListEntry mListEntry;

    /**
     * Fragments already built, keyed by page index, so revisiting a page reuses its fragment until
     * refreshFragment clears the map.
     */
    private HashMap<Integer, RentavelSplitFragment> mDatabase = new HashMap<Integer, RentavelSplitFragment>();
    /**
     * A value of -1 means the count hasn't been read yet. It is a double so the division in
     * getCount stays fractional and ceil rounds up: 10 entries at mode 4 give 2.5, so 3 pages.
     */
    private double entryCount = -1;

    /** One entry a page until a split mode above 1 is read, as the split fragment lays out mode 1. */
    private int mSplitMode = 1;

    public SplitViewPagerAdapter(FragmentManager fragmentManager,RentavelFavoriteListEntry listEntry) {
        super(fragmentManager);
        this.mListEntry = listEntry;
    }

    @Override
    public Fragment getItem(int index) {
        RentavelSplitFragment splitFragment = mDatabase.get(index);
        if (splitFragment == null) {
            splitFragment = new RentavelSplitFragment();

            if (!RentavelApplication.getInstance().IsFavoriteMode)
                splitFragment.setTarget(mListEntry.getNVRListArrayInPage(index, mSplitMode), mSplitMode * index);
            else
                splitFragment.setTarget(mListEntry.getNVRAllListArrayInPage(index,mSplitMode),mSplitMode*index);


            mDatabase.put(index, splitFragment);
        }
        return splitFragment;
    }

    @Override
    public int getCount() {
        // The count is read only once; refreshFragment doesn't reset it, so a later change in list
        // length isn't picked up.
        if (entryCount < 0) {
            if (!RentavelApplication.getInstance().IsFavoriteMode)
                entryCount = mListEntry.getNodeListArray().length();
            else
                entryCount = mListEntry.getAllNodeListArray().length();
        }

        // Only a mode above 1 is taken, so a reported mode of 1 or less keeps whatever mode was
        // held before.
        if(RentavelApplication.getInstance().getSplitMode() > 1)
            mSplitMode = RentavelApplication.getInstance().getSplitMode();

        return (int) Math.ceil(entryCount / mSplitMode);
    }

    @Override
    public CharSequence getPageTitle(int page) {
        return "Page " + (page + 1);
    }

    public void refreshFragment(){
        // Walks keys 0 to size-1 and skips any index with no cached fragment.
        for(int i=0;i<mDatabase.size();i++){
            RentavelSplitFragment f = mDatabase.get(i);
            if(f != null){
                f.onDestroyView();
                f.onDestroy();
                f.onDetach();
            }
        }

        // The cache must be emptied before notifying, or getItem would hand back the torn-down
        // fragments.
        mDatabase.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
