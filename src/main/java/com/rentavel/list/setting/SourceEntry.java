/*
 * Represents one bookshelf node under the sources folder: a folder for a directory, a JSON file
 * with "title" and "target" keys for a source, or the shared ADD action entry. load builds an
 * entry from a file and save writes one back, and isDirectory, true when there is no target and no
 * action, picks folder or file on both sides.
 */
package com.rentavel.list.setting;

import android.net.Uri;

import com.rentavel.list.Entry;
import com.rentavel.list.utils.UriUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SourceEntry extends Entry {
    public static final String SCHEMA = "source";
    public static final int ACTION_NOT_ACTION = 0;
    public static final int ACTION_ADD = 1;
    /**
     * Shared action entry with no title or target; isDirectory is false for it because it is an
     * action.
     */
    public static SourceEntry ADD = new SourceEntry(ACTION_ADD);

    private String mTitle = null;
    private final Uri mTargetUri;
    private final int mAction;

    /**
     * Returns null when a non-folder file is missing, unreadable or not valid JSON, or lacks
     * "title" or "target". A folder's title is its file name. basePath has to be the parent path,
     * since the entry path joins it with the file name.
     */
    static SourceEntry load(File entryFile, String basePath) {
        String entryPath = UriUtils.join(basePath, entryFile.getName());
        SourceEntry entry = null;
        if (entryFile.isDirectory()) {
            entry = new SourceEntry(entryPath, entryFile.getName());
        } else {
            if (entryFile.exists()) {
                try {
                    String jsonStr = FileUtils.readFileToString(entryFile);
                    JSONObject json = new JSONObject(jsonStr);
                    String title = json.getString("title");
                    String targetUri = json.getString("target");
                    entry = new SourceEntry(entryPath, title, targetUri);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return entry;
    }

    private SourceEntry(int action) {
        super(SCHEMA + "://add");
        mTargetUri = null;
        mAction = action;
    }

    public SourceEntry(String pathname, String title) {
        super(SCHEMA + "://" + pathname);
        mTitle = title;
        mTargetUri = null;
        mAction = ACTION_NOT_ACTION;
    }

    public SourceEntry(String pathname, String title, String targetUri) {
        super(SCHEMA + "://" + pathname);
        mTitle = title;
        mTargetUri = Uri.parse(targetUri);
        mAction = ACTION_NOT_ACTION;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isDirectory() {
        // Action entries have no target too, so the action check keeps ADD from counting as a
        // folder.
        return mTargetUri == null && !isActionEntry();
    }

    public boolean isActionEntry() {
        return mAction != ACTION_NOT_ACTION;
    }

    public int getAction() {
        return mAction;
    }

    public Uri getTargetUri() {
        return mTargetUri;
    }

    /**
     * A source entry writes its JSON and returns true on success; a folder entry only creates the
     * folder and returns false even when that works.
     */
    public boolean save(File entryFile) {
        if (!isDirectory()) {
            JSONObject json = new JSONObject();
            try {
                json.put("title", mTitle);
                json.put("target", mTargetUri.toString());
                FileUtils.writeStringToFile(entryFile, json.toString());
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            entryFile.mkdirs();
        }

        return false;
    }
}
