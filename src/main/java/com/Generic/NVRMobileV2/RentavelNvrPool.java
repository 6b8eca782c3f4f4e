/*
 * Loads the saved NVR list once, in the constructor, into an in-memory list that every later
 * change works on. addNvr, updateNvr and removeNvr change that list, call each list listener at
 * once on the caller's thread, then rewrite the whole list to preferences. Remote entries are not
 * kept in memory: each record or lookup reads the stored string again. getNvrList hands out the
 * list itself, so callers share its later changes.
 */
package com.Generic.NVRMobileV2;

import android.content.Context;
import android.content.SharedPreferences;

import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.Generic.NVRMobileV2.node.RentavelRemoteNvr;
import com.Generic.NVRMobileV2.node.OnNvrListUpdateListener;
import com.rentavel.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the saved NVR list in one private SharedPreferences file as a JSON object whose
 * "rentavel_nvr_list" array holds each NVR's info. Remote entries are stored under a separate key
 * and matched by mac.
 */
public class RentavelNvrPool {

	private static final String RENTAVEL_KEY = "rentavel_key";
	private static final String RENTAVEL_NVR_LIST = "rentavel_nvr_list";
	private static final String RENTAVEL_NVR_DATA = "rentavel_data";
	private static final String RENTAVEL_NVR_REMOTE_DATA = "rentavel_remote_data";
	private static final String RENTAVEL_NVR_REMOTE_LIST = "rentavel_remote_nvr_list";
	private ArrayList<RentavelNvr> mNvrPoolList;
	private List<OnNvrListUpdateListener> mListUpdateListeners = new ArrayList<OnNvrListUpdateListener>();
	private SharedPreferences mPrefs;
	private Context mContext;

