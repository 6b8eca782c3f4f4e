/*
 * Process-wide singleton that stores bookshelf entries as files and folders under a "sources"
 * folder in the app's files directory and keeps the registered editors. Entry paths are relative
 * paths inside that folder, read and written through SourceEntry. Editors are added with
 * registerEditor and found by client schema or list position.
 */
package com.rentavel.list.setting;

import android.content.Context;
import android.net.Uri;

import com.rentavel.list.EntryList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SourceManager {
    /**
     * Created on the first getInstance call; later calls ignore their context.
     */
    private static SourceManager sInstance = null;
    private static final String DIR_NAME = "sources";
    private final File mDir;
    private final EntryList<SourceEditorEntry> mEditorList;

    public static SourceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SourceManager(context);
        }

        return sInstance;
    }

    public static final Uri createUri(String pathname) {
        return Uri.parse(SourceEntry.SCHEMA + "://" + pathname);
    }

    private SourceManager(Context context) {
        File filesDir = context.getFilesDir();
        mDir = new File(filesDir, DIR_NAME);
        if (!mDir.exists()) {
            mDir.mkdirs();
        }

        mEditorList = new EntryList<SourceEditorEntry>();
    }

    public boolean addBookshelfEntry(String pathname, String title, String targetUri) {
        return addBookshelfEntry(pathname , new SourceEntry(pathname, title, targetUri));
    }

    /**
     * The file is the pathname resolved inside the sources folder.
     */
    public boolean addBookshelfEntry(String pathname, SourceEntry entry) {
        return entry.save(new File(mDir, pathname));
    }

    /**
     * Returns an empty list when the folder is missing or unreadable; items are null where load
     * failed.
     */
    public List<SourceEntry> listBookshelfEntries(String basePath) {
        File[] children = new File(mDir, basePath).listFiles();
        List<SourceEntry> entries = new ArrayList<>();

        if (children != null) {
            for (File file : children) {
                entries.add(SourceEntry.load(file, basePath));
            }
        }

        return entries;
    }

    /**
     * Returns null when nothing exists at the path. Example: "/shelf/Books" gives parent "/shelf/"
     * and name "Books"; a path without '/' gives parent "".
     */
    public SourceEntry getBookshelfEntry(String entryPath) {
        // load joins the file name to the base path, so the base path is the entry's parent.
        return SourceEntry.load(new File(mDir, entryPath),
                entryPath.substring(0, entryPath.lastIndexOf('/') + 1));
    }

    /**
     * Each call appends, so a schema registered twice resolves by schema to its first
     * registration.
     */
    public void registerEditor(String clientSchema,
                               Class<? extends SourceEditor> editor,
                               int titleResId, int iconResId) {
        SourceEditorEntry entry = new SourceEditorEntry(clientSchema, editor);
        entry.titleResId = titleResId;
        entry.iconResId = iconResId;

        mEditorList.add(entry);
    }

    /**
     * Returns null when no registered editor matches.
     */
    SourceEditorEntry getEditorEntry(String clientSchema) {
        for (SourceEditorEntry editor : mEditorList) {
            if (editor.clientSchema.equals(clientSchema))
                return editor;
        }

        return null;
    }

    /**
     * position has to be below getEditorCount().
     */
    SourceEditorEntry getEditorEntry(int position) {
        return mEditorList.get(position);
    }

    int getEditorCount() {
        return mEditorList.size();
    }

}
