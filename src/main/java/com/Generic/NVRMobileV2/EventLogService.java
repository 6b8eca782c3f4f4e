/*
 * Polls every saved NVR on a background thread for new event-log counts and hands each positive
 * count to the registered callbacks through a Handler. One instance is built when the class loads;
 * building it registers with the NVR pool and starts the poll thread. Any add, remove or update in
 * the pool stops and restarts that thread.
 */
package com.Generic.NVRMobileV2;

import android.os.Handler;

import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.Generic.NVRMobileV2.node.RentavelNvrEventLogCallback;
import com.Generic.NVRMobileV2.node.OnNvrListUpdateListener;
import com.rentavel.lib.cam.SixVr;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EventLogService implements OnNvrListUpdateListener {

	/**
	 * Built eagerly, so the first getInstance call also registers with the pool and starts
	 * polling.
	 */
	private static EventLogService sEventLogService = new EventLogService();

	private RentavelNvrPool mNvrPool;

	private LogThread mThread;

	/**
	 * A no-argument Handler binds to the Looper of the thread that creates it, so callbacks run on
	 * the thread that loaded this class, not on the poll thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Concurrent queue, so addListener can run while a posted Runnable iterates over it.
	 */
	private final Queue<RentavelNvrEventLogCallback> mListeners = new ConcurrentLinkedQueue<RentavelNvrEventLogCallback>();


	public static synchronized EventLogService getInstance() {
		return sEventLogService;
	}

	private EventLogService() {
		mNvrPool = RentavelApplication.getInstance().getNvrPool();
		mNvrPool.addOnNvrListUpdateListener(this);
		startService();
	}

	/**
	 * Stopping only clears a flag, so a stopped thread still sleeping exits when its sleep ends
	 * while the new one starts at once.
	 */
	public synchronized void startService() {
		if (mThread == null) {
			mThread = new LogThread();
			mThread.start();
		}
	}

	public synchronized void stopService() {
		// Every app notification is cleared before polling stops.
		if (RentavelApplication.getInstance().NotificationManager != null) {
			RentavelApplication.getInstance().NotificationManager.cancelAll();
		}
		if (mThread != null) {
			mThread.stopThread();
			mThread = null;
		}
	}

	public void addListener(RentavelNvrEventLogCallback listener) {
		mListeners.add(listener);
	}

	private void notifyNewLog(final RentavelNvr nvr, final int eventCount) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RentavelNvrEventLogCallback listener : mListeners) {
					listener.onNewEventLog(nvr, eventCount);
				}
			}
		});
	}

	@Override
	public void onAddNvr(SixVr nvr) {
		// The restart makes a fresh thread; remove and update below do the same.
		stopService();
		startService();
	}

	@Override
	public void onRemoveNvr(SixVr nvr) {
		stopService();
		startService();
	}

	@Override
	public void onUpdateNvr(SixVr nvr) {
		stopService();
		startService();
	}

	private class LogThread extends Thread {
		/**
		 * Volatile, so a flag cleared from another thread is seen by the loop.
		 */
		private volatile boolean mContinue = true;

		void stopThread() {
			mContinue = false;
		}

		@Override
		public void run() {
			super.run();
			while (mContinue) {
				// The pool's own list is read on each pass.
				ArrayList<RentavelNvr> nvrList = mNvrPool.getNvrList();
				if (!nvrList.isEmpty()) {
					for (RentavelNvr nvr : nvrList) {
						if (nvr.isConnected() || nvr.isSocketConnected()) {
							int count = nvr.getEventLogNew();
							if (count > 0) {
								notifyNewLog(nvr, count);
							}
						}

						// Checked between NVRs, so a stop skips the rest of the current pass.
						if (mContinue == false) {
							break;
						}
					}
					try {
						// 10 s between passes; an interrupt is ignored and the loop just rechecks
						// the flag.
						Thread.sleep(10000);
					}
					catch (InterruptedException e) {
					}
				} else {
					try {
						// With no NVRs saved, waits 60 s before checking again.
						Thread.sleep(60000);
					}
					catch (InterruptedException e) {
					}
				}
			}
		}
	}
}
