/*
 * Lists NVR event log records loaded by EventLogProvider from the content URI, in a sectioned list
 * view with fast scroll and no dividers. Each row shows the record's time and type. When the
 * record names a channel, the row also shows the channel number and name.
 */
package com.Generic.NVRMobileV2.app.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.data.RentavelEventLog;
import com.Generic.NVRMobileV2.data.EventLogProvider;
import com.rentavel.list.Entry;
import com.rentavel.list.EntryClient;
import com.rentavel.list.EntryListFragment;
import com.rentavel.list.ListResourceProvider;
import com.rentavel.list.SimpleResourceProvider;
import com.rentavel.list.widget.FloatingSectionListView;

public class EventLogFragment extends EntryListFragment<RentavelEventLog> {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public ListResourceProvider getResourceProvider() {
        return new EventResourceProvider() {
            @Override
            public AdapterView<ListAdapter> onCreateAdapterView(Context context) {
                final ListView lv = new FloatingSectionListView(context);
                lv.setFastScrollEnabled(true);
                lv.setDividerHeight(0);
                return lv;
            }

            @Override
            public View createEntryView(int position, Entry entry, Context context, View convertView, ViewGroup parent) {
                RentavelEventLog di = (RentavelEventLog) entry;

                // Each row is inflated fresh, so hiding the channel line below never carries over
                // to another row.
                View event = LayoutInflater.from(context).inflate(R.layout.list_event_item, null);

                TextView eventTime = (TextView) event.findViewById(R.id.event_time);
                TextView eventType = (TextView) event.findViewById(R.id.event_type);
                TextView eventChNo = (TextView) event.findViewById(R.id.event_ch);

                eventTime.setText(di.getEventTime());
                eventType.setText(di.getEventTypeString());

                // A channel of -1 or below means the record has no channel. Channel 3, for
                // example, shows as "CH 3: " followed by the channel name.
                if(di.getEventChannel() > -1)
                    eventChNo.setText("CH " + di.getEventChannel() +": "+di.getEventChannelName());
                else {
                    eventChNo.setText("");
                    eventChNo.setVisibility(View.GONE);
                }


                return event;
            }

        };
    }

    @Override
    public EntryClient<? extends RentavelEventLog> getEntryClient(Context context, Uri contentUri) {
        return new EventLogProvider(context, contentUri);
    }

    /**
     * Empty subclass of SimpleResourceProvider, used as the base for the anonymous provider above.
     */
    public class EventResourceProvider extends SimpleResourceProvider {}
}
