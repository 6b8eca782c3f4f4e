/*
 * Lets the user pick an NVR from the application's pool to view its event logs. The pool's list is
 * read on attach and again when the view is created, then shown through EventNvrListAdapter.
 * onResume registers for pool updates, starts the event log service, and adds this fragment as its
 * listener; onPause stops the service. Every pool or event-log callback only redraws the list.
 * Tapping a connected NVR makes it the application's current NVR and opens EventLogActivity.
 * Tapping an NVR that is still connecting shows a toast, and tapping any other unconnected NVR
 * starts a connection.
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
import com.Generic.NVRMobileV2.EventLogService;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.app.activity.EventLogActivity;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.Generic.NVRMobileV2.node.RentavelNvrEventLogCallback;
import com.Generic.NVRMobileV2.node.OnNvrListUpdateListener;
import com.rentavel.lib.cam.SixVr;
import com.rentavel.lib.utils.LogUtil;

import java.util.ArrayList;

public class EventNvrListFragment extends Fragment implements OnNvrListUpdateListener, RentavelNvrEventLogCallback {

    private ArrayList<RentavelNvr> mNvrList;

    private EventNvrListAdapter mNvrListAdapter;
    private RentavelNvrPool mNvrPool;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The pool may be absent, in which case the list stays unset.
        mNvrPool = RentavelApplication.getInstance().getNvrPool();
        if (mNvrPool != null)
            mNvrList = mNvrPool.getNvrList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main_list, parent, false);

        // Re-read so a recreated view shows the pool's current list.
        if (mNvrPool != null)
            mNvrList = mNvrPool.getNvrList();
        mNvrListAdapter = new EventNvrListAdapter(inflater.getContext(), mNvrList);
        ListView listView = (ListView) root.findViewById(R.id.nvr_list_view);
        listView.setAdapter(mNvrListAdapter);
        listView.setOnItemClickListener(mOnItemClick);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pool must be set by now, since it is used here without a null check.
        mNvrPool.addOnNvrListUpdateListener(this);

        EventLogService s = EventLogService.getInstance();
        if (s != null) {
            s.startService();
            s.addListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        EventLogService s = EventLogService.getInstance();
        // Only the service is stopped here; the listener registrations made in onResume stay in
        // place.
        if (s != null)
            s.stopService();
    }

    private final AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RentavelNvr nvr = mNvrList.get(position);

            // Connected or socket-connected NVRs open the log; all others are either waited on or
            // reconnected.
            if (!(nvr.isConnected() || nvr.isSocketConnected())) {

                if (nvr.isConnecting()) {
                    Toast.makeText(getActivity(), R.string.nvr_state_connecting, Toast.LENGTH_SHORT).show();

                } else {
                    LogUtil.d(nvr.getName() + " reConnect");
                    nvr.connect();
                    // The list is redrawn so the row's icon shows the state after connect.
                    mNvrListAdapter.notifyDataSetChanged();
                }

            } else {
                mNvrListAdapter.notifyDataSetChanged();
                RentavelApplication.getInstance().setNvr(nvr);
                // setNvr is repeated until getNvr reports an NVR, so EventLogActivity starts with
                // the current NVR set.
                while (RentavelApplication.getInstance().getNvr() == null)
                    RentavelApplication.getInstance().setNvr(nvr);
                Intent intent = new Intent(getActivity(), EventLogActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    public void onNewEventLog(RentavelNvr nvr, int eventCount) {
        if (mNvrListAdapter != null)
            mNvrListAdapter.notifyDataSetChanged();
    }

    public void onAddNvr(SixVr nvr) {
        if (mNvrListAdapter != null)
            mNvrListAdapter.notifyDataSetChanged();
    }

    public void onRemoveNvr(SixVr nvr) {
        if (mNvrListAdapter != null)
            mNvrListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUpdateNvr(SixVr nvr) {
        if (mNvrListAdapter != null)
            mNvrListAdapter.notifyDataSetChanged();
    }
}
