package com.rentavel.lib.cam;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Base of a recorder connection: its state and its listeners. Listeners are held weakly and only
 * once each, because adapters register on every bind and never unregister. Every callback is
 * posted to the main thread through mHandler.
 */
public abstract class SixVr {

	protected enum State {DISABLE, CONNECTING, CONNECTED, DISCONNECTED}

	protected Handler mHandler = new Handler(Looper.getMainLooper());

	private final Set<SixVrCallback> mListeners = Collections.newSetFromMap(new WeakHashMap<SixVrCallback, Boolean>());

	// DISABLE until the first connect()
	private volatile State mState = State.DISABLE;

	/**
	 * Returns at once; the state moves to CONNECTING and later to CONNECTED or DISCONNECTED.
	 */
	public abstract void connect();

	public void addListener(SixVrCallback listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	public boolean isConnected() {
		return mState == State.CONNECTED;
	}

	public boolean isConnecting() {
		return mState == State.CONNECTING;
	}

	public boolean isDisconnected() {
		return mState == State.DISCONNECTED;
	}

	protected void setState(State state) {
		mState = state;
		notifyStateChange();
	}

	private List<SixVrCallback> getListeners() {
		synchronized (mListeners) {
			return new ArrayList<SixVrCallback>(mListeners);
		}
	}

	protected void notifyStateChange() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (SixVrCallback listener : getListeners()) {
					listener.onStateChange(SixVr.this);
				}
			}
		});
	}

	protected void notifyError(final String message, final int code) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (SixVrCallback listener : getListeners()) {
					listener.onError(SixVr.this, message, code);
				}
			}
		});
	}

	protected void notifyDisconnected() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (SixVrCallback listener : getListeners()) {
					listener.onDisconnected(SixVr.this);
				}
			}
		});
	}
}
