/*
 * Lists recorded playback intervals loaded by EventEntryProvider from the content URI, shown in
 * named sections. Each row shows the interval's start time in the current NVR's time zone, its
 * event type, and its channel name. Tapping a row opens PlaybackActivity with the interval's
 * statement passed in the "playback" extra.
 */
package com.Generic.NVRMobileV2.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.app.activity.PlaybackActivity;
import com.Generic.NVRMobileV2.data.RentavelNvrPlaybackInterval;
import com.Generic.NVRMobileV2.data.EventEntryProvider;
import com.rentavel.lib.utils.DialogUtil;
import com.rentavel.list.Entry;
import com.rentavel.list.EntryClient;
import com.rentavel.list.EntryList;
import com.rentavel.list.EntryListFragment;
import com.rentavel.list.EntrySection;
import com.rentavel.list.ListResourceProvider;
import com.rentavel.list.SimpleResourceProvider;
import com.rentavel.list.widget.FloatingSectionListView;

import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;

public class EventListFragment extends EntryListFragment<RentavelNvrPlaybackInterval> {

    /**
     * One formatter shared by every row; its time zone is reset before each format, so rows always
     * follow the current NVR's offset.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("HH:mm:ss");

    @Override
    public ListResourceProvider getResourceProvider() {
        return new EventResourceProvider() {
            @Override
            public AdapterView<ListAdapter> onCreateAdapterView(Context context) {
                // FloatingSectionListView carries the section headers; fast scroll is enabled and
                // dividers are removed.
                final ListView lv = new FloatingSectionListView(context);
                lv.setFastScrollEnabled(true);
                lv.setDividerHeight(0);
                return lv;
            }

            @Override
            public View createEntryView(int position, Entry entry, Context context, View convertView, ViewGroup parent) {
                RentavelNvrPlaybackInterval di = (RentavelNvrPlaybackInterval) entry;

                // A new row view is inflated on every call, so convertView is not reused.
                View event = LayoutInflater.from(context).inflate(R.layout.list_event_item, null);

                TextView eventTime = (TextView) event.findViewById(R.id.event_time);
                TextView eventType = (TextView) event.findViewById(R.id.event_type);
                TextView eventChNo = (TextView) event.findViewById(R.id.event_ch);

                // Turns the NVR's offset in hours into milliseconds: 8 gives 8*60*60*1000 =
                // 28,800,000, and -5.5 gives -19,800,000.
                int timezone = (int) (RentavelApplication.getInstance().getNvr().getTimeZoneOffset() * 60 * 60 * 1000L);
                // A SimpleTimeZone built from a raw offset has no daylight-saving rules, so times
                // shift only by that fixed offset.
                SDF.setTimeZone(new SimpleTimeZone(timezone, ""));

                eventTime.setText(SDF.format(di.startTime));
                eventType.setText(di.getTypeString());

                // Camera indices are 1-based while getPBChName takes a 0-based channel: camera 1
                // reads the name at index 0.
                int channelIndex = di.cameraIndex - 1;
                eventChNo.setText(RentavelApplication.getInstance().getNvr().getPBChName(channelIndex));

                return event;
            }

            @Override
            public View createSectionView(int position, EntrySection entrySection, Context context, View convertView, ViewGroup parent) {
                // Section headers use the platform's single-line list item on a light grey
                // background.
                TextView to = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, null);
                to.setBackgroundColor(context.getResources().getColor(R.color.grey_light));
                to.setText(entrySection.getName());
                return to;
            }
        };
    }

    @Override
    public EntryClient<? extends RentavelNvrPlaybackInterval> getEntryClient(Context context, Uri contentUri) {
        return new EventEntryProvider(context, contentUri);
    }

    @Override
    public void onEntryClick(RentavelNvrPlaybackInterval event, View view) {
        Intent intent = new Intent(view.getContext(), PlaybackActivity.class);
        // The interval's statement is the only data handed to PlaybackActivity.
        intent.putExtra("playback", event.getStatement());

        view.getContext().startActivity(intent);
    }

    @Override
    protected void onLoadFinished(EntryList<RentavelNvrPlaybackInterval> entries) {
        // The base class handles the loaded entries first; the empty-list alert is shown on top of
        // that.
        super.onLoadFinished(entries);
        // An empty result gets a "no video" alert.
        if (entries.isEmpty()) {
            DialogUtil.alert(getActivity(), R.string.msg_no_video, R.string.action_ok);
        }

    }

    /**
     * An empty subclass of SimpleResourceProvider that serves as the base for the anonymous
     * provider above.
     */
    public class EventResourceProvider extends SimpleResourceProvider {}
}
