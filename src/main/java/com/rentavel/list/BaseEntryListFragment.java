/*
 * A retained fragment that lists the entries a loader produces for a URI and lets the user browse
 * through them. Its arguments bundle carries a URI, a bit set of flags and a loading delay.
 * onCreate decodes the flags, onCreateView stacks the provider's adapter view and loading view in
 * a FrameLayout, and onActivityCreated attaches the adapter and starts loader 0. Each navigation
 * call (setUri, setPath, goParent, refresh and item clicks) restarts that same loader with a new
 * bundle, and onCreateLoader resolves the URI again before the subclass builds the loader.
 * onLoadFinished then passes the data to the adapter, notifies listeners and switches between the
 * list, empty and loading views.
 */
package com.rentavel.list;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.File;

/**
 * This class provide a configurable list view
 * @param <T> the type of {@link Entry}
 */
public abstract class BaseEntryListFragment<T extends Entry>
    extends Fragment
    implements LoaderManager.LoaderCallbacks<EntryList<T>> {
  /**
   * Bundle keys read by onCreate and onCreateLoader; the delay key is only written through
   * setArguments(String, int, long).
   */
  public static final String BUNDLE_FLAG = "flag";
  public static final String BUNDLE_URI = "uri";
  private static final String BUNDLE_DELAY = "delay";

  /**
   * Bits combined with |; for example FLAG_AS_TOP_LEVEL | FLAG_SHOW_BACK_ENTRY is 5, and onCreate
   * tests each bit on its own.
   */
  public static final int FLAG_AS_TOP_LEVEL = 1;
  public static final int FLAG_NO_ANIMATION = 2;
  public static final int FLAG_SHOW_BACK_ENTRY = 4;
  public static final int FLAG_SHOW_CONTENT_WHILE_LOADING = 8;
  public static final int FLAG_SHOW_FAST_SCROLL_OVERLAY = 16;
  public static final int DEFAULT_FLAG = FLAG_AS_TOP_LEVEL;

  /**
   * Used when the arguments carry no URI; onCreateLoader turns it into a file: URI with
   * File.toURI.
   */
  protected static final File EXT_STORAGE_FILE;
  static {
    EXT_STORAGE_FILE = Environment.getExternalStorageDirectory();
  }
  /**
   * Serves both as the root path for goParent and as the trailing separator that
   * removeLastPathSeperator strips.
   */
  protected static final String ROOT_PATH = "/";

  private Bundle mArgument;
  private Uri mUri;
  /**
   * The URI above which goParent will not go. It is set once, on the first load of a top-level
   * fragment, and is also handed to the adapter with each result.
   */
  private Uri mTopUri;

  private EntryListAdapter mAdapter;
  /**
   * Latest loader result; it is null before the first load and after onLoaderReset.
   */
  private EntryList<T> mData;

  private FrameLayout mFrameLayout;
  private AdapterView<ListAdapter> mListView;
  private EntryListFragmentListener mListener;
  private OnEntryClickListener mOnEntryClickListener;
  private OnLoadFinishedListener mOnLoadFinishedListener;
  private ListResourceProvider mResourceProvider;

  private View mEmptyView;
  private View mLoadingView;

  private boolean mUsePathAsTitle = false;
  /**
   * These defaults are overwritten in onCreate from the flag bits, so only the flags decide them.
   */
  private boolean mHasBackEntry = true;
  private boolean mAsTopLevel = true;
  private boolean mNoAnimation = false;
  private boolean mShowContentWhileLoading;
  private boolean mUseSectionIndexer = false;

  private Animation mAnimFadeOut;
  private Animation mAnimFadeIn;

  /**
   * Called in onCreate after the bundle flag is read and before it is decoded, so a subclass can
   * force or clear bits, e.g. return flags | FLAG_NO_ANIMATION.
   */
  protected int onSetupFlags(int flags) {
    return flags;
  }

  @Deprecated
  public void setArguments(String uri, boolean asTopLevel) {
    Bundle b = new Bundle();
    b.putString(BUNDLE_URI, uri);
    // true maps to flag 1 and false to 0; no delay is stored, so onCreateLoader reads it as 0.
    b.putInt(BUNDLE_FLAG, asTopLevel ? FLAG_AS_TOP_LEVEL : 0);
    setArguments(b);
  }

  public void setArguments(Uri uri, int flag) {
    setArguments(uri.toString(), flag);
  }

  public void setArguments(Uri uri) {
    setArguments(uri.toString());
  }

  public void setArguments(String uri, int flag) {
    setArguments(uri, flag, 0);
  }

  /**
   * The flag bits take effect only if this runs before onCreate; the delay is read on each loader
   * creation and passed to setLoadingDelay.
   */
  public void setArguments(String uri, int flag, long delay) {
    Bundle b = new Bundle();
    b.putString(BUNDLE_URI, uri);
    b.putInt(BUNDLE_FLAG, flag);
    b.putLong(BUNDLE_DELAY, delay);
    setArguments(b);
  }

  public void setArguments(String uri) {
    // DEFAULT_FLAG sets only the top-level bit, so no back entry is shown.
    setArguments(uri, DEFAULT_FLAG);
  }

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    // Keeps this instance, and fields such as mTopUri and mData, when the activity is recreated
    // for a configuration change.
    setRetainInstance(true);
    // The provider must be ready before onCreateView, which builds every view from it.
    mResourceProvider = getResourceProvider();

    FragmentActivity activity = getActivity();
    mAnimFadeIn = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
    mAnimFadeOut = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);

    mArgument = getArguments();
    // A missing bundle and a bundle without the key both fall back to DEFAULT_FLAG.
    int flag = mArgument != null ? mArgument.getInt(BUNDLE_FLAG, DEFAULT_FLAG) : DEFAULT_FLAG;
    flag = onSetupFlags(flag);
    // For example, flag 12 enables the back entry and content-while-loading but clears top level,
    // so mTopUri is never recorded.
    mHasBackEntry = (flag & FLAG_SHOW_BACK_ENTRY) != 0;
    mAsTopLevel = (flag & FLAG_AS_TOP_LEVEL) != 0;
    mNoAnimation = (flag & FLAG_NO_ANIMATION) != 0;
    mShowContentWhileLoading = (flag & FLAG_SHOW_CONTENT_WHILE_LOADING) != 0;
    mUseSectionIndexer = (flag & FLAG_SHOW_FAST_SCROLL_OVERLAY) != 0;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final Context context = inflater.getContext();
    mFrameLayout = new FrameLayout(context);
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    mListView = mResourceProvider.onCreateAdapterView(context);
    mListView.setOnItemClickListener(mOnItemClickListener);
    // Starting INVISIBLE makes animateInIfInvisible fade the list in once data arrives.
    mListView.setVisibility(View.INVISIBLE);
    mFrameLayout.addView(mListView, params);

    mLoadingView = mResourceProvider.onCreateLoadingView(context, this);
    // The provider may supply its own layout params; only when it gives none is the loading view
    // centered at its natural size.
    if (mLoadingView.getLayoutParams() == null) {
      params =
          new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
      mLoadingView.setLayoutParams(params);
    }
    mFrameLayout.addView(mLoadingView);
    return mFrameLayout;
  }

  @Override
  public void onActivityCreated(Bundle savedState) {
    super.onActivityCreated(savedState);

    // FLAG_SHOW_FAST_SCROLL_OVERLAY selects the section-indexing adapter.
    mAdapter = mUseSectionIndexer ?
        new SiEntryListAdapter(getActivity(), mResourceProvider) :
        new EntryListAdapter(getActivity(), mResourceProvider);
    mAdapter.setBackEntryEnabled(mHasBackEntry);
    mListView.setAdapter(mAdapter);
    // Subclass hook, called after the adapter is attached to the list view.
    onCreateListAdapter(mAdapter);
    // Shows the loading state before the loader reports anything.
    setListShown(false);
  
    // Prepare the loader.  Either re-connect with an existing one,
    // or start a new one.
    Loader<?> loader = getLoaderManager().getLoader(0);
    // A reset loader holds no data, so it is restarted with the original arguments; otherwise
    // initLoader either reconnects to the existing loader's result or builds one through
    // onCreateLoader.
    if (loader != null && loader.isReset()) {
      getLoaderManager().restartLoader(0, mArgument, this);
    } else {
      getLoaderManager().initLoader(0, mArgument, this);
    }
  }

  protected void onCreateListAdapter(EntryListAdapter adapter) {}

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The views are dropped so that the retained fragment holds none of the destroyed layout,
    // while the adapter and data stay for the next onCreateView.
    mFrameLayout = null;
    mListView.setOnItemClickListener(null);
    mListView = null;
    mEmptyView = mLoadingView = null;
  }

  public AdapterView<ListAdapter> getListView() {
    return mListView;
  }

  /**
   * true shows the list when the adapter has rows and the empty view otherwise, then hides the
   * loading view; false shows the loading view and hides the empty view. Each animation runs only
   * when a view's visibility actually changes.
   */
  public void setListShown(boolean shown) {
    if (shown) {
      if (!isEmpty()) {
        animateInIfInvisible(mListView, mAnimFadeIn);
        animateOutIfVisible(mEmptyView, mAnimFadeOut);
      } else {
        animateInIfInvisible(mEmptyView, mAnimFadeIn);
        animateOutIfVisible(mListView, mAnimFadeOut);
      }
      animateOutIfVisible(mLoadingView, mAnimFadeOut);
    } else {
      animateInIfInvisible(mLoadingView, mAnimFadeIn);
      // With FLAG_SHOW_CONTENT_WHILE_LOADING and, say, 10 rows already shown, the old list stays
      // visible under the loading view during a reload.
      if (!mShowContentWhileLoading || isEmpty()) {
        animateOutIfVisible(mListView, mAnimFadeOut);
      }
      animateOutIfVisible(mEmptyView, mAnimFadeOut);
    }
  }

  /**
   * Makes the same choices as setListShown but sets visibility directly. The empty view is
   * null-checked because it exists only after an empty load, while the list and loading views must
   * exist, so this works only between onCreateView and onDestroyView.
   */
  public void setListShownNoAnimation(boolean shown) {
    if (shown) {
      if (!isEmpty()) {
        mListView.setVisibility(View.VISIBLE);
        if (mEmptyView != null) {
          mEmptyView.setVisibility(View.GONE);
        }
      } else {
        if (mEmptyView != null) {
          mEmptyView.setVisibility(View.VISIBLE);
        }
        mListView.setVisibility(View.INVISIBLE);
      }
      mLoadingView.setVisibility(View.GONE);
    } else {
      mLoadingView.setVisibility(View.VISIBLE);
      if (!mShowContentWhileLoading || isEmpty()) {
        mListView.setVisibility(View.INVISIBLE);
      }
      if (mEmptyView != null) {
        mEmptyView.setVisibility(View.GONE);
      }
    }
  }

  public void setEmptyText(CharSequence text) {
    // Does nothing unless the provider's empty view is a TextView and an empty load has already
    // created it.
    if (mEmptyView instanceof TextView) {
      ((TextView) mEmptyView).setText(text);
    }
  }

  private boolean isEmpty() {
    // A fragment whose adapter is not yet built counts as empty.
    return mAdapter == null || mAdapter.isEmpty();
  }

  /**
   * Returns the filter applied to the loaded entries, or {@code null} for none.
   */
  protected EntryFilter<? super T> getEntryFilter() {
    return null;
  }

  @Override
  public final Loader<EntryList<T>> onCreateLoader(int id, Bundle args) {
    // Each new load shows the loading state first.
    setListShown(false);
    String uriStr = null;
    long delay = 0;
    if (args != null) {
      uriStr = args.getString(BUNDLE_URI);
      delay = args.getLong(BUNDLE_DELAY, 0);
    }
    // A bundle without a URI loads the external storage directory.
    mUri = Uri.parse(uriStr == null ? EXT_STORAGE_FILE.toURI().toString() : uriStr);
    // The redirect runs before mTopUri is recorded, so the top URI is the redirected value.
    mUri = onRedirectUri(mUri);

    // Only a top-level fragment records its first URI; later loads keep it.
    if (mAsTopLevel && mTopUri == null) {
      mTopUri = mUri;
    }

    EntryListLoader<T> loader = onCreateListLoader(mUri);
    // 0 when the bundle has no delay, as with the bundles built by refresh and setPath.
    loader.setLoadingDelay(delay);
    // The filter is read only when a loader is created, so a new filter needs a restarted loader.
    loader.setFilter(getEntryFilter());
    return loader;
  }

  public abstract EntryListLoader<T> onCreateListLoader(Uri uri);

  public abstract ListResourceProvider getResourceProvider();

  @Override
  public final void onLoadFinished(Loader<EntryList<T>> loader, EntryList<T> data) {
    mData = data;
    mAdapter.setData(mData, mTopUri);
    if (mUsePathAsTitle) {
      getActivity().setTitle(mUri.getPath());
    }

    // The empty view is rebuilt on each empty load. The old view is removed first so it is never
    // added twice, and it is passed to the provider, which also receives the data's error code.
    if (isEmpty()) {
      if (mEmptyView != null) {
        mFrameLayout.removeView(mEmptyView);
      }
      mEmptyView =
          mResourceProvider.onCreateEmptyView(getActivity(), mData.getErrorCode(), mEmptyView, this);
      if (mEmptyView != null) {
        ViewGroup.LayoutParams params = mEmptyView.getLayoutParams();
        if (params == null) {
          params = new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        }
        mFrameLayout.addView(mEmptyView, params);
      }
    }
    // Notification order: the subclass hook, then the two listeners, then the visibility switch.
    onLoadFinished(mData);

    if (mListener != null) {
      mListener.onLoadFinished(mData);
    }
    if (mOnLoadFinishedListener != null) {
      mOnLoadFinishedListener.onLoadFinished(this, mData);
    }

    // Views switch instantly when the fragment is not resumed, as when the load completes during
    // creation, or when FLAG_NO_ANIMATION is set.
    if(isResumed() && !mNoAnimation) {
      setListShown(true);
    } else {
      setListShownNoAnimation(true);
    }
  }

  protected void onLoadFinished(EntryList<T> data) {}

  @Override
  public final void onLoaderReset(Loader<EntryList<T>> loader) {
    mData = null;
    // The adapter is emptied as well, so it keeps no reference to the released data.
    mAdapter.setData(null, null);
  }

  public final void refresh() {
    // Does nothing before the first load has set mUri. The new bundle holds only the URI, so the
    // reload runs with delay 0.
    if (mUri != null) {
      Bundle b = new Bundle();
      b.putString(BUNDLE_URI, mUri.toString());
      getLoaderManager().restartLoader(0, b, this);
    }
  }

  public final void setUri(String uri) {
    // Reuses the original bundle, so its flag and delay carry over to the new load. A fragment
    // created without arguments starts one here.
    if (mArgument == null) {
      mArgument = new Bundle();
    }
    mArgument.putString(BUNDLE_URI, uri);
    getLoaderManager().restartLoader(0, mArgument, this);
  }

  protected final void setPath(String path) {
    if (mUri != null) {
      String uri = new StringBuilder(String.valueOf(mUri.getScheme()))
                     .append("://")
                     .append(mUri.getAuthority())
                     .append(path)
                     .toString();
      Bundle b = new Bundle();
      b.putString(BUNDLE_URI, uri);
      getLoaderManager().restartLoader(0, b, this);
    }
  }

  public final Uri getUri() {
    return mUri;
  }

  /**
   * Hook applied to every URI in onCreateLoader before the loader is built.
   */
  protected Uri onRedirectUri(Uri uri) {
    return uri;
  }

  /**
   * Returns false at the top URI or when no slash remains. One trailing slash is ignored when
   * comparing. For example, "/a/b/" goes to "/a", "/a" goes to "/", and "/" becomes "", so it
   * stops. An opaque URI, such as data:, has no path and so no parent.
   */
  public boolean goParent() {
    if (mUri.getPath() == null) {
      return false;
    }
    String path = removeLastPathSeperator(mUri.getPath());
    // Only the paths are compared, so any URI whose path matches the top path stops here.
    if (mTopUri != null && path.equals(removeLastPathSeperator(mTopUri.getPath()))) {
      return false;
    }

    int i = path.lastIndexOf('/');
    if (i > 0) {
      setPath(path.substring(0, i));
      return true;
    } else if (i == 0) {
      setPath(ROOT_PATH);
      return true;
    }
    return false; // reach the root
  }

  /**
   * Takes effect at the next onLoadFinished.
   */
  public void setUsePathAsTitle(boolean enabled) {
    mUsePathAsTitle = enabled;
  }

  /**
   * Lets views from the provider, which receives this fragment when building them, trigger a
   * reload or go to the parent.
   */
  public void setupRetryButton(View view) {
    view.setOnClickListener(mOnRetryButtonClickListener);
  }

  public void setupBackButton(View view) {
    view.setOnClickListener(mOnBackButtonClickListener);
  }

  /**
   * Row 0 is the back entry only while the adapter uses one; other rows are translated to a data
   * index, and a negative index is a row with no entry behind it.
   */
  private final AdapterView.OnItemClickListener mOnItemClickListener =
      new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          if (mAdapter.usingBackEntry() && position == 0) {
            goParent();
          } else {
            int i = mAdapter.translateDataIndex(position);
            if (i >= 0) {
              // The adapter is read by list position, while the listeners receive the data index
              // i.
              Entry entry = (Entry) mAdapter.getItem(position);
              boolean consumed = false;
              if (mOnEntryClickListener != null) {
                // OnEntryClickListener runs first, then the older listener; returning true from
                // either skips the rest, and onEntryClick runs only if neither consumed the click.
                consumed |= mOnEntryClickListener.onEntryClick(i, entry);
              }
              if (!consumed && mListener != null) {
                consumed |= mListener.onEntryClick(i, entry);
              }
              if (!consumed) {
                onEntryClick((T) entry, view);
              }
            }
          }
        }
      };

  /**
   * Directories are opened in place through setUri. Files are sent to ACTION_VIEW with a MIME type
   * guessed from the extension, and the activity starts only if resolveActivity finds a handler,
   * so nothing happens when no app can open the file.
   */
  public void onEntryClick(T entry, View view) {
    if (entry.isDirectory()) {
      setUri(entry.getUri());
    } else {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.parse(entry.getUri()), entry.getMimeType());

      Context context = getActivity();
      PackageManager pm = context.getPackageManager();
      ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
      if (ri != null) {
        context.startActivity(intent);
      }
    }
  }

  private final View.OnClickListener mOnRetryButtonClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      refresh();
    }
  };

  private final View.OnClickListener mOnBackButtonClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      goParent();
    }
  };

  @Deprecated
  public void setListener(EntryListFragmentListener listener) {
    setListener(listener, false);
  }

  /**
   * With notifyOnIfLoaded set, the last result is delivered at once, but only when the adapter has
   * rows.
   */
  @Deprecated
  public void setListener(EntryListFragmentListener listener, boolean notifyOnIfLoaded) {
    mListener = listener;
    if (notifyOnIfLoaded && mListener != null && !isEmpty()) {
      mListener.onLoadFinished(mData);
    }
  }

  public void setOnLoadFinishedListener(OnLoadFinishedListener listener) {
    setOnLoadFinishedListener(listener, false);
  }

  /**
   * Same replay rule as setListener: a non-empty result already loaded is delivered immediately.
   */
  public void setOnLoadFinishedListener(OnLoadFinishedListener listener, boolean notifyOnIfLoaded) {
    mOnLoadFinishedListener = listener;
    if (notifyOnIfLoaded && mOnLoadFinishedListener != null && !isEmpty()) {
      mOnLoadFinishedListener.onLoadFinished(this, mData);
    }
  }

  public void setOnEntryClickListener(OnEntryClickListener listener) {
    mOnEntryClickListener = listener;
  }

  /**
   * Passes offset 0 to the subclass hook, which by default does nothing.
   */
  public final void indicateCurrentSelection(int i) {
    indicateCurrentSelection(i, 0);
  }

  public final void indicateCurrentSelection(int i, float offset) {
    onIndicateCurrentSelection(i, offset);
  }

  protected void onIndicateCurrentSelection(int i, float offset) {}

  /**
   * Scrolls only as far as needed. For example, with first 10, last 20 and position 25, offset
   * becomes 9, or 10 when the first child's top is not cut off, selecting 17 or 16 so that row 25
   * lands at the bottom. Positions between first and last leave the list alone, and the rest are
   * selected directly.
   */
  public void setListItemSelection(int position) {
    if (mListView != null) {
      int first = mListView.getFirstVisiblePosition();
      int last = mListView.getLastVisiblePosition();
      if (position > first && last >= 0) {
        if (position >= last) {
          int offset = (last - first) - 1;
          if (mListView.getChildAt(0).getTop() >= 0) {
            ++offset;
          }
          mListView.setSelection(position - offset + 1);
        }
      } else {
        mListView.setSelection(position);
      }
    }
  }

  /**
   * position indexes the data directly, not the adapter, whose rows may be shifted by the back
   * entry.
   */
  public T getEntryByPosition(int position) {
    if (mData != null) {
      return mData.get(position);
    }
    return null;
  }

  /**
   * A null view is skipped, as is one already visible, so repeated calls never restart the fade.
   */
  private static void animateInIfInvisible(View view, Animation animation) {
    if (view == null) {
      return;
    }
    if (view.getVisibility() != View.VISIBLE) {
      view.startAnimation(animation);
      view.setVisibility(View.VISIBLE);
    }
  }

  private static void animateOutIfVisible(View view, Animation animation) {
    if (view == null) {
      return;
    }
    if (view.getVisibility() == View.VISIBLE) {
      view.startAnimation(animation);
      // INVISIBLE rather than GONE, so the view keeps its place in the FrameLayout.
      view.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Strips exactly one trailing "/"; "/a/b/" becomes "/a/b" and "//" becomes "/".
   */
  private static final String removeLastPathSeperator(String path) {
    return path.endsWith(ROOT_PATH) ?
        path.substring(0, path.length() - 1) : path;
  }
}
