/*
 * Fills a sectioned list with playback intervals chosen by the app-wide filter. listEntries walks
 * backward one day at a time from the filter's end date to its start date, asks the NVR for each
 * day's intervals and adds those passing the time, channel and type checks. The checks read filter
 * arrays captured at the start of listEntries.
 */
package com.Generic.NVRMobileV2.data;

import android.content.Context;
import android.net.Uri;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.rentavel.list.EntryClient;
import com.rentavel.list.EntryList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class EventEntryProvider extends EntryClient<RentavelNvrPlaybackInterval> {
	private FilterCondition mFilterCondition;
	private boolean[] mFilterCHs;
	private int[] mFolterSiteIDs;
	private boolean[] mFilterEvents;
	
	public EventEntryProvider (Context context, Uri uri) {
		super (context, uri);
	}
	
	@Override
	public void listEntries(EntryList<? super RentavelNvrPlaybackInterval> list, Uri uri) {
		mFilterCondition = RentavelApplication.getInstance().getFilter();
		int sTime = mFilterCondition.getStartTime();
		int eTime = mFilterCondition.getEndTime();
		mFilterCHs = mFilterCondition.getChannels();
		mFilterEvents = mFilterCondition.getEventTypes();
		mFolterSiteIDs = mFilterCondition.getChannelSiteID();
		
		Calendar c = Calendar.getInstance();
		// Seconds become milliseconds in long arithmetic; an int product such as 1,700,000,000 ×
		// 1000 would overflow.
		c.setTimeInMillis(eTime*(long)1000);
		
		while (true) {
			String date = DATE_FORMAT.format(c.getTime());
			
			ArrayList<RentavelNvrPlaybackInterval> list_each = RentavelApplication.getInstance().getNvr().getPlaybackList (date);
			// A null day list ends the whole walk, even before the start date.
			if (null == list_each) break;

			if(list_each.size()!=0) {
				// The section is added before filtering, so a day whose intervals all fail still
				// gets a heading.
				int section = list.addEntrySection(date);
				
				for (int i=list_each.size()-1; i>=0; --i) {
					if(intervalTimeInFilter(list_each.get(i))){
						if(intervalChInFilter(list_each.get(i))){
							if(intervalTypeInFilter(list_each.get(i))){
								list.addEntry(list_each.get(i), section);
							}
						}
					}
				}
			}
			
			// Dates are compared as day strings, so time of day is ignored; if the start day is
			// never reached, only a null list stops the loop.
			if (DATE_FORMAT.format(c.getTime()).equals(DATE_FORMAT.format((long)sTime*1000))) break;
			c.add(Calendar.DATE, -1);
		}
	}
	
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat ("yyyy/MM/dd");

	/**
	 * The site-ID and channel-flag arrays are parallel: with IDs {1,2} and flags {false,true},
	 * camera 2 passes and camera 1 fails.
	 */
	private boolean intervalChInFilter (RentavelNvrPlaybackInterval interval){
		for(int i=0; i<mFolterSiteIDs.length; i++){
			if(mFolterSiteIDs[i] == interval.cameraIndex){
				if(mFilterCHs[i]){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Codes 0–3 use flags 0–3 and code 16 uses flag 4; anything else, including -1 for no type, is
	 * rejected.
	 */
	private boolean intervalTypeInFilter (RentavelNvrPlaybackInterval interval){
		switch(interval.getTypeCode()){
			case 0:
				return mFilterEvents[0];
			case 1:
				return mFilterEvents[1];
			case 2:
				return mFilterEvents[2];
			case 3:
				return mFilterEvents[3];
			case 16:
				return mFilterEvents[4];
			default:
				return false;
		}
	}

	/**
	 * An interval passes if either end lies in range, so one spanning the whole range with both
	 * ends outside fails.
	 */
	private boolean intervalTimeInFilter (RentavelNvrPlaybackInterval interval){
		int startTime = (int) (interval.startTime.getTime() / 1000);
		int endTime = (int) (interval.endTime.getTime() / 1000);
		return (timeInFilter(startTime) || timeInFilter(endTime));
	}

	/**
	 * Shifts the filter range by device raw offset minus NVR offset: a device at UTC+8 and an NVR
	 * at 0 hours adds 28,800 s. Raw offset ignores daylight saving.
	 */
	private boolean timeInFilter (int time){
		int tzOffset = TimeZone.getDefault().getRawOffset()/1000 - (RentavelApplication.getInstance().getNvr().getTimeZoneOffset()*60*60);
		int startTime = mFilterCondition.getStartTime() + tzOffset;
		int endTime = mFilterCondition.getEndTime() + tzOffset;

		if((startTime <= time) && (time <= endTime)){
			return true;
		}
		else{
			return false;
		}
	}
}
