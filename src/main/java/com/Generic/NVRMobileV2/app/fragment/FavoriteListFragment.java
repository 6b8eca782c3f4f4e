/*
 * Shows the saved favorite lists in a ListView and opens the split view for the list the user
 * taps. The favorite store is taken from the application singleton when the fragment attaches.
 * Each onResume reloads the store's JSON array into a new FavoriteListAdapter, so changes made
 * elsewhere appear when the user comes back. A tap turns the adapter's JSON entry into a
 * RentavelFavoriteListEntry. An empty list gets an alert; any other list is handed to
 * SplitViewActivity as a JSON string extra.
 */
package com.Generic.NVRMobileV2.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.RentavelFavorite;
import com.Generic.NVRMobileV2.RentavelFavoriteListEntry;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.app.activity.SplitViewActivity;
import com.rentavel.lib.utils.DialogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private FavoriteListAdapter mAdapter;
    private ListView mListView;
    private RentavelFavorite mFavorite;
    /**
     * Starts as an empty array so the field is never null before the first onResume replaces it.
     */
    private JSONArray mFavoriteArray = new JSONArray();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mFavorite = RentavelApplication.getInstance().getFavorite();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_list, container, false);

        mListView = (ListView) view.findViewById(R.id.nvr_list_view);
        mListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tries the lookup again if onAttach got no store.
        if (mFavorite == null)
            mFavorite = RentavelApplication.getInstance().getFavorite();
        mFavoriteArray = mFavorite.getFavorite();
        // Building a new adapter on each resume, instead of notifying the old one, picks up
        // whatever array instance the store returns now.
        mAdapter = new FavoriteListAdapter(getActivity(), mFavoriteArray);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter built in the latest onResume, so the entry matches the
        // row that was tapped.
        JSONObject entry = mAdapter.getItem(position);
        RentavelFavoriteListEntry favorite = new RentavelFavoriteListEntry(entry);
        // A list with zero nodes has nothing to show, so only an alert appears and no activity
        // starts.
        if (favorite.getAllNodeListArray().length() == 0) {
            DialogUtil.alert(getActivity(), R.string.favorite_list_empty, R.string.action_ok);
        } else {
            int mode = RentavelApplication.getInstance().getSplitMode();
            // Both open the split view in favorite mode; split mode 1 also sets it on the
            // application.
            if (mode != 1) {
                Intent intent = new Intent(getActivity(), SplitViewActivity.class);
                intent.putExtra("favorite_mode", true);
                // The entry is passed as a string because Intent extras cannot carry a JSONObject
                // directly.
                intent.putExtra("list_entry", entry.toString());
                getActivity().startActivity(intent);
            } else {
                RentavelApplication.getInstance().IsFavoriteMode = true;
                Intent intent = new Intent(getActivity(), SplitViewActivity.class);
                intent.putExtra("favorite_mode", true);
                intent.putExtra("list_entry", entry.toString());
                startActivity(intent);
            }
        }
    }
}
