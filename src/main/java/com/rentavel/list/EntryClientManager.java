/*
 * Maps URI schemes to EntryClient classes and builds a client for a given URI by reflection. A
 * lazily created shared instance registers the built-in pairs in its constructor. getClient looks
 * up the URI's scheme and asks the matching ClientConfiguration to build a client or return its
 * stored one.
 */
package com.rentavel.list;

import android.content.Context;
import android.net.Uri;

import com.rentavel.list.base64.Base64Client;
import com.rentavel.list.dropbox.DropboxEntryClient;
import com.rentavel.list.file.FileClient;
import com.rentavel.list.ftp.FtpEntryClient;
import com.rentavel.list.http.HttpClient;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class EntryClientManager {
  private static final Class<?>[] CLIENTS;
  private static final String[] SCHEMAS;
  static {
    // Paired with SCHEMAS by index, so both arrays must keep the same length and order.
    CLIENTS = new Class[] {
        FileClient.class,
        FtpEntryClient.class,
        DropboxEntryClient.class,
        HttpClient.class,
        Base64Client.class
    };

    SCHEMAS = new String[] {
        "file",
        "ftp",
        "dropbox",
        "http",
        "data"
    };
  }

  private static EntryClientManager sInstance;

  private final Map<String, ClientConfiguration> mClientMap;
  private final Context mContext;

  public static EntryClientManager getInstance(Context context) {
    // The first caller's context is used; only its application context is kept.
    if (sInstance == null) {
      sInstance = new EntryClientManager(context);
    }
    return sInstance;
  }

  private EntryClientManager(Context context) {
    mContext = context.getApplicationContext();
    mClientMap = new HashMap<String, ClientConfiguration>();
    for (int i = 0; i < SCHEMAS.length; ++i) { 
      registerClient(CLIENTS[i], SCHEMAS[i], false);
    }
  }

  public EntryClient<? extends Entry> getClient(Uri uri) {
    String scheme = uri.getScheme();
    ClientConfiguration client = mClientMap.get(scheme);
    // A scheme with no registration, including a null scheme, yields null.
    return client != null ? client.createClient(mContext, uri) : null;
  }

  /**
   * Registering a scheme again replaces the earlier class, and schemes are matched exactly as map
   * keys.
   */
  public void registerClient(Class<?> clientClass, String scheme, boolean singleton) {
    ClientConfiguration client = new ClientConfiguration(scheme, clientClass, singleton);
    mClientMap.put(scheme, client);
  }

  private static class ClientConfiguration {
    private final Class<?> clientClass;
    private final boolean singleton;
    private EntryClient<? extends Entry> instance;

    public ClientConfiguration(String scheme, Class<?> clientClass, boolean singleton) {
      this.clientClass = clientClass;
      this.singleton = singleton;
    }

    /**
     * Needs a public (Context, Uri) constructor. On any of the caught reflection failures the
     * trace is printed and null is returned, and a failed singleton leaves instance null, so the
     * next call tries again.
     */
    public EntryClient<? extends Entry> createClient(Context context, Uri uri) {
      if (singleton && instance != null) {
        return instance;
      }
      EntryClient<? extends Entry> client = null;
      try {
        client = (EntryClient<? extends Entry>) clientClass.getConstructor(
            Context.class, Uri.class).newInstance(context, uri);
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (InstantiationException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }
      if (singleton) {
        instance = client;
      }
      return client;
    }
  }
}
