/*
 * Binds a list of NVRs to rows showing each one's name, IP, connection state icon, and a "!"
 * marker when it has event logs. The adapter keeps the caller's list by reference, so changes made
 * to it elsewhere show after the next notifyDataSetChanged. Binding a row registers the adapter as
 * a callback on that NVR. Of the callbacks, only onStateChange does anything: it redraws every
 * row.
 */
package com.Generic.NVRMobileV2.app.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.rentavel.lib.cam.SixVr;
import com.rentavel.lib.cam.SixVrCallback;

import java.util.ArrayList;

public class EventNvrListAdapter extends BaseAdapter implements SixVrCallback {
    private Context mContext;
    private ArrayList<RentavelNvr> mNvrList;

    public EventNvrListAdapter(Context context, ArrayList<RentavelNvr> list) {
        mContext = context;
        mNvrList = list;
    }

    @Override
    public int getCount() {
        return mNvrList.size();
    }

    @Override
    public Object getItem(int position) {
        // Always answers null and id 0, so callers must look NVRs up in their own list by
        // position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View itemView;
        // Rows are recycled, so every view state below is set on each bind, not just on inflation.
        if (convertView == null) {
            itemView = LayoutInflater.from(mContext).inflate(R.layout.list_main_item, null);
        } else
            itemView = convertView;

        TextView mNameView = (TextView) itemView.findViewById(R.id.nvr_name);
        TextView mIpView = (TextView) itemView.findViewById(R.id.nvr_addr);
        TextView mEventLogView = (TextView) itemView.findViewById(R.id.nvr_status);
        ImageView mImageView = (ImageView) itemView.findViewById(R.id.nvr_state);
        mImageView.setVisibility(View.VISIBLE);
        RentavelNvr nvr = mNvrList.get(position);
        // The adapter registers itself on the row's NVR on every bind, so each NVR that has been
        // shown can report state changes.
        nvr.addListener(this);
        mNameView.setText(nvr.getName());
        mIpView.setText(nvr.getIP());


        // Checks run in this order: connected or socket-connected wins, then connecting, then
        // disconnected; any other state gets the disabled icon.
        if (nvr.isConnected() || nvr.isSocketConnected())
            mImageView.setImageResource(R.drawable.state_connected);
        else if (nvr.isConnecting())
            mImageView.setImageResource(R.drawable.state_connecting);
        else if (nvr.isDisconnected())
            mImageView.setImageResource(R.drawable.state_disconnected);
        else
            mImageView.setImageResource(R.drawable.state_disable);

        // Both branches set the marker's visibility, so a recycled row never keeps a stale "!".
        if(nvr.getEventLogCount()>0){
            mEventLogView.setText("!");
            mEventLogView.setVisibility(View.VISIBLE);
        }else
            mEventLogView.setVisibility(View.GONE);

        return itemView;
    }

    public void onImage(SixVr nvr, Bitmap source, int stream) {
    }

    public void onDisconnected(SixVr nvr) {
    }

    public void onError(SixVr nvr, String tag, int errorCode) {
    }

    /**
     * Any NVR's state change redraws the whole list, not just that NVR's row.
     */
    public void onStateChange(SixVr nvr) {
        notifyDataSetChanged();
    }
}
