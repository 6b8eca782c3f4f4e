/*
 * Holds one event search filter: a time window in epoch seconds, per-channel selection flags,
 * per-channel site IDs and five event-type flags. create() builds a default filter covering the
 * day before the given calendar time. Callers then adjust it through the setters and read it back,
 * with the two time strings formatted as year/month/day hour:minute.
 */
package com.Generic.NVRMobileV2.data;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 ****************************************************************************
 * Description: 篩選條件
 ****************************************************************************
 */
public class FilterCondition {

    private int mStartTime;
    private int mEndTime;
    private boolean[] mChannels;
    private int[] mSiteIDs;
    private boolean[] mEventTypes = new boolean[5];

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm");


    /**
     * For a calendar at epoch second 1,000,000 the window is 913,600 to 1,000,000, because 86,400
     * seconds are subtracted; with defaultType, only channel 0 and event type 0 start selected.
     */
    public static FilterCondition create(Calendar current, int channels, boolean defaultType) {
        FilterCondition cond = new FilterCondition();
        int now = (int)(current.getTimeInMillis() / 1000);
        cond.mStartTime = now - (1 * 24 * 60 * 60); // 預設為一天
        cond.mEndTime = now;

        cond.mChannels = new boolean[channels];
        cond.mSiteIDs = new int[channels];
        if (defaultType) {
            if (cond.mChannels.length > 0)
                cond.mChannels[0] = true;
            cond.mEventTypes[0] = true;
        }
        // Site IDs start as the identity mapping, so channel i maps to site i.
        for(int i = 0; i < channels; i++) cond.mSiteIDs[i] = i;
        return cond;
    }

    public void setStartTime(int startTime) {
        mStartTime = startTime;
    }

    public int getStartTime() {
        return mStartTime;
    }

    /**
     * Multiplying by 1000L widens to long first, so seconds above about 2,147,483 do not overflow
     * when scaled to milliseconds.
     */
    public String getStartTimeString() { return DATE_FORMAT.format(mStartTime * 1000L); }


    public void setEndTime(int endTime) {
        mEndTime = endTime;
    }

    public int getEndTime() {
        return mEndTime;
    }

    public String getEndTimeString() { return DATE_FORMAT.format(mEndTime * 1000L); }


    public void setChannels(boolean[] channels) {
        mChannels = channels;
    }

    public boolean[] getChannels() {
        return mChannels;
    }

    /**
     * Makes the selection exclusive; an index outside the array throws
     * ArrayIndexOutOfBoundsException after every flag has already been cleared.
     */
    public void setChannel(int channel) {
        for(int i = 0; i < mChannels.length; i++) mChannels[i] = false;
        mChannels[channel] = true;
    }

    /**
     * Returns the lowest selected index, and 0 when nothing is selected, which cannot be told
     * apart from channel 0 being selected.
     */
    public int getChannel() {
        for(int i = 0; i < mChannels.length; i++) {
            if (mChannels[i])
                return i;
        }
        return 0;
    }


    public void setChannelSiteID(int[] sites)  {
        mSiteIDs = sites;
    }

    public int[] getChannelSiteID(){ return mSiteIDs; }

    public void setEventTypes(boolean[] types) {
        mEventTypes = types;
    }

    public boolean[] getEventTypes() {
        return mEventTypes;
    }
}
