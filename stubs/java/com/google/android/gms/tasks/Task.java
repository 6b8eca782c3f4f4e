// Stand-in for Google Play services Tasks (com.google.android.gms.tasks), which can't be had here: an already finished task.
package com.google.android.gms.tasks;

public class Task<TResult> {

	private final TResult mResult;
	private final Exception mException;

	/**
	 * A finished task: successful with result, or failed with exception (not null).
	 */
	public Task(TResult result, Exception exception) {
		mResult = result;
		mException = exception;
	}

	public boolean isSuccessful() {
		return mException == null;
	}

	public Exception getException() {
		return mException;
	}

	public TResult getResult() {
		if (mException != null) {
			throw new IllegalStateException(mException);
		}
		return mResult;
	}

	/**
	 * The task is finished, so the listener runs at once on the calling thread.
	 */
	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		listener.onComplete(this);
		return this;
	}
}
