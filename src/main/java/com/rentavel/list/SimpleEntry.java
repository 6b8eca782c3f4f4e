package com.rentavel.list;

import android.net.Uri;

public class SimpleEntry extends Entry {

    private String mTitle;
    
    public SimpleEntry(String uriString) {
        this(Uri.parse(uriString));
    }
    
    public SimpleEntry(Uri uri) {
        super(uri.toString());
        // The title is the last path segment, so a uri with no path gives a null title.
        mTitle = uri.getLastPathSegment();
    }
    
    @Override
    public String getTitle() {
        return mTitle;
    }
}
