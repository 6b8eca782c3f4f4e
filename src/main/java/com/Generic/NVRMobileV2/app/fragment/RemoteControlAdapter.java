/*
 * Fills one row per NVR from the list it is given, showing the name, the IP and a connection-state
 * icon, for the screen that opens RemoteControlActivity. Rows use the same list_main_item layout
 * as MainListAdapter, but the edit button is hidden. The adapter subscribes as a SixVrCallback to
 * each NVR it binds and redraws the whole list whenever any of them reports a state change. While
 * drawing a connected NVR flagged IsUpdate, it writes that NVR's info back to the pool at the
 * row's position.
 */
package com.Generic.NVRMobileV2.app.fragment;

import android.content.Context;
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
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.rentavel.lib.cam.SixVr;
import com.rentavel.lib.cam.SixVrCallback;

import java.util.ArrayList;

public class RemoteControlAdapter extends BaseAdapter implements SixVrCallback {
        private Context mContext;
        /**
         * The constructor keeps the caller's list reference, so its changes show up after
         * notifyDataSetChanged.
         */
        private ArrayList<RentavelNvr> mNvrList = null;

        public RemoteControlAdapter(Context context, ArrayList<RentavelNvr> nvrList) {
            mContext = context;
            mNvrList = nvrList;
        }

        @Override
        public int getCount() {
            // A null list gives zero rows instead of an exception.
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
            // A recycled row is reused and every view in it is reset below; only a null view is
            // inflated new.
            if (contentView == null) {
                contentView = LayoutInflater.from(mContext).inflate(R.layout.list_main_item, null);
            }
            TextView nvrName = (TextView) contentView.findViewById(R.id.nvr_name);
            TextView nvrAddr = (TextView) contentView.findViewById(R.id.nvr_addr);
            ImageView nvrState = (ImageView) contentView.findViewById(R.id.nvr_state);
            ImageButton nvrEditButton = (ImageButton) contentView.findViewById(R.id.nvr_edit);
            nvrState.setVisibility(View.VISIBLE);
            // GONE instead of INVISIBLE, so the hidden button takes no space in the row.
            nvrEditButton.setVisibility(View.GONE);

            RentavelNvr nvr = mNvrList.get(position);
            // Subscribes on every bind so this NVR's state changes reach onStateChange.
            nvr.addListener(this);
            nvrName.setText(nvr.getName());
            nvrAddr.setText(nvr.getIP());

            // Either a full connection or a socket-only connection counts as connected.
            if (nvr.isConnected() || nvr.isSocketConnected()) {
                if (nvr.IsUpdate == true) {
                    // The row position doubles as the pool index, which matches when the list
                    // given is the pool's own list.
                    RentavelApplication.getInstance().getNvrPool()
                            .updateNvr(position, nvr.getNvrInfo());

                }
                nvrState.setImageResource(R.drawable.state_connected);
            } else {
                // The icon is chosen in order: connecting, then disconnected, then the disabled
                // icon for anything else.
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
            // A change on any bound NVR redraws every row.
            notifyDataSetChanged();
        }

        /**
         * Only state changes affect this list, so image, error and disconnect callbacks do
         * nothing.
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
    }
