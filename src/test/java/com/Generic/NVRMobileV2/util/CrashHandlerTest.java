/*
 * Checks that, with debug mode on, an exception escaping a background thread is handled by
 * CrashHandler. A crash file in its folder must hold the app version and the exception, the home
 * screen must be finishing and Robolectric's ShadowProcess must record the process as killed. The
 * home screen is built first so there is a screen to close.
 */
package com.Generic.NVRMobileV2.util;

import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.app.activity.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** Job A32: an uncaught exception in debug mode writes the crash log, closes the screens and ends the process. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
	@Test
	public void uncaughtExceptionInDebugModeWritesCrashLog() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		RentavelApplication.getInstance().setDebugMode();
		// PATH is a private static string, so it is read by reflection with a null receiver.
		Field path = CrashHandler.class.getDeclaredField("PATH");
		path.setAccessible(true);
		File dir = new File((String) path.get(null));

		Thread t = new Thread(() -> {
			throw new IllegalStateException("test crash");
		});
		t.start();
		// join returns only after the thread's uncaught exception handling has run on that thread,
		// so the file and the kill can be checked right after.
		t.join();

		String log = "";
		// Crash files are named crash, then four digits and five two-digit groups split by - and
		// _, then .digi; all matching files are joined, so older crash logs in the folder do not
		// matter as long as one holds both strings.
		for (File f : dir.listFiles((d, name) -> name.matches("crash\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.digi"))) {
			log += new String(Files.readAllBytes(f.toPath()));
		}
		assertTrue(log.contains("App Version: 3.9.18") && log.contains("IllegalStateException: test crash"));
		assertTrue(a.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
