/*
 * Lists the NVRs from the application's pool and turns a tap into either a live view or a
 * reconnect. The fragment shares the pool's list with MainListAdapter and subscribes to the pool's
 * add, remove and update events while it is shown, redrawing the list on each. Tapping a connected
 * NVR makes it the application's current NVR and makes sure it has a time id stored in the pool.
 * It then builds a RentavelFavoriteListEntry covering every channel and opens SplitViewActivity,
 * or SingleViewActivity when split mode is 1. An NVR that is already connecting only gets a toast;
 * in any other state it is asked to connect.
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.RentavelFavoriteListEntry;
import com.Generic.NVRMobileV2.RentavelNvrPool;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.app.activity.SingleViewActivity;
import com.Generic.NVRMobileV2.app.activity.SplitViewActivity;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.Generic.NVRMobileV2.node.OnNvrListUpdateListener;
import com.rentavel.lib.cam.SixVr;
import com.rentavel.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainListFragment extends Fragment implements OnNvrListUpdateListener {
    private RentavelNvrPool mNvrPool = null;
    /**
     * This is the same list object the pool holds; the adapter reads it directly, so pool changes
     * only need notifyDataSetChanged.
     */
    private ArrayList<RentavelNvr> mNvrList = null;
    private ListView mNvrListView = null;
    private MainListAdapter mNvrListAdapter = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mNvrPool = RentavelApplication.getInstance().getNvrPool();
        if (mNvrPool != null) {
            mNvrList = mNvrPool.getNvrList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_main_list, container, false);

        // init nvr list adapter
        mNvrListAdapter = new MainListAdapter(inflater.getContext(), mNvrList);
        mNvrListView = (ListView) view.findViewById(R.id.nvr_list_view);
        mNvrListView.setAdapter(mNvrListAdapter);
        mNvrListView.setOnItemClickListener(enterQuadView);

        // onAttach may have found no pool; the lookup is tried again here because the registration
        // below needs one.
        if (mNvrPool == null)
            mNvrPool = RentavelApplication.getInstance().getNvrPool();
        mNvrPool.addOnNvrListUpdateListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mNvrPool != null) {
            mNvrPool.addOnNvrListUpdateListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mNvrPool != null) {
            // Unsubscribing on pause stops pool events from redrawing a list that is not on
            // screen.
            mNvrPool.removeOnNvrListUpdateListener(this);
        }
    }

    @Override
    public void onAddNvr(SixVr caller) {
        if (mNvrListAdapter != null) {
            // Add, remove and update all just redraw, because the adapter reads the pool's list
            // directly.
            mNvrListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRemoveNvr(SixVr caller) {
        if (mNvrListAdapter != null) {
            mNvrListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onUpdateNvr(SixVr caller) {
        if (mNvrListAdapter != null) {
            mNvrListAdapter.notifyDataSetChanged();
        }
    }

    private AdapterView.OnItemClickListener enterQuadView = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes mNvrList, the same list the adapter draws, so it picks the
            // tapped NVR.
            RentavelNvr nvr = mNvrList.get(position);
            if (nvr.isConnected() || nvr.isSocketConnected()) {
                RentavelApplication.getInstance().setNvr(nvr);
                // Repeats setNvr until getNvr returns the current NVR, so the getNvr call in the
                // single-view branch below is non-null.
                while (RentavelApplication.getInstance().getNvr() == null) {
                    RentavelApplication.getInstance().setNvr(nvr);
                }

                String timeId = nvr.getTimeId();
                // An NVR with no time id gets one formatted from the current time with
                // RentavelNvr.SDF, stored in its info and saved back to the pool at this position.
                if (timeId == null) {
                    try {
                        timeId = RentavelNvr.SDF.format(new Date());
                        JSONObject nvrInfo = nvr.getNvrInfo();
                        nvrInfo.put("time_id", timeId);
                        mNvrPool.updateNvr(position, nvrInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The node list holds the channel indices, for example [0,1,2,3] for a 4-channel
                // NVR; the camera list stays empty.
                JSONArray nodes = new JSONArray();
                for (int i = 0; i < nvr.getChannelCount(); i++) {
                    nodes.put(i);
                }
                JSONArray cameras = new JSONArray();

                RentavelFavoriteListEntry entry = new RentavelFavoriteListEntry();
                entry.setListName(nvr.getName());
                entry.setChArray(timeId, nodes, cameras);

                // Clears favorite mode, which FavoriteListFragment sets on its split-mode-1 path.
                RentavelApplication.getInstance().IsFavoriteMode = false;
                int mode = RentavelApplication.getInstance().getSplitMode();
                if (mode != 1) {

                    Intent intent = new Intent(getActivity(), SplitViewActivity.class);
                    intent.putExtra("favorite_mode", false);
                    intent.putExtra("list_entry", entry.getObjectInJson().toString());

                    getActivity().startActivity(intent);
                } else {
                    // The entry goes through a JSON string and is parsed into a new
                    // RentavelFavoriteListEntry; this parse can throw the JSONException caught
                    // below.
                    String dgEntry = entry.getObjectInJson().toString();
                    try {
                        RentavelFavoriteListEntry dgListJSON = new RentavelFavoriteListEntry(new JSONObject(dgEntry));
                        Intent intent = new Intent(getActivity(), SingleViewActivity.class);
                        intent.putExtra("list_entry", dgListJSON.getObjectInJson().toString());
                        // The starting channel comes from the current NVR, which the loop above
                        // made sure is set.
                        int channel = RentavelApplication.getInstance().getNvr().getSinglePager();
                        intent.putExtra("channel", channel);
                        getActivity().startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            } else {
                // An NVR that is connecting gets only a toast; any other state triggers connect()
                // and a redraw so its icon shows the new state.
                if (nvr.isConnecting()) {
                    showTipToast(getResources().getString(R.string.nvr_state_connecting));
                } else {
                    LogUtil.d(nvr.getName() + " reConnect");
                    nvr.connect();
                    mNvrListAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * One Toast is kept and its text replaced, so repeated taps update a single toast instead of
     * queuing several.
     */
    private Toast TipToast = null;
    private void showTipToast(String Message){
        if (TipToast == null){
            // Created the first time it is needed, using the current activity.
            TipToast = Toast.makeText(getActivity(),Message, Toast.LENGTH_LONG);
        }else {
            TipToast.setText(Message);
        }
        TipToast.show();
    }
}
