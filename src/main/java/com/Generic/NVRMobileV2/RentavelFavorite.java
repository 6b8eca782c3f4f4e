/*
 * Keeps the user's favorite lists, each a JSONObject with a name and an optional array of
 * per-recorder channel selections. The whole array is loaded once in the constructor, and every
 * change rebuilds it and passes it to setFavorite, which writes it back in full.
 * RentavelFavoriteListEntry wraps a single list object for reading and editing; removeNvr uses it
 * to strip a recorder from every list.
 */
package com.Generic.NVRMobileV2;

import android.content.Context;
import android.content.SharedPreferences;

import com.rentavel.lib.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Favorite lists are held in memory as a JSONArray. Every change is written to SharedPreferences
 * under one key, wrapped as an object with the array under RENTAVEL_FAVORITE_LIST.
 */
public class RentavelFavorite {
    private SharedPreferences mPrefs;
    /**
     * Starts empty, so a missing key or a stored value that fails to parse leaves an empty list
     * rather than null.
     */
    private JSONArray mList = new JSONArray();
    public static final String JSON_FAVORITE_NAME = "favorite_name";
    static final String JSON_FAVORITE_LIST = "favorite_list";

    private static final String RENTAVEL_FAVORITE = "rentavel_favorite";
    private static final String RENTAVEL_FAVORITE_LIST = "rentavel_favorite_list";
    private static final String RENTAVEL_KEY = "rentavel_key";

    RentavelFavorite(Context context) {
        mPrefs = context.getSharedPreferences(RENTAVEL_KEY, Context.MODE_PRIVATE);

        String jsonStr = mPrefs.getString(RENTAVEL_FAVORITE, null);
        if (jsonStr != null) {
            LogUtil.d(jsonStr);

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonStr);
                mList = jsonObject.getJSONArray(RENTAVEL_FAVORITE_LIST);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the live array, not a copy. Edits made through it are saved only when setFavorite is
     * called afterwards.
     */
    public JSONArray getFavorite() {
        if (mList == null) {
            mList = new JSONArray();
        }
        return mList;
    }

    /**
     * Replaces the whole list and stores it. apply() writes asynchronously, and a JSONException
     * leaves the in-memory list replaced but the stored value as it was.
     */
    public void setFavorite(JSONArray list) {
        mList = list;

        try {
            JSONObject nJsonObject = new JSONObject();
            nJsonObject.put(RENTAVEL_FAVORITE_LIST, mList);
            String jsonStr = nJsonObject.toString(4);
            mPrefs.edit().putString(RENTAVEL_FAVORITE, jsonStr).apply();
            LogUtil.d(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The new object has a name but no list key. The entry constructor reads that as an empty
     * selection because it uses optJSONArray.
     */
    public void addFavorite(String name) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_FAVORITE_NAME, name);

            mList.put(jsonObject);

            setFavorite(mList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the array and swaps in the object at index. An index outside 0..length-1, for
     * example 5 on a 3-item list, changes nothing but still rewrites the stored value.
     */
    public void updateFavorite(int index, JSONObject nJsonObjectUpdate) {
        try {

            JSONArray newList = new JSONArray();
            for (int i = 0; i < mList.length(); i++) {
                if (i != index)
                    newList.put(mList.getJSONObject(i));
                else
                    newList.put(nJsonObjectUpdate);
            }

            mList = newList;

            setFavorite(mList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each list is rewritten and saved separately, so 3 lists cause 3 writes. A list that fails to
     * parse is left as it is.
     */
    void removeNvr(String id) {
        for (int i = 0; i < mList.length(); i++) {
            try {
                RentavelFavoriteListEntry rentavelFavoriteListEntry = new RentavelFavoriteListEntry(mList.getJSONObject(i));
                rentavelFavoriteListEntry.removeNvr(id);

                updateFavorite(i, rentavelFavoriteListEntry.getObjectInJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
