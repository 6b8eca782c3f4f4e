/*
 * Lists the pool's NVRs through RemoteControlAdapter and opens RemoteControlActivity for one that
 * is connected. When the fragment attaches, it takes the pool and its list from the application
 * singleton. It listens to the pool's add, remove and update events and redraws the list on each.
 * Tapping a connected NVR stores it as the application's current NVR before starting the activity.
 * A connecting NVR gets a short toast, and any other state calls connect(). refreshList forwards
 * only when an AutoDicoveryFragment has been set in mFragment.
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
import com.Generic.NVRMobileV2.RentavelNvrPool;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.app.activity.RemoteControlActivity;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.Generic.NVRMobileV2.node.OnNvrListUpdateListener;
import com.rentavel.lib.cam.SixVr;
import com.rentavel.lib.utils.LogUtil;

import java.util.ArrayList;

public class RemoteControlFragment extends Fragment implements OnNvrListUpdateListener {
    private RentavelNvrPool mNvrPool;
    private ArrayList<RentavelNvr> mNvrList;
    private ListView mNvrListView = null;
    private RemoteControlAdapter mNvrListAdapter = null;
    /**
     * Package-private, so other classes in this package can set it; refreshList does nothing while
     * it is null.
     */
    AutoDicoveryFragment mFragment = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mNvrPool = RentavelApplication.getInstance().getNvrPool();
        if (mNvrPool != null) {
            mNvrList = mNvrPool.getNvrList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_main_list, container, false);

        mNvrListAdapter = new RemoteControlAdapter(inflater.getContext(), mNvrList);
        mNvrListView = (ListView) view.findViewById(R.id.nvr_list_view);
        mNvrListView.setAdapter(mNvrListAdapter);
        mNvrListView.setOnItemClickListener(mOnItemClick);
        // onAttach may have found no pool; the registration below needs one.
        if (mNvrPool == null) {
            mNvrPool = RentavelApplication.getInstance().getNvrPool();
        }
        mNvrPool.addOnNvrListUpdateListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers on every resume; onPause removes it again.
        mNvrPool.addOnNvrListUpdateListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // No null check; onCreateView has already set mNvrPool before any pause.
        mNvrPool.removeOnNvrListUpdateListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView.
        mNvrPool.removeOnNvrListUpdateListener(this);
    }

    private final AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the same list the adapter draws.
            RentavelNvr nvr = mNvrList.get(position);
            if (nvr.isConnected() || nvr.isSocketConnected()) {
                mNvrListAdapter.notifyDataSetChanged();
                RentavelApplication.getInstance().setNvr(nvr);
                // Repeats setNvr until getNvr returns a value, so the current NVR is set before
                // the activity starts.
                while (RentavelApplication.getInstance().getNvr() == null) {
                    RentavelApplication.getInstance().setNvr(nvr);
                }

                // The intent carries no extras; the chosen NVR reaches the activity only as the
                // application's current NVR.
                Intent intent = new Intent(getActivity(), RemoteControlActivity.class);
                startActivity(intent);
            } else {
                if (nvr.isConnecting()) {
                    // Makes a new short toast on every tap, unlike MainListFragment, which reuses
                    // one.
                    Toast.makeText(getActivity(), R.string.nvr_state_connecting, Toast.LENGTH_SHORT).show();
                } else {
                    LogUtil.d(nvr.getName() + " reConnect");
                    // Starts a connection, then redraws so the row's icon can show the new state.
                    nvr.connect();
                    mNvrListAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    public void refreshList() {
        if (mFragment != null)
            mFragment.refreshList();
    }

    @Override
    public void onAddNvr(SixVr caller) {
        // The null check covers events that arrive while no adapter exists.
        if (mNvrListAdapter != null) {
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
}
