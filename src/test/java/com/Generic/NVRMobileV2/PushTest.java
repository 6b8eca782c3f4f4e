package com.Generic.NVRMobileV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ToggleButton;

import com.Generic.NVRMobileV2.app.activity.MainActivity;
import com.Generic.NVRMobileV2.fcm.FcmUtil;
import com.Generic.NVRMobileV2.fcm.MessagingService;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;

import nvr.Nvr;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs A26 and A27: push notifications turned on and off, shown as set, and each NVR registered with the recorder or the cloud host while the app is away. */
public class PushTest extends NvrTestCase {
	private final RentavelApplication app = RentavelApplication.getInstance();

	@Before
	public void forgetEarlierRegistration() throws Exception {
		Field registered = FcmUtil.class.getDeclaredField("IsRegistered");
		registered.setAccessible(true);
		registered.setBoolean(null, false);
	}

	/** The home screen with notifications turned on in Settings. */
	private static ActivityController<MainActivity> homeWithNotifications() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		c.get().getActionBar().getTabAt(4).select();
		ShadowLooper.idleMainLooper();
		c.get().findViewById(R.id.setting_notificationbutton).performClick();
		return c;
	}

	@Test
	public void notificationsOnWithSoundAndVibrationAsSetThenOff() throws Exception {
		MainActivity a = homeWithNotifications().get();
		ToggleButton on = a.findViewById(R.id.setting_notificationbutton);
		waitFor(() -> app.Token != null);
		assertTrue(app.getNotification());

		a.findViewById(R.id.setting_notification_layout).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((ToggleButton) d.findViewById(R.id.setting_soundbutton)).setChecked(false);
		((ToggleButton) d.findViewById(R.id.setting_vibrate)).setChecked(true);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Robolectric.setupService(MessagingService.class)
				.onMessageReceived(new RemoteMessage("nvr", new RemoteMessage.Notification("Motion Detection")));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Motion Detection", shadowOf(n).getContentText());
		assertNull(nm.getNotificationChannel(n.getChannelId()).getSound());
		assertTrue(nm.getNotificationChannel(n.getChannelId()).shouldVibrate());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		on.performClick();
		assertFalse(app.getNotification());
		String old = app.Token;
		waitFor(() -> !old.equals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken()));
	}

	/** The cloud push host on loopback is the stand-in started first (nvr), which records both kinds of registration. */
	@Test
	public void backgroundRegistersWithRecorderOrCloudAndForegroundUnregisters() throws Exception {
		Nvr away = startNvr(1);
		away.mac = "00:11:22:33:44:66";
		ActivityController<MainActivity> c = homeWithNotifications();
		addToPool(nvr);
		RentavelNvr gone = addToPool(away);
		away.stop();
		gone.connect();
		waitFor(gone::isDisconnected);
		waitFor(() -> app.Token != null);

		c.pause().stop();
		waitFor(() -> app.Token.equals(nvr.pushes.get(nvr.mac)) && app.Token.equals(nvr.pushes.get(away.mac)));
		c.start();
		waitFor(nvr.pushes::isEmpty);
	}

	/** A token held from before does not stand in for the one the push service no longer gives. */
	@Test
	public void noTokenFromPushServiceLeavesNothingRegistered() throws Exception {
		ActivityController<MainActivity> c = homeWithNotifications();
		addToPool(nvr);
		waitFor(() -> app.Token != null);
		String old = app.Token;
		c.get().findViewById(R.id.setting_notificationbutton).performClick();
		waitFor(() -> !old.equals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken()));
		Thread.sleep(100);
		System.setProperty("firebase.iid.offline", "true");
		try {
			c.get().findViewById(R.id.setting_notificationbutton).performClick();
			assertTrue(app.getNotification());
			waitFor(() -> app.Token == null);
			c.pause().stop();
			Thread.sleep(500);
			assertTrue(nvr.pushes.isEmpty());
		} finally {
			System.clearProperty("firebase.iid.offline");
		}
	}
}
