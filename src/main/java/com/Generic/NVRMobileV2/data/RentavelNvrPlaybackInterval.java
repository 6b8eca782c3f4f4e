/*
 * Parses one statement of key="value" pairs into an interval: start and end from epoch seconds, a
 * type from its numeric code, a camera index, site name and MAC. valid becomes true only when
 * every step succeeds. getTypeCode and getTypeString map the type back, and getStatement writes
 * the same key format again.
 */
package com.Generic.NVRMobileV2.data;

import com.rentavel.lib.utils.LogUtil;
import com.rentavel.list.Entry;

import java.util.Date;
import java.util.Locale;

public class RentavelNvrPlaybackInterval extends Entry {
	public enum PlaybackIntervalType {
		PlaybackIntervalTypeNormal,
		PlaybackIntervalTypeEvent,
		PlaybackIntervalTypeVideoClip,
		PlaybackIntervalTypeDaylightSaving,
		PlaybackIntervalTypeSystemRecoverRecordFile,
	}
	
	public static final String KEY_START_TIME = "StartTime";
	public static final String KEY_END_TIME = "EndTime";
	public static final String KEY_TYPE = "type";
	public static final String KEY_CAMERA_INDEX = "site";
	public static final String KEY_SITE_NAME = "SiteName";
	public static final String KEY_SITE_MAC = "MAC";
	
	public Date startTime;
	public Date endTime;
	public PlaybackIntervalType type;
	public int cameraIndex;
	public String siteName;
	public String siteMac;
	
	/**
	 * Stays false on a missing or non-numeric field or an unknown type code; fields set before the
	 * failure keep their values.
	 */
	public boolean valid = false;
	
	public RentavelNvrPlaybackInterval (String s) {
		super (s);
		
		try {
			long st = Long.parseLong(this.extractDesiredParameter(s, KEY_START_TIME));
			startTime = new Date (st*1000);
			
			long et = Long.parseLong(this.extractDesiredParameter(s, KEY_END_TIME));
			endTime = new Date (et*1000);
			
			switch (Integer.parseInt(this.extractDesiredParameter(s, KEY_TYPE))) {
			case 0:		type = PlaybackIntervalType.PlaybackIntervalTypeNormal;					break;
			case 1:		type = PlaybackIntervalType.PlaybackIntervalTypeEvent;					break;
			case 2:		type = PlaybackIntervalType.PlaybackIntervalTypeVideoClip;				break;
			case 3:		type = PlaybackIntervalType.PlaybackIntervalTypeDaylightSaving;			break;
			case 16:	type = PlaybackIntervalType.PlaybackIntervalTypeSystemRecoverRecordFile;	break;
			default:
				// An unknown code leaves type null and valid false, with only the times set.
				return;
			}
			
			cameraIndex = Integer.parseInt(this.extractDesiredParameter(s, KEY_CAMERA_INDEX));
			siteName = this.extractDesiredParameter(s, KEY_SITE_NAME);
			siteMac = this.extractDesiredParameter(s, KEY_SITE_MAC);
			
			LogUtil.e(startTime.toString()+" ~ "+endTime.toString()+" Site: "+siteName+" ("+siteMac+") Channel "+cameraIndex+" Type: "+type.name());
			
			valid = true;
		} catch (NullPointerException | NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds the first occurrence of param anywhere in s and returns the text between the next two
	 * quotes; for StartTime="100" EndTime="200" and EndTime it returns "200". Returns null when
	 * the key or either quote is missing.
	 */
	private String extractDesiredParameter (String s, String param) {
		int i = s.indexOf(param);
		if (i>=0) {
			int d = s.indexOf("\"", i);
			if (d>=0) {
				int e = s.indexOf("\"", d+1);
				if (e>=0) {
					return s.substring(d+1, e);
				}
			}
		}
		
		return null;
	}

	/**
	 * Inverse of the constructor's mapping; -1 when no type was parsed.
	 */
	public int getTypeCode () {
		if (type!=null) {
			switch (type)
			{
			case PlaybackIntervalTypeNormal:
				return 0;
			case PlaybackIntervalTypeEvent:
				return 1;
			case PlaybackIntervalTypeVideoClip:
				return 2;
			case PlaybackIntervalTypeDaylightSaving:
				return 3;
			case PlaybackIntervalTypeSystemRecoverRecordFile:
				return 16;
			}
		}
		
		return -1;
	}
	
	public String getTypeString () {
		if (type!=null) {
			switch (type)
			{
			case PlaybackIntervalTypeNormal:
				return "Normal";
			case PlaybackIntervalTypeEvent:
				return "Event";
			case PlaybackIntervalTypeVideoClip:
				return "VideoClip";
			case PlaybackIntervalTypeDaylightSaving:
				return "Daylight Saving";
			case PlaybackIntervalTypeSystemRecoverRecordFile:
				return "SystemRecoverRecordFile";
			}
		}
		
		return null;
	}
	
	/**
	 * Times, type and camera index round-trip; site name and MAC are written as the literals
	 * "name" and "00". Needs both dates set, so an instance that failed before them throws.
	 */
	public String getStatement () {
		String s = String.format(Locale.US, "%s=\"%d\"", KEY_START_TIME, startTime.getTime()/1000);
		s += String.format (Locale.US, " %s=\"%d\"", KEY_END_TIME, endTime.getTime()/1000);
		s += String.format (Locale.US, " %s=\"%d\"", KEY_TYPE, getTypeCode());
		s += String.format (Locale.US, " %s=\"%d\"", KEY_CAMERA_INDEX, cameraIndex);
		s += String.format (" %s=\"%s\"", KEY_SITE_NAME, "name");
		s += String.format (" %s=\"%s\"", KEY_SITE_MAC, "00");
		
		return s;
	}	
}
