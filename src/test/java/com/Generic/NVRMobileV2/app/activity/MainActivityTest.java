/*
 * Checks the home screen with no NVR added: five action-bar tabs match five pager pages, NVR first
 * and Settings last, the first fragment is the NVR list, and the add menu item starts
 * AddNvrActivity.
 */
package com.Generic.NVRMobileV2.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;

import androidx.viewpager.widget.ViewPager;

import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.app.fragment.MainListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsToHomeScreenWithFivePages() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling the main looper runs posted work, so the tabs and fragments exist before they are
		// counted.
		ShadowLooper.idleMainLooper();
		ActionBar bar = activity.getActionBar();
		assertEquals(5, bar.getTabCount());
		assertEquals(activity.getString(R.string.title_nvr), bar.getTabAt(0).getText().toString());
		assertEquals(activity.getString(R.string.title_setting), bar.getTabAt(4).getText().toString());
		ViewPager pager = activity.findViewById(R.id.pager);
		assertEquals(5, pager.getAdapter().getCount());
		assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof MainListFragment);
		// clickMenuItem returns true only if the activity handled the item; the started intent is
		// read from the shadow, not launched.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_add));
		assertEquals(AddNvrActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
