/*
 * Wraps one favorite list: a name plus an array of per-recorder objects, each with an id, a
 * channel array and a name array that run in parallel by index. It is built from, and exported to,
 * the object that RentavelFavorite stores. The read methods flatten the selection into per-channel
 * objects or split it into pages. Each one checks the application's recorder pool and drops
 * channels of unknown recorders or channel numbers not below the channel count, and the non-"All"
 * variants also require isHaveDevices. A page comes back as a new entry filled through setChArray.
 */
package com.Generic.NVRMobileV2;

import com.Generic.NVRMobileV2.node.RentavelNvr;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RentavelFavoriteListEntry {
    /**
     * The id, name and channel keys are used both inside the stored per-recorder objects and in
     * the flattened per-channel objects; the two list keys appear only in stored objects.
     */
    public static final String JSON_NVR_ID = "favorite_nvr_id";

    private static final String JSON_NVR_NAME_LIST = "favorite_nvr_name_list";
    public static final String JSON_NVR_NAME = "favorite_nvr_name";
    public static final String JSON_NVR_CH = "favorite_nvr_ch";
    private static final String JSON_NVR_CH_LIST = "favorite_nvr_ch_list";
    private String mListName = null;
    /**
     * Never null after construction: if the name read throws, this keeps its initial empty array,
     * and a missing list falls back to an empty one.
     */
    private JSONArray mFavoriteNvrListArray = new JSONArray();

    public RentavelFavoriteListEntry(){
    }

    /**
     * A list object without a name leaves mListName null and the selection empty.
     */
    public RentavelFavoriteListEntry(JSONObject jsonObject){
        try {
            mListName = jsonObject.getString(RentavelFavorite.JSON_FAVORITE_NAME);
            mFavoriteNvrListArray = jsonObject.optJSONArray(RentavelFavorite.JSON_FAVORITE_LIST);
            if (mFavoriteNvrListArray == null)
                mFavoriteNvrListArray = new JSONArray();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the live array, not a copy, so later edits to this entry also change the returned
     * object.
     */
    public JSONObject getObjectInJson(){
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put(RentavelFavorite.JSON_FAVORITE_NAME,mListName);
            //get array from mFavoriteNvrListArray
            jsonObject.put(RentavelFavorite.JSON_FAVORITE_LIST,mFavoriteNvrListArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void setListName(String name){
        mListName = name;
    }

    public String getListName(){
        return mListName;
    }

    /**
     * Skips an id only when it equals the previous one, so ["A","A","B","A"] gives [A, B, A].
     * Since setChArray keeps ids unique, duplicates arise only from stored data.
     */
    public ArrayList<String> getNvrIdArrayList(){
        ArrayList<String> mList = new ArrayList<>();
        String mId = null;
        for(int i=0;i<mFavoriteNvrListArray.length();i++) {
            try {
                String id = mFavoriteNvrListArray.getJSONObject(i).getString(JSON_NVR_ID);
                if (!id.equals(mId)) {
                    mId = id;
                    mList.add(id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mList;
    }

    /**
     * Emits one {id, ch, name} object per channel that passes the filter. The name is taken from
     * the stored name array when that array is non-empty, and from the recorder otherwise. For
     * example, if recorder A has 4 channels and ch list [0,5], only channel 0 is emitted. The
     * catch sits outside the inner loop, so a failing read (such as a name array shorter than the
     * channel array) drops the rest of that recorder's channels.
     */
    public JSONArray getNodeListArray() {
        JSONArray mList = new JSONArray();
        //get channel from mFavoriteNvrListArray
        for(int i=0;i<mFavoriteNvrListArray.length();i++) {
            try {
                JSONObject jsonObject = mFavoriteNvrListArray.getJSONObject(i);
                String id = jsonObject.getString(JSON_NVR_ID);
                JSONArray chArray = jsonObject.optJSONArray(JSON_NVR_CH_LIST);
                JSONArray chNameArray = jsonObject.optJSONArray(JSON_NVR_NAME_LIST);
                if (chArray != null) {
                    for (int j = 0; j < chArray.length(); j++) {
                        RentavelNvr NVR = RentavelApplication.getInstance().getNvrPool().getNvrById(id);
                        int ch = chArray.getInt(j);

                        if (NVR != null && NVR.isHaveDevices(ch) && ch < NVR.getChannelCount()) {
                            JSONObject objectInJson = new JSONObject();

                            objectInJson.put(JSON_NVR_ID, id);
                            objectInJson.put(JSON_NVR_CH, ch);

                            if (chNameArray != null && chNameArray.length() > 0) {
                                objectInJson.put(JSON_NVR_NAME, chNameArray.getString(j));
                            } else if (NVR.getChName(ch).isEmpty()) {
                                objectInJson.put(JSON_NVR_NAME, "");
                            } else {
                                objectInJson.put(JSON_NVR_NAME, NVR.getChName(ch));
                            }

                            mList.put(objectInJson);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mList;
    }

    /**
     * Same as getNodeListArray but without the isHaveDevices check, so channels with no attached
     * device are included.
     */
    public JSONArray getAllNodeListArray() {
        JSONArray mList = new JSONArray();
        //get channel from mFavoriteNvrListArray
        for(int i=0;i<mFavoriteNvrListArray.length();i++) {
            try {
                JSONObject jsonObject = mFavoriteNvrListArray.getJSONObject(i);
                String id = jsonObject.getString(JSON_NVR_ID);
                JSONArray chArray = jsonObject.optJSONArray(JSON_NVR_CH_LIST);
                JSONArray chNameArray = jsonObject.optJSONArray(JSON_NVR_NAME_LIST);
                if (chArray != null) {
                    for (int j = 0; j < chArray.length(); j++) {
                        RentavelNvr NVR = RentavelApplication.getInstance().getNvrPool().getNvrById(id);
                        int ch = chArray.getInt(j);

                        if (NVR != null && ch < NVR.getChannelCount()) {
                            JSONObject objectInJson = new JSONObject();

                            objectInJson.put(JSON_NVR_ID, id);
                            objectInJson.put(JSON_NVR_CH, ch);

                            if (chNameArray != null && chNameArray.length() > 0) {
                                objectInJson.put(JSON_NVR_NAME, chNameArray.getString(j));
                            } else if (NVR.getPBChName(ch).isEmpty()) {
                                objectInJson.put(JSON_NVR_NAME, "");
                            } else {
                                objectInJson.put(JSON_NVR_NAME, NVR.getChName(ch));
                            }
                            mList.put(objectInJson);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mList;
    }

    /**
     * Numbers the passing channels in order across all recorders and keeps those whose running
     * number is in [start, end). With currentPage 1 and pageCount 4, start is 4 and end is 8. If A
     * has 3 passing channels (numbers 0-2) and B has 6 (numbers 3-8), the page holds B's second to
     * fifth. Names come only from the stored name array, or "" otherwise, with no recorder
     * fallback.
     */
    public RentavelFavoriteListEntry getNVRListArrayInPage(int currentPage, int pageCount){
        RentavelFavoriteListEntry entry = new RentavelFavoriteListEntry();
        entry.setListName(getListName());
        int start = currentPage * pageCount;
        int end = pageCount + start;
        int emNumber = 0;
        for(int i=0;i<mFavoriteNvrListArray.length();i++) {
            try {
                JSONObject jsonObject = mFavoriteNvrListArray.getJSONObject(i);
                String id = jsonObject.getString(JSON_NVR_ID);
                // getJSONArray throws when the channel list is absent, so such a recorder is
                // skipped entirely.
                JSONArray chArray = jsonObject.getJSONArray(JSON_NVR_CH_LIST);
                JSONArray chNameArray = jsonObject.optJSONArray(JSON_NVR_NAME_LIST);
                JSONArray newChArray = new JSONArray();
                JSONArray newChNameArray = new JSONArray();
                for (int j = 0; j < chArray.length(); j++) {
                    RentavelNvr nvr = RentavelApplication.getInstance().getNvrPool().getNvrById(id);
                    int ch = chArray.getInt(j);

                    if (nvr != null && nvr.isHaveDevices(ch) && ch < nvr.getChannelCount()) {
                        if (start <= emNumber && emNumber < end) {
                            newChArray.put(ch);
                            if (chNameArray != null && chNameArray.length() > 0) {
                                newChNameArray.put(chNameArray.getString(j));
                            } else {
                                newChNameArray.put("");
                            }
                        }
                        // Counted even outside the window, because the page position depends on
                        // every earlier passing channel.
                        emNumber++;
                    }
                }

                if (newChArray.length() > 0) {
                    entry.setChArray(id, newChArray, newChNameArray);
                }

                // Checked only after a recorder's inner loop finishes. A pageCount of 0 makes end
                // 0, so the loop stops after the first recorder and the page is empty.
                if (emNumber >= end) break;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return entry;
    }

    /**
     * Same paging as getNVRListArrayInPage but without the isHaveDevices check.
     */
    public RentavelFavoriteListEntry getNVRAllListArrayInPage(int currentPage, int pageCount){
        RentavelFavoriteListEntry entry = new RentavelFavoriteListEntry();
        entry.setListName(getListName());
        int start = currentPage * pageCount;
        int end = pageCount + start;
        int emNumber = 0;
        for(int i=0;i<mFavoriteNvrListArray.length();i++) {
            try {
                JSONObject jsonObject = mFavoriteNvrListArray.getJSONObject(i);
                String id = jsonObject.getString(JSON_NVR_ID);
                JSONArray chArray = jsonObject.getJSONArray(JSON_NVR_CH_LIST);
                JSONArray chNameArray = jsonObject.optJSONArray(JSON_NVR_NAME_LIST);
                JSONArray newChArray = new JSONArray();
                JSONArray newChNameArray = new JSONArray();
                for (int j = 0; j < chArray.length(); j++) {
                    RentavelNvr nvr = RentavelApplication.getInstance().getNvrPool().getNvrById(id);
                    int ch = chArray.getInt(j);

                    if (nvr != null && ch < nvr.getChannelCount()) {
                        if (start <= emNumber && emNumber < end) {
                            newChArray.put(ch);
                            if (chNameArray != null && chNameArray.length() > 0) {
                                newChNameArray.put(chNameArray.getString(j));
                            } else {
                                newChNameArray.put("");
                            }
                        }
                        emNumber++;
                    }
                }

                if (newChArray.length() > 0) {
                    entry.setChArray(id, newChArray, newChNameArray);
                }

                if (emNumber >= end) break;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return entry;
    }

    /**
     * Returns the live channel array of the first object with this id, or null if the id is absent
     * or has no channel list.
     */
    public JSONArray getChArray(String id) {
        for(int i=0;i<mFavoriteNvrListArray.length();i++) {
            try {
                JSONObject jsonObject = mFavoriteNvrListArray.getJSONObject(i);
                String nvrId = jsonObject.getString(JSON_NVR_ID);
                if (nvrId.equals(id)) {
                    return jsonObject.optJSONArray(JSON_NVR_CH_LIST);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Mirrors getChArray for the name array, with the same null cases.
     */
    public JSONArray getNameArray(String id) {
        for(int i=0;i<mFavoriteNvrListArray.length();i++) {
            try {
                JSONObject jsonObject = mFavoriteNvrListArray.getJSONObject(i);
                String nvrId = jsonObject.getString(JSON_NVR_ID);
                if (nvrId.equals(id)) {
                    return jsonObject.optJSONArray(JSON_NVR_NAME_LIST);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * A matching id is replaced at its current position, which keeps the order that paging and
     * flattening rely on; otherwise the object is appended. Both arrays are stored as given.
     */
    public void setChArray(String id, JSONArray chArray, JSONArray nameArray) {
        try {
            JSONObject newObject = new JSONObject();
            newObject.put(JSON_NVR_ID, id);
            newObject.put(JSON_NVR_CH_LIST, chArray);
            newObject.put(JSON_NVR_NAME_LIST, nameArray);

            boolean find = false;

            for(int i=0;i<mFavoriteNvrListArray.length();i++) {
                JSONObject jsonObject = mFavoriteNvrListArray.getJSONObject(i);
                String nvrId = jsonObject.getString(JSON_NVR_ID);
                if (nvrId.equals(id)) {
                    find = true;
                    mFavoriteNvrListArray.put(i, newObject);
                    break;
                }
            }

            if(!find) {
                mFavoriteNvrListArray.put(newObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new array without the given id. Objects that fail to parse are dropped as well,
     * because they throw before being added. This only changes memory; RentavelFavorite.removeNvr
     * saves the result.
     */
    void removeNvr(String id) {
        JSONArray newList = new JSONArray();

        for(int i=0;i<mFavoriteNvrListArray.length();i++) {
            try {
                JSONObject jsonObject = mFavoriteNvrListArray.getJSONObject(i);
                String nvrId = jsonObject.getString(JSON_NVR_ID);
                if (!nvrId.equals(id)) {
                    newList.put(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mFavoriteNvrListArray = newList;
    }
}
