/*
 * Supplies plain platform views for the list. Entries and section headers become single-line text
 * rows, the back entry is a revert icon, loading shows a large spinner, an empty list shows an
 * alert icon, and a ListView holds the rows.
 */
package com.rentavel.list;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * A basic implementation of <code>ListResourceProvider</code>, which supply essential resources for a list to work properly.
 * <p>The text of each entry is displayed with no decoration, which should be customized by subclasses.</p>
 */
public class SimpleResourceProvider implements ListResourceProvider {

    @Override
    public View createEntryView(int index, Entry entry, Context context, View convertView, ViewGroup parent) {
        // convertView is ignored, so every row is inflated fresh. With a null root, the layout's
        // own parameters are not applied until the list attaches the row.
        TextView textView = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, null);

        textView.setText(entry.getTitle());
        return textView;
    }

    @Override
    public AdapterView<ListAdapter> onCreateAdapterView(Context context) {
        return new ListView(context);
    }

    @Override
    public View createBackEntryView(Context context) {
        ImageView backView = new ImageView(context);
        backView.setImageResource(android.R.drawable.ic_menu_revert);
        
        // Converts 12 dp to pixels for the screen density and truncates the result, for example 24
        // px at density 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        backView.setPadding(padding, padding, padding, padding);
        
        return backView;
    }

    @Override
    public View onCreateLoadingView(Context context, Fragment fragment) {
        return new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
    }

    @Override
    public View onCreateEmptyView(Context context, int errorCode, View convertView, Fragment fragment) {
        // errorCode and convertView are ignored, so the same alert icon shows for every code,
        // including SUCCESS on an empty list.
        ImageView alertView = new ImageView(context);
        alertView.setImageResource(android.R.drawable.ic_dialog_alert);
        return alertView;
    }

    @Override
    public View createSectionView(int index, EntrySection section, Context context, View convertView, ViewGroup parent) {
        // Headers look the same as entry rows. EntryListAdapter still reports them as disabled,
        // because getItem returns null for them.
        TextView textView = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, null);

        textView.setText(section.getName());
        return textView;
    }

}
