/*
 * An item identified by its URI string, with an integer type and a package-visible section index
 * that starts at -1. The title defaults to the URI, and the MIME type is looked up from the URI's
 * file extension. The two comparators order entries by locale-aware title and by ascending type.
 */
package com.rentavel.list;

import android.webkit.MimeTypeMap;

import java.text.Collator;
import java.util.Comparator;

public class Entry {
  /**
   * Collator.getInstance uses the default locale, so COMP_NAME ordering follows it.
   */
  private static final Collator sCollator = Collator.getInstance();

  public static final Comparator<Entry> COMP_NAME = new Comparator<Entry>() {

    @Override
    public int compare(Entry lhs, Entry rhs) {
      return sCollator.compare(lhs.getTitle(), rhs.getTitle());
    }
  };

  public static final Comparator<Entry> COMP_TYPE = new Comparator<Entry>() {

    @Override
    public int compare(Entry lhs, Entry rhs) {
      return Integer.compare(lhs.getType(), rhs.getType());
    }
  };

  protected final String uri;
  protected int type;

  int section = -1;

  public Entry(String uri) {
    this.uri = uri;
  }

  public String getTitle() {
    return uri;
  }

  public final String getUri() {
    return uri;
  }

  public final int getType() {
    return type;
  }

  public final void setType(int type) {
    this.type = type;
  }

  public String getMimeType() {
    // Yields null when the extension is missing or unknown, and that null then reaches the intent
    // built in BaseEntryListFragment.onEntryClick.
    String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
  }

  public boolean isDirectory() {
    return false;
  }

  public boolean isEnabled() {
    return true;
  }
}