	public RentavelNvrPool(Context context) {
		mContext = context;
		mPrefs = context.getSharedPreferences(RENTAVEL_KEY, Context.MODE_PRIVATE);
		// Null before anything is saved, which leaves the list empty.
		String dataStr = mPrefs.getString(RENTAVEL_NVR_DATA, null);

		mNvrPoolList = new ArrayList<RentavelNvr>();
		if (dataStr != null) {
			LogUtil.d(dataStr);
			try {
				JSONObject data = new JSONObject(dataStr);
				// If this key is missing or an entry fails to parse, the catch keeps whatever
				// entries were added before the error.
				JSONArray listArray = data.getJSONArray(RENTAVEL_NVR_LIST);
				for (int i = 0; i < listArray.length(); i++) {
					mNvrPoolList.add(new RentavelNvr(listArray.getJSONObject(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public ArrayList<RentavelNvr> getNvrList() {
		// The internal list itself, not a copy.
		return mNvrPoolList;
	}

	public int getNvrListSize() {
		return mNvrPoolList.size();
	}

	public RentavelNvr getNvr(int index) {
		// A negative index gives null; an index at or past the size makes ArrayList throw.
		if (index >= 0) {
			return mNvrPoolList.get(index);
		} else {
			return null;
		}
	}

	public RentavelNvr getNvrById(String id) {
		for (RentavelNvr nvr : mNvrPoolList) {
			// Entries with a null time id are skipped; the first match wins, and no match gives
			// null.
			if (nvr.getTimeId() != null && nvr.getTimeId().equals(id)) {
				return nvr;
			}
		}

		return null;
	}

	public boolean addNvr(JSONObject nvrInfo) {
		RentavelNvr newNvr = new RentavelNvr(nvrInfo);
		mNvrPoolList.add(newNvr);

		// Listeners run before commitData saves, so at that moment the stored list is still the
		// old one.
		notifyNvrAdded(newNvr);
		commitData();

		// Always true.
		return true;
	}

	public boolean updateNvr(int index, JSONObject nvrInfo) {
		// The index must be valid; the existing object is changed in place.
		RentavelNvr nvr = mNvrPoolList.get(index);
		nvr.setNvrInfo(nvrInfo);

		notifyNvrUpdate(nvr);
		commitData();

		return true;
	}

	public void removeNvr(int index) {
		RentavelNvr nvr = mNvrPoolList.get(index);
		// Deletes the file named time id, underscore, username, ".nvr"; a null time id gives a
		// name starting "null_".
		RentavelApplication.getInstance().deleteFile(nvr.getTimeId() + "_" + nvr.getmUsername() + ".nvr");
		if (nvr.getTimeId() != null) {
			RentavelApplication.getInstance().getFavorite().removeNvr(nvr.getTimeId());
		}
		// Listeners are told and data saved only when the removal reports a change.
		if (mNvrPoolList.remove(nvr)) {
			notifyNvrRemoved(nvr);
			commitData();
		}
	}

	private void commitData() {
		JSONObject data = new JSONObject();
		JSONArray listArray = new JSONArray();

		// The whole list is written out each time, in list order.
		for (int i = 0; i < mNvrPoolList.size(); ++i) {
			listArray.put(mNvrPoolList.get(i).getNvrInfo());
		}
		try {
			data.put(RENTAVEL_NVR_LIST, listArray);
			// Indented four spaces; apply() updates the stored value in memory now and writes it
			// to disk in the background.
			String dataStr = data.toString(4);
			mPrefs = mContext.getSharedPreferences(RENTAVEL_KEY, Context.MODE_PRIVATE);
			mPrefs.edit().putString(RENTAVEL_NVR_DATA, dataStr).apply();
			LogUtil.d("NVR list", dataStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the stored remote list: entries whose mac differs are copied as they are, any entry
	 * with this mac is replaced by the NVR's info plus a "mac" field, and with no match the new
	 * info is appended. With stored macs A and B, mac B gives [A, new B]; mac C gives [A, B, new
	 * C].
	 */
	public void recordRemoteNvrInfo(RentavelNvr nvr, String mac) {
		JSONArray listArray = new JSONArray();
		int index = -1;
		mPrefs = mContext.getSharedPreferences(RENTAVEL_KEY, Context.MODE_PRIVATE);
		String remoteDataStr = mPrefs.getString(RENTAVEL_NVR_REMOTE_DATA, null);
		//refer to RentavelNvrPool#getRemoteNvrInfo start
		if(remoteDataStr != null){
			try {
				JSONObject remoteData = new JSONObject(remoteDataStr);
				JSONArray remoteArray = remoteData.getJSONArray(RENTAVEL_NVR_REMOTE_LIST);
				for (int i = 0; i < remoteArray.length(); ++i) {
					RentavelRemoteNvr remoteNvrItem = new RentavelRemoteNvr(remoteArray.getJSONObject(i));
					if(mac.equals(remoteNvrItem.getMac())){
						// Every match is replaced; index only records that one was found.
						index = i;
						JSONObject nvrInfo = nvr.getNvrInfo();
						nvrInfo.put("mac", mac);
						listArray.put(nvrInfo);
					}
					else{
						listArray.put(remoteArray.getJSONObject(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		//refer to RentavelNvrPool#getRemoteNvrInfo end
		if(index<0){
			try {
				JSONObject nvrInfo = nvr.getNvrInfo();
				nvrInfo.put("mac", mac);
				listArray.put(nvrInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		try {
			JSONObject data = new JSONObject();
			data.put(RENTAVEL_NVR_REMOTE_LIST, listArray);
			String dataStr = data.toString(4);
			mPrefs = mContext.getSharedPreferences(RENTAVEL_KEY, Context.MODE_PRIVATE);
			mPrefs.edit().putString(RENTAVEL_NVR_REMOTE_DATA, dataStr).apply();
			LogUtil.d("Remote NVR list", dataStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first stored remote entry whose mac equals the argument; null when nothing is
	 * stored, no entry matches or parsing fails.
	 */
	public RentavelRemoteNvr getRemoteNvrInfo(String mac) {

		RentavelRemoteNvr remoteNvr = null;
		mPrefs = mContext.getSharedPreferences(RENTAVEL_KEY, Context.MODE_PRIVATE);
		String remoteDataStr = mPrefs.getString(RENTAVEL_NVR_REMOTE_DATA, null);
		if (remoteDataStr != null) {
			try {
				JSONObject remoteData = new JSONObject(remoteDataStr);
				JSONArray remoteLisArray = remoteData.getJSONArray(RENTAVEL_NVR_REMOTE_LIST);
				for (int i = 0; i < remoteLisArray.length(); ++i) {
					RentavelRemoteNvr nvr = new RentavelRemoteNvr(remoteLisArray.getJSONObject(i));
					if (mac.equals(nvr.getMac())) {
						remoteNvr = nvr;
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return remoteNvr;
	}

	public void addOnNvrListUpdateListener(OnNvrListUpdateListener listener) {
		if (mListUpdateListeners == null) {
			mListUpdateListeners = new ArrayList<OnNvrListUpdateListener>();
		}
		mListUpdateListeners.add(listener);
	}

	public void removeOnNvrListUpdateListener(OnNvrListUpdateListener listener) {
		if (mListUpdateListeners == null) {
			mListUpdateListeners = new ArrayList<OnNvrListUpdateListener>();
		}
		mListUpdateListeners.remove(listener);
	}

	private void notifyNvrAdded(RentavelNvr nvr) {
		// Called synchronously; EventLogService, for one, restarts its poll thread on each call.
		for (OnNvrListUpdateListener listener : mListUpdateListeners) {
			listener.onAddNvr(nvr);
		}
	}

	private void notifyNvrUpdate(RentavelNvr nvr) {
		for (OnNvrListUpdateListener listener : mListUpdateListeners) {
			listener.onUpdateNvr(nvr);
		}
	}

	private void notifyNvrRemoved(RentavelNvr nvr) {
		for (OnNvrListUpdateListener listener : mListUpdateListeners) {
			listener.onRemoveNvr(nvr);
		}
	}
}
