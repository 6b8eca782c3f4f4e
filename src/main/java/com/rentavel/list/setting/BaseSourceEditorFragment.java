/*
 * Hosts editing of one bookshelf source entry. onCreate reads a "source" URI argument, finds the
 * stored entry, resolves its target URI and builds the SourceEditor registered for that target's
 * scheme. onCreateView then shows either that editor's setting view with its attribute fields or,
 * if no editor was built, a list of every registered editor. Clicking an editor rebuilds the data
 * URI with that editor's schema and switches to its setting view in place. Subclasses supply the
 * concrete views through the abstract factory methods, and commit passes saving to the editor.
 */
package com.rentavel.list.setting;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

public abstract class BaseSourceEditorFragment extends Fragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "SourceEditorFragment";

    private SourceManager mSourceManager;
    private SourceEditor mEditor;
    private ViewGroup mContainerSettings;
    private ViewGroup mContainerAttrs;
    /**
     * The source URI being edited; its path names the bookshelf entry, and for a directory its
     * fragment holds the encoded target URI.
     */
    private Uri mData;
    /**
     * Scheme of the resolved target URI, used again by setupSettingView to fetch the editor entry
     * for the setting view.
     */
    private String mTargetSchema;

    /**
     * Stores the URI under the "data" key that onCreate reads back and passes to loadData.
     */
    public void setArguments(Uri data) {
        Bundle args = new Bundle();
        args.putParcelable("data", data);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSourceManager = SourceManager.getInstance(getActivity());
        // getArguments() has to be non-null here; a null "data" value leaves no editor, so the
        // editor list is shown.
        loadData(getArguments().getParcelable("data"));
    }

    private void loadData(Uri data) {
        if (data != null) {
            mData = data;
            Uri targetUri = null;
            SourceEntry entry = mSourceManager.getBookshelfEntry(data.getPath());
            if (entry.isDirectory()) {
                // A directory entry carries the encoded target URI in its fragment
                String encodedUri = Uri.decode(data.getFragment());
                if (encodedUri != null) {
                    targetUri = Uri.parse(encodedUri);
                }
            } else {
                targetUri = entry.getTargetUri();
            }
            if (targetUri != null) {
                SourceEditorEntry editorEntry = mSourceManager.getEditorEntry(targetUri.getScheme());
                if (editorEntry != null) {
                    mEditor = editorEntry.createSourceEditor();
                    // setData may replace the editor's entry URI with a fresh unused child path
                    // when mData names a folder.
                    mEditor.setData(getActivity(), mData, targetUri);
                    mTargetSchema = targetUri.getScheme();
                } else {
                    Log.e(TAG, "No supported URI: " + mData.toString());
                }
            }
        } else {
            // A null URI clears both, so onCreateView falls back to the editor list.
            mData = null;
            mEditor = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context comes from the container, so the view expects to be placed in a parent.
        final Context context = container.getContext();
        ViewGroup root = new FrameLayout(context);

        // The settings container goes in first, so a list added later draws above it in the
        // FrameLayout; it is hidden while the list shows.
        root.addView(mContainerSettings = new FrameLayout(context));

        if (mEditor != null) {
            setupSettingView(inflater);
        } else {
            mContainerSettings.setVisibility(View.GONE);
            AdapterView<ListAdapter> list = onCreateListView(context);
            list.setAdapter(new EditorAdapter());
            list.setOnItemClickListener(this);
            root.addView(list);
        }

        // Handed back as the fragment's view, so it leaves the container with the view.
        return root;
    }

    /**
     * Needs mEditor and mTargetSchema from loadData. The setting view is attached before the
     * editor adds its fields to the group the subclass names, and those fields are filled from the
     * editor's saved values.
     */
    private void setupSettingView(LayoutInflater inflater) {
        View settingView = onCreateSettingView(inflater, mContainerSettings, SourceManager.getInstance(getActivity()).getEditorEntry(mTargetSchema));
        mContainerAttrs = findAttributeContainer(settingView);

        mContainerSettings.addView(settingView);
        mEditor.addAttributeViews(inflater, mContainerAttrs);
    }

    @Override
    public void onDestroyView() {
        // destroyAttributeViews copies the field text into the editor's saved values first, so a
        // later commit still sees the edits.
        super.onDestroyView();
        if (mEditor != null) {
            mEditor.destroyAttributeViews();
        }
        mContainerSettings = null;
    }

    /**
     * Does nothing when no editor was chosen; the result of save is dropped.
     */
    public void commit(Context context) {
        if (mEditor != null) {
            mEditor.save(context);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions match because EditorAdapter lists editors by the same index; without loaded
        // data the new entry goes under the root path "/".
        SourceEditorEntry editorEntry = mSourceManager.getEditorEntry(position);
        String dataPath = mData != null ? mData.getPath() : "/";

        loadData(Uri.parse(SourceEntry.SCHEMA + "://" + dataPath
                + "#" + Uri.encode(editorEntry.clientSchema + ":///")));

        parent.setVisibility(View.GONE);
        mContainerSettings.setVisibility(View.VISIBLE);
        setupSettingView(LayoutInflater.from(parent.getContext()));
    }

    /**
     * Lists registered editors by index; getItem and getItemId return null and 0, so clicks are
     * resolved by position alone.
     */
    private class EditorAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mSourceManager.getEditorCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SourceEditorEntry entry = mSourceManager.getEditorEntry(position);
            return onCreateItemView(entry, convertView, parent);
        }
    }

    public abstract View onCreateItemView(SourceEditorEntry entry, View convertView, ViewGroup parent);


    public abstract View onCreateSettingView(LayoutInflater inflater, ViewGroup parent, SourceEditorEntry entry);
    public abstract AdapterView<ListAdapter> onCreateListView(Context context);


    /**
     * Must return the group inside the setting view where the editor's attribute fields are added.
     */
    public abstract ViewGroup findAttributeContainer(View settingView);

    /**
     * Null when no editor was resolved.
     */
    public SourceEditor getEditor() {
        return mEditor;
    }
}
