/*
 * Holds the values of one bookshelf entry as string pairs and moves them between EditText fields
 * and storage. setData runs first: it fixes the entry URI, seeds "title" and lets the subclass
 * read values from the target URI. addAttributeViews asks the subclass for its fields and fills
 * them from the saved values, and destroyAttributeViews copies their text back. save builds a
 * target URI from the values through the subclass and writes the entry via SourceManager.
 */
package com.rentavel.list.setting;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.rentavel.list.utils.UriUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class SourceEditor {
    /**
     * Live fields by key; empty while no attribute views exist.
     */
    private final Map<String, EditText> mAttrs = new HashMap<>();
    /**
     * Last known value per key, used to fill new fields and to build the target URI.
     */
    private final Map<String, String> mSavedValue = new HashMap<>();

    private Uri mSourceEntryUri;
    /**
     * Set by addAttributeViews; addAttributeView works only after that.
     */
    private ViewGroup mContainer;

    final void addAttributeViews(LayoutInflater inflater, ViewGroup container) {
        Context context = container.getContext();
        mContainer = container;

        onCreateAttributeViews(context);

        // Keys without a saved value get null text.
        for (Map.Entry<String, EditText> entry : mAttrs.entrySet()) {
            entry.getValue().setText(mSavedValue.get(entry.getKey()));
        }
    }

    protected abstract void onCreateAttributeViews(Context context);

    /**
     * A key added twice keeps only the later field, while both views stay in the container.
     */
    protected final void addAttributeView(String key, View view, EditText edit) {
        mContainer.addView(view);
        mAttrs.put(key, edit);
    }

    /**
     * Returns false when the subclass gives no target URI or setData never ran; otherwise the
     * result of writing the entry file.
     */
    public boolean save(Context context) {
        // Once the fields are destroyed, mSavedValue already holds their last text.
        if (!mAttrs.isEmpty()) {
            readValueFromViews();
        }

        boolean saved = false;
        String target = onCreateTargetUri(mSavedValue);
        if (target != null && mSourceEntryUri != null) {
            // The "title" value, from its field or from setData, becomes the stored title.
            String title = mSavedValue.get("title");
            // For a new entry this is the fresh child path chosen in setData.
            String path = mSourceEntryUri.getPath();
            SourceManager manager = SourceManager.getInstance(context);
            saved = manager.addBookshelfEntry(path, title, target);
        }

        return saved;
    }

    void destroyAttributeViews() {
        readValueFromViews();
        mAttrs.clear();
    }

    private void readValueFromViews() {
        // Clearing first drops every key with no field, including "title" and keys from
        // onLoadData, unless a field uses that key.
        mSavedValue.clear();
        for (Map.Entry<String, EditText> entry : mAttrs.entrySet()) {
            mSavedValue.put(entry.getKey(), entry.getValue().getText().toString());
        }
    }

    public final void setData(Context context, Uri sourceEntryUri, Uri data) {
        mSourceEntryUri = sourceEntryUri;
        String entryPath = mSourceEntryUri.getPath();
        SourceManager manager = SourceManager.getInstance(context);
        SourceEntry entry = manager.getBookshelfEntry(entryPath);

        if (entry == null || entry.isDirectory()) {
            // New entry: pick a title that is not used yet ("Title", "Title 2", "Title 3", ...)
            String titleDefault = getTitle(context);
            String path = null;
            String title = titleDefault;
            int number = 2;

            // The first pass uses the bare default since number starts at 2; the loop stops at the
            // first path with no stored file or folder.
            do {
                title = titleDefault + (number > 2 ? " " + (number - 1) : "");
                path = UriUtils.join(entryPath, title);
                number++;
            } while (manager.getBookshelfEntry(path) != null);

            mSavedValue.put("title", title);
            // The entry URI now names the new child path that save writes to.
            mSourceEntryUri = SourceManager.createUri(path);
        } else {
            mSavedValue.put("title", entry.getTitle());
        }

        // Subclasses fill values from the target URI. "title" is already present.
        onLoadData(data, mSavedValue);
    }

    protected abstract void onLoadData(Uri data, Map<String, String> values);
    protected abstract String getTitle(Context context);
    /**
     * Returning null means the values are not enough; save then writes nothing.
     */
    protected abstract String onCreateTargetUri(Map<String, String> values);
}
