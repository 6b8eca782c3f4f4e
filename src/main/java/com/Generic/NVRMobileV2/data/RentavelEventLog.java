/*
 * One comma-separated event log line: field 0 is the time text, field 2 a one-based camera index,
 * and field 3 the type after its first 8 characters; the channel name comes from the NVR at index
 * minus one. The comparators sort entries newest first, by camera index, by type or by channel
 * name, and cast every Entry to this class.
 */
package com.Generic.NVRMobileV2.data;

import android.net.Uri;

import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.rentavel.list.Entry;

import java.util.Comparator;

public class RentavelEventLog extends Entry {
	private String mEventTime;
	private int mCameraIndex;
	private String mEventType;
	private String mChannleName;
	
	public static final Uri URI_NEWEST = Uri.parse ("_event:///newest");
	public static final Uri URI_CHANNEL = Uri.parse ("_event:///channel");
	public static final Uri URI_TYPE = Uri.parse ("_event:///type");
	public static final Uri URI_CHANNEL_NAME = Uri.parse ("_event:///channelname");
	
	public static final Comparator<Entry> COMP_EVENT_TIME = new Comparator<Entry>() {
		@Override
		public int compare(Entry lhs, Entry rhs) {
			// Negated for newest first; string order matches time order only when the time text
			// has fixed-width fields.
			return -((RentavelEventLog)lhs).getEventTime().compareTo(((RentavelEventLog)rhs).getEventTime());
		}
	};
	
	public static final Comparator<Entry> COMP_EVENT_CHANNEL = new Comparator<Entry>() {
		@Override
		public int compare(Entry lhs, Entry rhs) {
			// Lines that failed to parse carry -1 and sort before real cameras.
			return ((RentavelEventLog)lhs).getEventChannel() - ((RentavelEventLog)rhs).getEventChannel();
		}
	};
	
	public static final Comparator<Entry> COMP_EVENT_TYPE = new Comparator<Entry>() {
		@Override
		public int compare(Entry lhs, Entry rhs) {
			return ((RentavelEventLog)lhs).getEventTypeString().compareTo(((RentavelEventLog)rhs).getEventTypeString());
		}
	};

	public static final Comparator<Entry> COMP_EVENT_CHANNEL_NAME = new Comparator<Entry>() {
		@Override
		public int compare(Entry lhs, Entry rhs) {
			return ((RentavelEventLog)lhs).getEventChannelName().compareTo(((RentavelEventLog)rhs).getEventChannelName());
		}
	};
		
	public RentavelEventLog(String line, RentavelNvr nvr) {
		super(line);
		// Example: "T,x,3,abcdefghXYZ" gives camera 3, type "XYZ" and the name of NVR channel 2.
		String[] eventStr = line.split(",");

		try{
			mEventTime = eventStr[0];
			mCameraIndex = Integer.parseInt(eventStr[2]);
			mEventType = eventStr[3].substring(8);
			mChannleName = nvr.getChName(mCameraIndex - 1);
		}
		catch (Exception e){
			// The type is read again here; a missing or short field 3 leaves it empty.
			mCameraIndex = -1;
			// Any failure, including one from getChName, resets index and name even if earlier
			// fields parsed; the time keeps field 0.
			mChannleName = "";
			mEventType = (eventStr.length > 3 && eventStr[3].length() >= 8) ? eventStr[3].substring(8) : "";
		}
	}
	
	public String getEventTime () {
		return mEventTime;
	}
	
	public int getEventChannel () {
		return mCameraIndex;
	}
	
	public String getEventTypeString() {
		return mEventType;
	}

	public String getEventChannelName() {
		return mChannleName;
	}
}
