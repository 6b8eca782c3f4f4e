package com.Generic.NVRMobileV2.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.Generic.NVRMobileV2.EventLogService;
import com.Generic.NVRMobileV2.NvrTestCase;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.app.fragment.EventNvrListFragment;
import com.Generic.NVRMobileV2.app.fragment.MainListFragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import nvr.Nvr;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

/** Event log, recording search and playback (jobs A20-A23) against the stand-in's recordings. */
public class EventPlaybackTest extends NvrTestCase {
	private final AtomicLong pcm = new AtomicLong();
	private final ShadowAudioTrack.OnAudioDataWrittenListener sound = (track, data, format) -> pcm.addAndGet(data.length);

	@After
	public void stopSound() {
		ShadowAudioTrack.removeAudioDataListener(sound);
	}

	private static <V extends View> List<V> all(View v, Class<V> type, List<V> found) {
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			all(((ViewGroup) v).getChildAt(i), type, found);
		}
		return found;
	}

	/** The rows a list shows: "time|channel|type" for an entry, the name of a section. */
	private static List<String> rows(ListView list) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView time = v.findViewById(R.id.event_time);
			r.add(time == null ? ((TextView) v).getText().toString() : time.getText() + "|"
					+ ((TextView) v.findViewById(R.id.event_ch)).getText() + "|" + ((TextView) v.findViewById(R.id.event_type)).getText());
		}
		return r;
	}

	private static ListView list(Activity a) {
		return all(a.getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
	}

	/** Home screen, tap the stand-in: its split live view; one of its tab buttons, and the screen it opens. */
	private Intent fromLiveView(int tab) throws Exception {
		addToPool(nvr).setSplitMode(4);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof MainListFragment) {
				((ListView) f.getView().findViewById(R.id.nvr_list_view)).performItemClick(null, 0, 0);
			}
		}
		ActivityController<SplitViewActivity> live = Robolectric.buildActivity(SplitViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		live.get().findViewById(tab).performClick();
		Intent next = shadowOf(live.get()).getNextStartedActivity();
		live.pause().stop();
		return next;
	}

	/** Ticks the named boxes in the check list the filter row opens and hands its answer back. */
	private static void check(EventSearchFilterActivity filter, int row, String... names) {
		filter.findViewById(row).performClick();
		Intent asked = shadowOf(filter).getNextStartedActivityForResult().intent;
		CheckBoxListActivity boxes = Robolectric.buildActivity(CheckBoxListActivity.class, asked).setup().get();
		for (CheckBox b : all(boxes.findViewById(R.id.ckeckbox_list), CheckBox.class, new ArrayList<>())) {
			b.setChecked(List.of(names).contains(b.getText().toString()));
		}
		shadowOf(boxes).clickMenuItem(R.id.action_ok);
		shadowOf(filter).receiveResult(asked, shadowOf(boxes).getResultCode(), shadowOf(boxes).getResultIntent());
	}

	private static EventSearchListActivity search(String channel, String type) throws Exception {
		EventSearchFilterActivity filter = Robolectric.buildActivity(EventSearchFilterActivity.class, null).setup().get();
		check(filter, R.id.filter_channel_layout, channel);
		check(filter, R.id.filter_event_layout, type);
		assertEquals(channel, ((TextView) filter.findViewById(R.id.filter_channel)).getText().toString());
		filter.findViewById(R.id.filter_ok).performClick();
		return Robolectric.buildActivity(EventSearchListActivity.class, shadowOf(filter).getNextStartedActivity()).setup().get();
	}

	private static Bitmap picture(PlaybackActivity a) {
		ViewGroup layout = a.findViewById(R.id.play_layout);
		ImageView view = (ImageView) layout.getChildAt(layout.getChildCount() - 1);
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Seconds of the day the player shows. */
	private static int shown(PlaybackActivity a) {
		String[] t = text(a, R.id.play_time).split(":");
		return t.length < 3 ? -1 : Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
	}

	/** Opens the player for the intent and waits for its first decoded picture; the stand-in's stream. */
	private Nvr.Play play(Intent intent, PlaybackActivity[] out) throws Exception {
		PlaybackActivity a = show(PlaybackActivity.class, intent);
		out[0] = a;
		waitFor(() -> picture(a) != null && !nvr.plays.isEmpty());
		assertEquals(320, picture(a).getWidth());
		return nvr.plays.values().iterator().next();
	}

	private static void audio(Activity a) {
		shadowOf(a).clickMenuItem(R.id.action_audio);
		ShadowLooper.idleMainLooper();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void eventsPageMarksNewEventsAndListsThem() throws Exception {
		nvr.eventPeriodMs = 1000;
		addToPool(nvr);
		// the poller is a process-wide singleton: give this test's application a fresh one, as a new process would
		EventLogService.getInstance().stopService();
		Field single = EventLogService.class.getDeclaredField("sEventLogService");
		Constructor<EventLogService> make = EventLogService.class.getDeclaredConstructor();
		single.setAccessible(true);
		make.setAccessible(true);
		single.set(null, make.newInstance());

		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		((ViewPager) home.get().findViewById(R.id.pager)).setCurrentItem(2);
		waitFor(() -> nvr.alertQueries.get() > 0);
		int seen = nvr.events().size();
		waitFor(() -> nvr.events().size() > seen);
		// back to the app: polling starts over at once and finds the new event
		home.pause().resume();
		ListView nvrs = null;
		for (Fragment f : home.get().getSupportFragmentManager().getFragments()) {
			nvrs = f instanceof EventNvrListFragment ? f.getView().findViewById(R.id.nvr_list_view) : nvrs;
		}
		ListView rows = nvrs;
		waitFor(() -> ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.nvr_status)).getVisibility() == View.VISIBLE);
		assertEquals("!", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.nvr_status)).getText().toString());

		rows.performItemClick(null, 0, 0);
		EventLogActivity log = Robolectric.buildActivity(EventLogActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
		waitFor(() -> list(log).getAdapter() != null && list(log).getAdapter().getCount() >= seen);
		List<String> shown = rows(list(log));
		List<Nvr.Ev> events = nvr.events();
		Nvr.Ev first = events.get(0);
		assertTrue(shown.toString(), shown.get(0).compareTo(shown.get(shown.size() - 1)) > 0);
		assertTrue(shown.toString(), shown.get(shown.size() - 1).endsWith("|CH " + first.cam + ": " + nvr.channel(first.cam).name + "|" + first.type));
		assertEquals(View.GONE, ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.nvr_status)).getVisibility());

		// the menu sorts by channel, then by time again (newest first)
		shadowOf(log).clickMenuItem(R.id.action_sort_channel);
		waitFor(() -> rows(list(log)).get(0).contains("|CH 1: ") && rows(list(log)).get(rows(list(log)).size() - 1).contains("|CH 3: "));
		shadowOf(log).clickMenuItem(R.id.action_sort_time);
		waitFor(() -> rows(list(log)).get(0).compareTo(rows(list(log)).get(1)) > 0 && rows(list(log)).get(1).compareTo(rows(list(log)).get(2)) > 0);
		home.pause();
	}

	@Test
	public void searchListsMatchingRecordingsAndPlaysOne() throws Exception {
		assertEquals(EventSearchFilterActivity.class.getName(), fromLiveView(R.id.tab_event_search).getComponent().getClassName());
		EventSearchListActivity found = search("Parking", "Event");
		waitFor(() -> list(found).getAdapter() != null && list(found).getAdapter().getCount() > 1);
		List<String> shown = rows(list(found));
		assertTrue(shown.toString(), shown.get(0).matches("\\d{4}/\\d\\d/\\d\\d"));
		assertTrue(shown.toString(), shown.get(1).matches("\\d\\d:\\d\\d:\\d\\d\\|Parking\\|Event"));
		for (String row : shown) {
			assertTrue(shown.toString(), !row.contains("|") || row.endsWith("|Parking|Event"));
		}

		ListView l = list(found);
		l.performItemClick(l.getAdapter().getView(1, null, l), 1, 0);
		PlaybackActivity[] player = new PlaybackActivity[1];
		play(shadowOf(found).getNextStartedActivity(), player);
		assertEquals("Parking", text(player[0], R.id.ch_name));
		String[] t = shown.get(1).substring(0, 8).split(":");
		int start = Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
		assertTrue(text(player[0], R.id.play_time), shown(player[0]) - start >= 0 && shown(player[0]) - start <= 1);
	}

	@Test
	public void searchWithNoMatchingRecordingSaysSo() throws Exception {
		fromLiveView(R.id.tab_event_search);
		EventSearchListActivity found = search("Lobby", "Daylight saving");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(found.getString(R.string.msg_no_video), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// shown on the result screen (a dialog without an activity's window can't be shown on a device)
		Context shownOn = ShadowAlertDialog.getLatestAlertDialog().getContext();
		while (shownOn instanceof ContextWrapper && !(shownOn instanceof Activity)) {
			shownOn = ((ContextWrapper) shownOn).getBaseContext();
		}
		assertEquals(found, shownOn);
		assertTrue(rows(list(found)).toString(), !rows(list(found)).toString().contains("|"));

		// no channel and no type: both messages, one a line
		EventSearchFilterActivity filter = Robolectric.buildActivity(EventSearchFilterActivity.class, null).setup().get();
		check(filter, R.id.filter_channel_layout);
		check(filter, R.id.filter_event_layout);
		filter.findViewById(R.id.filter_ok).performClick();
		assertEquals("Please choose at least one channel.\nPlease choose at least one event type.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Playback of channel 1 from today's midnight, as the filter offers it, then back at the first picture. */
	private Nvr.Play playToday(PlaybackActivity[] player) throws Exception {
		PlaybackFilterActivity filter = Robolectric.buildActivity(PlaybackFilterActivity.class, fromLiveView(R.id.tab_playback)).setup().get();
		assertEquals("Front door", text(filter, R.id.filter_channel));
		assertEquals("00:00", text(filter, R.id.filter_start));
		click(filter, R.id.filter_ok);
		return play(shadowOf(filter).getNextStartedActivity(), player);
	}

	@Test
	public void playsRecordingByDateTimeAndChannel() throws Exception {
		ShadowAudioTrack.addAudioDataListener(sound);
		PlaybackActivity[] player = new PlaybackActivity[1];
		Nvr.Play play = playToday(player);
		PlaybackActivity a = player[0];
		assertEquals("Front door", text(a, R.id.ch_name));
		// the filter keeps the seconds of the minute it opened in: the recording starts at 00:00:ss
		int start = shown(a) - (int) play.pos;
		waitFor(() -> shown(a) >= start + 2);
		assertTrue(Math.abs(shown(a) - start - play.pos) <= 1);
		audio(a);
		waitFor(() -> pcm.get() > 8000);

		// opened with no recording named: an empty player that opens and closes
		ActivityController<PlaybackActivity> none = Robolectric.buildActivity(PlaybackActivity.class).setup();
		assertEquals(View.INVISIBLE, none.get().findViewById(R.id.play_speed).getVisibility());
		none.pause().stop().destroy();
	}

	@Test
	public void controlsChangeWhatTheRecorderSends() throws Exception {
		ShadowAudioTrack.addAudioDataListener(sound);
		PlaybackActivity[] player = new PlaybackActivity[1];
		Nvr.Play play = playToday(player);
		PlaybackActivity a = player[0];
		int start = shown(a) - (int) play.pos;

		String[] labels = {"2X", "4X", "8X", "16X", "16X"};
		for (String label : labels) {
			click(a, R.id.btn_forward);
			assertEquals(label, text(a, R.id.play_speed));
		}
		waitFor(() -> play.speed == 16);
		for (String label : new String[] {"8X", "4X", "2X", "", "1/2X", "1/4X", "1/4X"}) {
			click(a, R.id.btn_backward);
			assertEquals(label.isEmpty() ? View.INVISIBLE : View.VISIBLE, a.findViewById(R.id.play_speed).getVisibility());
			assertTrue(label.isEmpty() || label.equals(text(a, R.id.play_speed)));
		}
		waitFor(() -> play.speed == 0.25);
		click(a, R.id.btn_forward);
		click(a, R.id.btn_forward);
		waitFor(() -> play.speed == 1);

		// sound: on, then off
		audio(a);
		assertEquals(a.getString(R.string.audio_on), shadowOf(a).getOptionsMenu().findItem(R.id.action_audio).getTitle().toString());
		waitFor(() -> pcm.get() > 4000);
		audio(a);
		assertEquals(a.getString(R.string.audio_off), shadowOf(a).getOptionsMenu().findItem(R.id.action_audio).getTitle().toString());
		Thread.sleep(300);
		long heard = pcm.get();
		Thread.sleep(600);
		assertEquals(heard, pcm.get());

		click(a, R.id.btn_pause);
		waitFor(() -> play.paused);
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_play).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btn_pause).getVisibility());
		Thread.sleep(300);
		int frames = play.frames;
		double at = play.pos;
		Thread.sleep(500);
		assertEquals(frames, play.frames);

		click(a, R.id.btn_next);
		waitFor(() -> play.frames == frames + 1 && Math.abs(play.pos - at - 0.2) < 0.01);
		click(a, R.id.btn_prev);
		waitFor(() -> play.frames == frames + 2 && Math.abs(play.pos - at) < 0.01);

		SeekBar bar = a.findViewById(R.id.play_seek);
		int to = bar.getMax() / 2;
		bar.setProgress(to);
		a.onStopTrackingTouch(bar);
		waitFor(() -> play.pos == to && play.paused);
		click(a, R.id.btn_play);
		waitFor(() -> !play.paused && Math.abs(shown(a) - start - to) <= 2);

		click(a, R.id.btn_playback);
		waitFor(() -> play.speed == -1);
		assertEquals(View.GONE, a.findViewById(R.id.btn_playback).getVisibility());
		int before = shown(a);
		waitFor(() -> shown(a) < before - 1);
	}
}
