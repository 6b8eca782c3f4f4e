/*
 * Lists network nodes reported by the shared auto-discovery service and passes a tapped node to a
 * listener set through setListener. onAttach takes the service singleton, and onResume registers
 * this fragment to receive discoveries. Each discovered node is added to mDiscoveredList unless a
 * node with the same mac is already there. refreshList starts the service and schedules
 * DoRefreshList, which rebuilds the list adapter from mDiscoveredList every second. onPause stops
 * the service, unregisters, and cancels that repeating refresh. New nodes only appear on screen
 * when an adapter is rebuilt, because adding to the list doesn't notify the current adapter.
 */
package com.Generic.NVRMobileV2.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.app.activity.AutoDiscoveryAdapter;
import com.Generic.NVRMobileV2.autodiscovery.RentavelAutoDiscoveredNode;
import com.Generic.NVRMobileV2.autodiscovery.RentavelAutoDiscovery;
import com.Generic.NVRMobileV2.autodiscovery.RentavelAutoDiscoveryListener;

import java.util.ArrayList;

public class AutoDicoveryFragment extends Fragment implements RentavelAutoDiscoveryListener {

    /**
     * Receives the node behind a tapped row.
     */
    public interface AutoDiscoveryNvrClickedListener {
        public void onDiscoveredNvrClicked(RentavelAutoDiscoveredNode nvr);
    }

    RentavelAutoDiscovery service;
    /**
     * Holds at most one node per mac; it is both the adapter's data and the target of discovery
     * callbacks.
     */
    ArrayList<RentavelAutoDiscoveredNode> mDiscoveredList = new ArrayList<RentavelAutoDiscoveredNode>();
    private Handler handler = new Handler();

    private ListView mDiscoveryList;
    private AutoDiscoveryNvrClickedListener mNvrClickListener;

    public Runnable start = new Runnable() {
        @Override
        public void run() {
            service.start(getActivity());
        }
    };

    /**
     * Reposts itself every 1000 ms, so it runs until onPause removes it from the handler.
     */
    private final Runnable DoRefreshList = new Runnable() {
        public void run() {
            mDiscoveryList.setAdapter(new AutoDiscoveryAdapter(mDiscoveredList));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        service = RentavelAutoDiscovery.getInstance();
    }

    public void setListener(AutoDiscoveryNvrClickedListener listener) {
        mNvrClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_auto_dicovery, parent, false);

        mDiscoveryList = (ListView) root.findViewById(R.id.dicovery_list);
        mDiscoveryList.setAdapter(new AutoDiscoveryAdapter(mDiscoveredList));
        mDiscoveryList.setOnItemClickListener(discoveredNvrClicked);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration alone doesn't start discovery; refreshList or the start runnable does.
        service.addListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the service, drops the listener and cancels the refresh loop together, so no
        // callback or redraw outlives the paused view.
        service.stop();
        service.removeListener();
        handler.removeCallbacks(DoRefreshList);
    }

    @Override
    public void onNodeDiscovered(RentavelAutoDiscoveredNode node) {
        checkAddtoList(node);
    }

    /**
     * Linear scan comparing mac strings; node.mac must be non-null or equals throws.
     */
    private void checkAddtoList(RentavelAutoDiscoveredNode node) {
        boolean isExist = false;
        for (int j = 0; j < mDiscoveredList.size(); j++) {
            if (node.mac.equals(mDiscoveredList.get(j).mac)) {
                isExist = true;
                break;
            }
        }
        if (!isExist)
            mDiscoveredList.add(node);
    }

    /**
     * The first redraw comes one second after the call, then one every second after that.
     */
    public void refreshList() {
        handler.postDelayed(DoRefreshList, 1000);
        service.start(this.getActivity());
    }

    /**
     * One-shot variant of DoRefreshList: it rebuilds the adapter once without rescheduling.
     */
    private class RefreshList implements Runnable {
        @Override
        public void run() {
            mDiscoveryList.setAdapter(new AutoDiscoveryAdapter(mDiscoveredList));
        }
    }

    private final AdapterView.OnItemClickListener discoveredNvrClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // setListener must have been called before a row is tapped, since the listener is used
            // without a null check.
            mNvrClickListener.onDiscoveredNvrClicked(mDiscoveredList.get(position));
        }
    };
}
