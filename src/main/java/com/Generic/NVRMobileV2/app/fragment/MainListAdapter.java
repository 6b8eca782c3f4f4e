/*
 * Fills one row per NVR from the list it is given, showing the name, the IP, a connection-state
 * icon and an edit button that opens AddNvrActivity. The adapter registers itself as a
 * SixVrCallback on every NVR it binds. A state change reported for any of them redraws the whole
 * list, so the icons follow the connections without polling. While drawing a connected NVR whose
 * IsUpdate flag is set, it also writes that NVR's info back into the application's pool at the
 * row's position.
 */
package com.Generic.NVRMobileV2.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.app.activity.AddNvrActivity;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.rentavel.lib.cam.SixVr;
import com.rentavel.lib.cam.SixVrCallback;

import java.util.ArrayList;

public class MainListAdapter extends BaseAdapter implements SixVrCallback {
    private Context mContext;
    /**
     * The constructor keeps this reference as given, so changes to the caller's list show up after
     * notifyDataSetChanged.
     */
    private ArrayList<RentavelNvr> mNvrList = null;

    public MainListAdapter(Context context, ArrayList<RentavelNvr> nvrList) {
        mContext = context;
        mNvrList = nvrList;
    }

    @Override
    public int getCount() {
        // A null list gives an empty ListView instead of an exception.
        if (mNvrList != null)
            return mNvrList.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View contentView = view;
        // Reuses a recycled row when the ListView supplies one; every view below is reset on each
        // bind so no value is left over from another NVR.
        if (contentView == null) {
            contentView = LayoutInflater.from(mContext).inflate(R.layout.list_main_item, null);
        }
        TextView nvrName = (TextView) contentView.findViewById(R.id.nvr_name);
        TextView nvrAddr = (TextView) contentView.findViewById(R.id.nvr_addr);
        ImageView nvrState = (ImageView) contentView.findViewById(R.id.nvr_state);
        ImageButton nvrEditButton = (ImageButton) contentView.findViewById(R.id.nvr_edit);
        // RemoteControlAdapter inflates the same layout with the edit button hidden; here both
        // views are forced visible on every bind.
        nvrState.setVisibility(View.VISIBLE);
        nvrEditButton.setVisibility(View.VISIBLE);
        // A new listener on each bind captures this row's position, so a recycled row never edits
        // the NVR it showed before.
        nvrEditButton.setOnClickListener(new ItemButton_Click(position));

        RentavelNvr nvr = mNvrList.get(position);
        // Subscribes to this NVR's callbacks so that onStateChange can redraw the list.
        nvr.addListener(this);
        nvrName.setText(nvr.getName());
        nvrAddr.setText(nvr.getIP());

        // Either a full connection or a socket-only connection counts as connected for the icon.
        if (nvr.isConnected() || nvr.isSocketConnected()) {
            // The row position is used as the pool index. The two match when the list passed in is
            // the pool's own list, as MainListFragment does.
            if (nvr.IsUpdate == true) {
                RentavelApplication.getInstance().getNvrPool()
                        .updateNvr(position, nvr.getNvrInfo());

            }
            nvrState.setImageResource(R.drawable.state_connected);
        } else {
            // The other states are checked in order: connecting, then disconnected. Anything else
            // gets the disabled icon.
            if (nvr.isConnecting()) {
                nvrState.setImageResource(R.drawable.state_connecting);
            } else if (nvr.isDisconnected()) {
                nvrState.setImageResource(R.drawable.state_disconnected);
            } else {
                nvrState.setImageResource(R.drawable.state_disable);
            }
        }
        return contentView;
    }

    @Override
    public void onStateChange(SixVr caller) {
        // Redraws every row, because the adapter does not track which row holds the caller.
        notifyDataSetChanged();
    }

    /**
     * Only state changes affect this list; image, error and disconnect callbacks do nothing.
     */
    @Override
    public void onImage(SixVr caller, Bitmap image, int size) {

    }

    @Override
    public void onError(SixVr caller, String message, int code) {

    }

    @Override
    public void onDisconnected(SixVr caller) {

    }

    class ItemButton_Click implements View.OnClickListener {
        private int position;

        public ItemButton_Click(int in_position) {
            position = in_position;
        }

        @Override
        public void onClick(View v) {
            // Only the edit button's id starts the editor; any other id does nothing.
            switch (v.getId()) {
                case R.id.nvr_edit:
                    Intent intent = new Intent(mContext, AddNvrActivity.class);
                    // The value is the row position as an int.
                    intent.putExtra("edit_nvr_sn", position);
                    mContext.startActivity(intent);
            }
        }
    }
}
