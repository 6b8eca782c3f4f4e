package com.Generic.NVRMobileV2;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import com.Generic.NVRMobileV2.node.RentavelNvr;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nvr.Nvr;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Starts a stand-in NVR on loopback for each test and waits on the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class NvrTestCase {
	protected static final String ACCOUNT = "admin", PASSWORD = "1234";
	protected Nvr nvr;
	protected final List<ActivityController<?>> mScreens = new ArrayList<>();

	@Before
	public void startNvr() throws Exception {
		nvr = startNvr(0);
	}

	/** Leaves the screens shown with show(), as the user does, so that no stream outlives the test. */
	@After
	public void stopNvr() {
		for (ActivityController<?> c : mScreens) {
			c.pause().stop().destroy();
		}
		nvr.stop();
	}

	protected <T extends Activity> T show(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		mScreens.add(c);
		return c.get();
	}

	protected static Nvr startNvr(int sipOffset) throws Exception {
		Nvr n = new Nvr(freePort(), ACCOUNT, PASSWORD);
		n.sipPort += sipOffset;
		return n.start();
	}

	protected static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Runs the main looper until the condition holds, for at most 30 s. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
	}

	protected static JSONObject info(Nvr n, String password) throws Exception {
		return new JSONObject().put("name", "").put("ip", "127.0.0.1").put("port", n.port)
				.put("account", ACCOUNT).put("password", password).put("time_id", RentavelNvr.SDF.format(new java.util.Date()));
	}

	/** Saves the stand-in in the app's pool, as AddNvrActivity does, and connects it. */
	protected static RentavelNvr addToPool(Nvr n) throws Exception {
		RentavelNvrPool pool = RentavelApplication.getInstance().getNvrPool();
		pool.addNvr(info(n, PASSWORD));
		RentavelNvr added = pool.getNvr(pool.getNvrListSize() - 1);
		added.connect();
		waitFor(added::isConnected);
		return added;
	}

	/** A touch event with one finger at each x, y pair given. */
	protected static MotionEvent touch(int action, long time, float... xy) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, time, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
