/*
 * Base class for sources that fill an EntryList from a URI. Callers use the three-argument
 * listEntries, which first tries the shared EntryCache and calls the subclass's listEntries only
 * on a miss. Subclasses can store results with cacheResult, while file retrieval and streaming
 * default to ILLEGAL_OPERATION and null.
 */
package com.rentavel.list;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A abstract class which the subclass will implement listing of entries from a file source.
 * @param <E> the type of entry
 */
public abstract class EntryClient<E extends Entry> {
  private final Context mContext;

  public EntryClient(Context context, Uri uri) {
    // Keeps the application context so that a client never holds an activity.
    mContext = context.getApplicationContext();
  }

  public Context getContext() {
    return mContext;
  }

  public final void listEntries(EntryList<? super E> result, Uri uri, boolean useCache) {
    // With useCache false the subclass always lists afresh; with true, a cached list is copied
    // into result instead.
    if (!useCache || !EntryCache.fetch(uri, result)) {
      listEntries(result, uri);
    }
  }

  protected boolean checkEmptyUri(EntryList<? super E> result, Uri uri) {
    // true for a null URI and for Uri.EMPTY.
    if (uri == null || Uri.EMPTY.equals(uri)) {
      return true;
    }
    return false;
  }

  protected static boolean fetchResult(Uri uri, EntryList<? extends Entry> result) {
    return EntryCache.fetch(uri, result);
  }

  protected static void cacheResult(Uri uri, EntryList<? extends Entry> result) {
    EntryCache.cache(uri, result);
  }

  @Deprecated
  protected static EntryList<? extends Entry> getCachedList(Uri uri) {
    return EntryCache.fetch(uri);
  }

  public abstract void listEntries(EntryList<? super E> result, Uri uri);
  public int retrieveFile(File result, Uri uri) {
    return ErrorCode.ILLEGAL_OPERATION;
  }
  public InputStream open(Uri uri) throws IOException {
    return null;
  }
}
