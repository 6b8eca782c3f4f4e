package com.rentavel.list;

import android.net.Uri;

import androidx.collection.LruCache;

/**
 * This class cache the list, or the single entry, created for listing {@link Entry} objects.
 * The least recently used entries are evicted when the cache is full.
 * <p>
 * <b>NOTE:</b> To avoid concurrent results, never modified the cached list, or parameter passed in.
 */
public class EntryCache extends LruCache<Uri, EntryList<? extends Entry>> {
  private static final String TAG = EntryCache.class.getSimpleName();
  private static final boolean VERBOSE = Constants.DEBUG && false;

  /**
   * With LruCache's default size of 1 per item, this caps the number of cached lists, not bytes.
   */
  private static final int MAX_SIZE = 2 * 1024 * 1024;

  private static final EntryCache INSTANCE = new EntryCache();

  private EntryCache() {
    super(MAX_SIZE);
  }

  public static EntryList<? extends Entry> fetch(Uri uri) {
    return INSTANCE.get(uri);
  }

  /**
   * Copies the cached list into the caller's list, so the cached list itself is not handed out.
   */
  public static <E extends Entry> boolean fetch(Uri uri, EntryList<E> list) {
    EntryList<? extends Entry> retrieved = INSTANCE.get(uri);
    if (retrieved == null) {
      return false;
    }
    ((EntryList<E>) retrieved).copyTo(list);
    return true;
  }

  /**
   * Stores a copy, so later changes to the caller's list leave the cache as it was.
   */
  public static <E extends Entry> void cache(Uri uri, EntryList<E> list) {
    EntryList<E> cachedList = new EntryList<E>();
    list.copyTo(cachedList);
    INSTANCE.put(uri, cachedList);
  }

  /**
   * Any list already cached for this URI is cleared in place, so it ends up holding only this
   * entry.
   */
  public static <E extends Entry> void cache(Uri uri, E entry) {
    EntryList<E> list = (EntryList<E>) fetch(uri);
    if (list == null) {
      list = new EntryList<E>();
    }
    list.clear();
    list.add(entry);
    INSTANCE.put(uri, list);
  }

  public static void flush(Uri uri) {
    INSTANCE.remove(uri);
  }

  public static void flushAll() {
    INSTANCE.evictAll();
  }
}
