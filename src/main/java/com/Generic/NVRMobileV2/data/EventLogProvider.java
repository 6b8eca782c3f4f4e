/*
 * Builds the event-log list for the list library. It takes the application's current NVR, or the
 * first pooled NVR when none is set, and splits that NVR's pipe-delimited log into
 * RentavelEventLog entries. It then sorts them by the ordering that the request URI names.
 */
package com.Generic.NVRMobileV2.data;

import android.content.Context;
import android.net.Uri;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.rentavel.list.EntryClient;
import com.rentavel.list.EntryList;

public class EventLogProvider extends EntryClient<RentavelEventLog>
{


    public EventLogProvider(Context context, Uri BaseUri) {
        super(context, BaseUri);
    }


    @Override
    public void listEntries(EntryList<? super RentavelEventLog> dataList, Uri uri) {
        // 遠端主機資訊
        RentavelNvr nvr = RentavelApplication.getInstance().getNvr();


        // With no current NVR and an empty pool, nvr stays null, so the list gets no entries but
        // still goes through sorting.
        if(nvr == null) {
            if (RentavelApplication.getInstance().getNvrPool().getNvrListSize() > 0)
                nvr = RentavelApplication.getInstance().getNvrPool().getNvr(0);
        }

        if(nvr != null) {
            String log = nvr.getEventLog();
            if (log != null) {
                String[] tokens = log.split("\\|");

                // The first two pipe-separated tokens are skipped, so a log of "a|b|c|d" yields
                // two entries, built from "c" and "d".
                for (int i = 2; i < tokens.length; i++) {
                    dataList.add(new RentavelEventLog(tokens[i], nvr));
                }
            }
        }

        // 排序
        try {
            // A URI matching none of the four constants leaves entries in log order; a sort
            // exception is only printed, and the list keeps whatever order it had.
            if (RentavelEventLog.URI_NEWEST.equals(uri)) {
                dataList.sort(RentavelEventLog.COMP_EVENT_TIME);
            } else if (RentavelEventLog.URI_CHANNEL.equals(uri)) {
                dataList.sort(RentavelEventLog.COMP_EVENT_CHANNEL);
            } else if (RentavelEventLog.URI_TYPE.equals(uri)) {
                dataList.sort(RentavelEventLog.COMP_EVENT_TYPE);
            } else if (RentavelEventLog.URI_CHANNEL_NAME.equals(uri)) {
                dataList.sort(RentavelEventLog.COMP_EVENT_CHANNEL_NAME);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }


    }
}
