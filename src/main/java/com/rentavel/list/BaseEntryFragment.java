package com.rentavel.list;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

/**
 * A higher-level fragment which the client can set the list item UI.
 * 
 * @param <T> the type of entry list item
 */
public abstract class BaseEntryFragment<T extends Entry> extends Fragment implements
        LoaderManager.LoaderCallbacks<EntryList<T>>
{
    /** the list is shown as top level. */
    public static final int FLAG_AS_TOP_LEVEL = 1;

    /** no animation when load completed. */
    public static final int FLAG_NO_ANIMATION = 2;

    /** show back entry. */
    public static final int FLAG_SHOW_BACK_ENTRY = 4;

    /** the default flag of list. */
    public static final int DEFAULT_FLAG = FLAG_AS_TOP_LEVEL | FLAG_SHOW_BACK_ENTRY;

    /** show content while loading. */
    public static final int FLAG_SHOW_CONTENT_WHILE_LOADING = 8;

    /** show content while the list is empty. */
    public static final int FLAG_SHOW_CONTENT_WHILE_EMPTY = 16;

    /** bundle argument of uri represents which data set would be queried. */
    public static final String BUNDLE_URI = "uri";

    /** bundle argument of flag represents the list display mode. */
    public static final String BUNDLE_FLAG = "flag";

    /** bundle argument of delay represents the loading delay of the list loader. */
    public static final String BUNDLE_DELAY = "delay";

    /**
     * Fades a view in only if it is not already visible, so repeated calls do not restart the
     * animation; a null view is ignored.
     */
    private static void animateInIfInvisible(View view, Animation anim)
    {
        if (view == null)
            return;
        if (view.getVisibility() != View.VISIBLE)
        {
            // The animation starts before the visibility change so the fade plays while the view
            // is shown or hidden.
            view.startAnimation(anim);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades a view out and makes it INVISIBLE, so it keeps its place in the layout; a null view is
     * ignored.
     */
    private static void animateOutIfVisible(View view, Animation anim)
    {
        if (view == null)
            return;
        if (view.getVisibility() == View.VISIBLE)
        {
            // The fade-out still plays because a parent draws a child that has a running animation
            // even when the child is not visible.
            view.startAnimation(anim);
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Set the list up.
     * 
     * @param uri the data set would be queried
     * @param flag the list display mode
     * @param delay the loading delay of the list loader
     */
    public void setArguments(String uri, int flag, long delay)
    {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_URI, uri);
        bundle.putInt(BUNDLE_FLAG, flag);
        bundle.putLong(BUNDLE_DELAY, delay);
        setArguments(bundle);
    }

    /**
     * Set the list up.
     * 
     * @param uri the data set would be queried
     * @param flag the list display mode
     */
    public void setArguments(String uri, int flag)
    {
        setArguments(uri, flag, 0);
    }

    /**
     * Set the list up.
     * 
     * @param uri the data set would be queried
     */
    public void setArguments(String uri)
    {
        // DEFAULT_FLAG is 1 | 4 = 5, with no delay.
        setArguments(uri, DEFAULT_FLAG, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The instance outlives its activity, so mData and mUri survive a configuration change
        // while the views are rebuilt.
        setRetainInstance(true);

        mResourceProvider = getResourceProvider();

        Context context = getActivity();
        mAnimFadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        mAnimFadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);

        // With no arguments, DEFAULT_FLAG (5) sets none of bits 2, 8 and 16, so animation is on
        // and content is hidden while loading and while empty.
        int flag = DEFAULT_FLAG;
        Bundle bundle = getArguments();
        if (bundle != null)
            flag = bundle.getInt(BUNDLE_FLAG, DEFAULT_FLAG);
        mNoAnimation = (flag & FLAG_NO_ANIMATION) != 0;
        mShowContentWhileLoading = (flag & FLAG_SHOW_CONTENT_WHILE_LOADING) != 0;
        mShowContentWhileEmpty = (flag & FLAG_SHOW_CONTENT_WHILE_EMPTY) != 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Context context = inflater.getContext();

        mFrameLayout = new FrameLayout(context);

        View v = onCreateContentView(context, inflater, mFrameLayout);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        mFrameLayout.addView(v, params);
        mListView = v;

        // The loading view is added after the content, so the FrameLayout draws it on top; a
        // provider's own layout params are kept.
        mLoadingView = mResourceProvider.onCreateLoadingView(context, this);
        if (mLoadingView.getLayoutParams() == null)
        {
            params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            mLoadingView.setLayoutParams(params);
        }
        mFrameLayout.addView(mLoadingView);
        return mFrameLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setContentShownNoAnimation(false);
        mArgument = getArguments();
        // A loader that still exists but was reset is restarted; otherwise initLoader reuses a
        // live loader and redelivers its last result.
        Loader<EntryList<T>> loader = getLoaderManager().getLoader(0);
        if (loader != null && loader.isReset())
            getLoaderManager().restartLoader(0, mArgument, this);
        else
            getLoaderManager().initLoader(0, mArgument, this);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Views are dropped because the retained fragment outlives them; the helpers and null
        // checks tolerate these nulls.
        mFrameLayout = null;
        mEmptyView = null;
        mListView = null;
        mLoadingView = null;
    }

    /**
     * Control whether the contents are being displayed. You can make it not displayed if you are
     * waiting for the initial data to show in it. During this time an indefinite progress indicator
     * will be shown instead.
     * 
     * @param shown If true, the contents of the view will be shown; else the progress indicator
     *            will be show.
     */
    public void setContentShown(boolean shown)
    {
        if (shown)
        {
            // Content counts as shown only with non-empty data, unless
            // FLAG_SHOW_CONTENT_WHILE_EMPTY shows the list in place of the empty view.
            if (isEmpty() && !mShowContentWhileEmpty)
            {
                animateInIfInvisible(mEmptyView, mAnimFadeIn);
                animateOutIfVisible(mListView, mAnimFadeOut);
            }
            else
            {
                animateInIfInvisible(mListView, mAnimFadeIn);
                animateOutIfVisible(mEmptyView, mAnimFadeOut);
            }
            animateOutIfVisible(mLoadingView, mAnimFadeOut);
        }
        else
        {
            animateInIfInvisible(mLoadingView, mAnimFadeIn);
            // The list stays visible while loading only if FLAG_SHOW_CONTENT_WHILE_LOADING is set
            // and earlier data exists, as during a refresh.
            if (!mShowContentWhileLoading || isEmpty())
                animateOutIfVisible(mListView, mAnimFadeOut);
            animateOutIfVisible(mEmptyView, mAnimFadeOut);
        }
    }

    /**
     * Control whether the contents are being displayed. You can make it not displayed if you are
     * waiting for the initial data to show in it. During the time an indefinite progress indicator
     * will be shown instead.
     * 
     * @param shown If true, the contents of the view will be shown; else the progress indicator
     *            will be show.
     */
    public void setContentShownNoAnimation(boolean shown)
    {
        if (shown)
        {
            // This path ignores FLAG_SHOW_CONTENT_WHILE_EMPTY. Showing empty data requires
            // mEmptyView to exist already; onLoadFinished creates it first.
            if (!isEmpty())
            {
                mListView.setVisibility(View.VISIBLE);
                if (mEmptyView != null)
                    mEmptyView.setVisibility(View.GONE);
            }
            else
            {
                mEmptyView.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.INVISIBLE);
            }
            mLoadingView.setVisibility(View.GONE);
        }
        else
        {
            mLoadingView.setVisibility(View.VISIBLE);
            if (!mShowContentWhileLoading || isEmpty())
                mListView.setVisibility(View.INVISIBLE);
            if (mEmptyView != null)
                mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the text of the empty view, if any.
     * 
     * @param text the text of the empty view
     */
    public void setEmptyText(CharSequence text)
    {
        // This has an effect only when the provider's empty view is a TextView that already
        // exists, which means after an empty result.
        if (mEmptyView instanceof TextView)
            ((TextView)mEmptyView).setText(text);
    }

    private boolean isEmpty()
    {
        // Null data, before the first load or after a reset, counts as empty.
        return mData != null ? mData.isEmpty() : true;
    }

    @Override
    public final Loader<EntryList<T>> onCreateLoader(int id, Bundle args)
    {
        // The loading indicator shows as soon as a load is requested, including on refresh and on
        // setUri.
        setContentShownNoAnimation(false);
        long delay = 0;
        String uri = null;
        if (args != null)
        {
            uri = args.getString(BUNDLE_URI);
            delay = args.getLong(BUNDLE_DELAY, 0);
        }

        // A missing uri becomes Uri.EMPTY, so onRedirectUri and onCreateListLoader never receive
        // null from here.
        if (uri == null)
            mUri = Uri.EMPTY;
        else
            mUri = Uri.parse(uri);
        // mUri holds the redirected uri, and that is what getUri and setPath use.
        mUri = onRedirectUri(mUri);
        EntryListLoader<T> loader = onCreateListLoader(mUri);
        loader.setLoadingDelay(delay);
        return loader;
    }

    @Override
    public final void onLoadFinished(Loader<EntryList<T>> loader, EntryList<T> data)
    {
        mData = data;
        if (isEmpty())
        {
            // The old empty view is detached before the provider gets it for reuse, because adding
            // a view that still has a parent throws.
            if (mEmptyView != null)
                mFrameLayout.removeView(mEmptyView);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            mEmptyView = mResourceProvider.onCreateEmptyView(getActivity(), data.getErrorCode(),
                    mEmptyView, this);

            mFrameLayout.addView(mEmptyView, params);
        }
        else
        {
            // The subclass and the listener are notified only for non-empty data.
            onLoadFinished(mData);
            if (mListener != null)
                mListener.onLoadFinished(mData);
        }
        // The content animates only while the fragment is resumed; otherwise visibility changes at
        // once.
        if (isResumed() && !mNoAnimation)
            setContentShown(true);
        else
            setContentShownNoAnimation(true);
    }

    @Override
    public final void onLoaderReset(Loader<EntryList<T>> loader)
    {
        // Clearing mData makes isEmpty true until the next result arrives.
        mData = null;
    }

    /**
     * Get the data set.
     * 
     * @return the data set which is currently set up
     */
    public EntryList<T> getData()
    {
        return mData;
    }

    /**
     * Reload the data set. The current uri is reloaded, so a data set switched by setUri or setPath
     * stays; the new bundle holds only the uri, so the delay reads as 0.
     */
    public final void refresh()
    {
        if (mUri != null)
        {
            Bundle bundle = new Bundle();
            bundle.putString(BUNDLE_URI, mUri.toString());
            getLoaderManager().restartLoader(0, bundle, this);
        }
    }

    /**
     * Query the data set-specified by uri.
     * 
     * @param uri The data is represented by this parameter.
     */
    public final void setUri(String uri)
    {
        // This bundle holds only the uri, so the new load has a delay of 0.
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_URI, uri);
        getLoaderManager().restartLoader(0, bundle, this);
    }

    /**
     * Query the data set. This method would compose a {@link Uri} with {@link #getUri()} and a
     * given path.
     * 
     * @param path The data is represented by this path and the existed {@link Uri}.
     */
    protected final void setPath(String path)
    {
        // mUri is null until the first onCreateLoader, and calls before that are ignored.
        if (mUri != null)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(mUri.getScheme());
            sb.append("://");
            sb.append(mUri.getAuthority());
            sb.append(path);
            String uri = sb.toString();
            Bundle bundle = new Bundle();
            bundle.putString(BUNDLE_URI, uri);
            getLoaderManager().restartLoader(0, bundle, this);
        }
    }

    /**
     * Get the data set-specified by uri.
     * 
     * @return The final data set-specified uri, as returned by {@link #onRedirectUri(Uri)}
     */
    public final Uri getUri()
    {
        return mUri;
    }

    /**
     * Used to bind a listener to specified retry button.
     * 
     * @param view the view of specified retry button
     */
    public void setupRetryButton(View view)
    {
        view.setOnClickListener(mOnRetryButtonClickListener);
    }

    /**
     * Set a listener by which the client would get callback when the entry list is loaded.
     * 
     * @param listener the listener which requests the callback when the entry list is loaded
     */
    public void setListener(EntryListFragmentListener listener)
    {
        mListener = listener;
    }

    /**
     * Indicate the current selection.
     * 
     * @param position the item position of current selection
     */
    public final void indicateCurrentSelection(int position)
    {
        onIndicateCurrentSelection(position, 0);
    }

    /**
     * Indicate the current selection.
     * 
     * @param position the item position of current selection
     * @param offset the relative location of current selection
     */
    public final void indicateCurrentSelection(int position, float offset)
    {
        onIndicateCurrentSelection(position, offset);
    }

    /** Invoked when the current selection is indicated. */
    protected void onIndicateCurrentSelection(int position, float offset)
    {
    }

    /**
     * Set the list item UI.
     * 
     * @param context The Context the fragment is associated with.
     * @param inflater The LayoutInflater object that can be used to inflate any views.
     * @param container If non-null, this is the parent view that the fragment's UI will be
     *            attached to. The fragment should not add the view itself, but this can be used to
     *            generate the LayoutParams of the view.
     */
    public abstract View onCreateContentView(Context context, LayoutInflater inflater,
            ViewGroup container);

    /**
     * Provide the callback which could custom loading and empty view UI when data arrived.
     * 
     * @return The ResourceProvider where the client can create the loading and empty view UI
     */
    public abstract ResourceProvider getResourceProvider();

    /**
     * Set the data set.
     * 
     * @param uri which data set would be queried
     * @return The EntryListLoader which would pump data from data set
     */
    public abstract EntryListLoader<T> onCreateListLoader(Uri uri);

    /**
     * Invoked when data arrived.
     * 
     * @param data The entry list which is queried
     */
    protected abstract void onLoadFinished(EntryList<T> data);

    /**
     * Invoked before load entry list. The client could redirect a different data set by this method
     * call.
     * 
     * @param uri The data is represented by this parameter.
     * @return The final data set-specified by this parameter.
     */
    protected Uri onRedirectUri(Uri uri)
    {
        return uri;
    }

    private EntryList<T> mData;

    private FrameLayout mFrameLayout;

    private View mListView;

    private View mLoadingView;

    private View mEmptyView;

    private Uri mUri;

    private Animation mAnimFadeIn;

    private Animation mAnimFadeOut;

    private boolean mNoAnimation = false;

    private boolean mShowContentWhileLoading;

    private boolean mShowContentWhileEmpty;

    private EntryListFragmentListener mListener;

    private ResourceProvider mResourceProvider;

    private Bundle mArgument;

    /**
     * A retry button simply reloads the current uri, as refresh does.
     */
    private final View.OnClickListener mOnRetryButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            refresh();
        }
    };
}
