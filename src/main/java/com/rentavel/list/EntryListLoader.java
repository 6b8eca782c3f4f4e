package com.rentavel.list;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Caches the last result and redelivers it on restart; mHasStarted stops a second forced load
 * while one is under way.
 */
public abstract class EntryListLoader<E extends Entry> extends AsyncTaskLoader<EntryList<E>> {
	
	private static final boolean VERBOSE = false;
	private static final String TAG = "EntryLoader";
	
	private String mUri;
	private EntryFilter<? super E> mFilter;
	private EntryList<E> mData;
	private boolean mHasStarted = false;
	private long mDelay = 0;
	
	/**
	 * The constructor of EntryListLoader.
	 * @param context The context of the application who created the loader.
	 * @param uri The target uri you would like to list.
	 */
	public EntryListLoader(Context context, String uri) {
		super(context);
		mUri = uri;
	}
	
	/**
	 * Sets the filter of the loader.
	 * <p>The filter can be changed between two loading processes.
	 * @param filter The filter used for the loader.
	 */
	public final void setFilter(EntryFilter<? super E> filter) {
		mFilter = filter;
	}
	
	@Override
	public final EntryList<E> loadInBackground() {
		
		// An interrupt only cuts the delay short; loading still goes on.
		if(mDelay > 0) {
			try {
				Thread.sleep(mDelay);
			} catch (InterruptedException e) {}
		}
		
		Uri uri = Uri.parse(mUri);
		EntryList<E> result = new EntryList<E>();
		result.setUri(uri);
		// The subclass fills the list or sets its error code; the filter runs afterwards and also
		// drops all sections.
		listEntriesInBackground(result, uri);
		
		if (mFilter != null) {
			result.applyFilter(mFilter);
		}

		return result;
	}
	
	@Override 
	protected void onStartLoading() {
		super.onStartLoading();
		
		// A cached result is delivered again without reloading.
		if (mData != null) {
			deliverResult(mData);
		} else if (!mHasStarted) {
			forceLoad();
		}
	}
	
	@Override
	protected void onStopLoading() {
		super.onStopLoading();
		
		cancelLoad(); 
		// Cleared so the next start forces a fresh load in place of the one cancelled here.
		mHasStarted = false;
	}
	
	@Override
	public void deliverResult(EntryList<E> data) {

		mData = data;
		
		// After a reset the result is neither delivered nor cached.
		if (isReset()) {
			mData = null;
		} else {
			// Exceptions from the base delivery are logged and swallowed, so they never reach the
			// caller.
			try {
				super.deliverResult(data);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Bug for support library!");
			}
		} 

	}
	
	@Override 
	protected void onReset() {
		super.onReset();
		
		stopLoading();
		mHasStarted = false;
		mData = null;
	}
	
	@Override
	protected void onForceLoad() {
		super.onForceLoad();
		
		mHasStarted = true;
	}
	
	@Override
	public void onCanceled(EntryList<E> data) {
		super.onCanceled(data);
		
		mHasStarted = false;
	}
	
	/**
	 * Handles listing entries in background by the loader when loading starts.
	 * @param dataHolder The data holder used to hold the result of listing.
	 * @param uri The target uri you would like to list.
	 */
	protected abstract void listEntriesInBackground(EntryList<E> dataHolder, Uri uri);
	
	/**
	 * Sets the loading delay of loader.
	 * <p>The loading delay makes accident events like configuration changes pass over the loading process, 
	 * in order to avoid unnecessary loading.
	 * @param millis The time delay in milliseconds.
	 */
	public void setLoadingDelay(long millis) {
		// Zero or a negative value disables the delay.
		mDelay = millis;
	}
}
