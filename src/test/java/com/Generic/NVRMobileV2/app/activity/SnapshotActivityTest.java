/*
 * Checks that the snapshot screen shows a bitmap passed in through its intent at a quarter of its
 * size. It also checks that the save menu item writes one image file, shows a toast and closes the
 * screen. A second screen built with no bitmap must report a failure when saving, write nothing
 * and still close.
 */
package com.Generic.NVRMobileV2.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.RentavelApplication;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SnapshotActivityTest {

	@Test
	public void showsTheGivenSnapshotShrunkAndSavesIt() {
		// A 1280x720 solid red bitmap; a quarter of each side gives the 320x180 checked below, and
		// the centre pixel (160, 90) must still be red after scaling.
		Bitmap b = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		RentavelApplication app = RentavelApplication.getInstance();
		SnapshotActivity a = Robolectric.buildActivity(SnapshotActivity.class, SnapshotActivity.createIntent(app, b)).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.snapshot_image)).getDrawable()).getBitmap();
		assertEquals(320, shown.getWidth());
		assertEquals(180, shown.getHeight());
		assertEquals(Color.RED, shown.getPixel(160, 90));

		shadowOf(a).clickMenuItem(R.id.action_save);
		assertEquals(a.getString(R.string.snapshot_saved), ShadowToast.getTextOfLatestToast());
		// Saved images are expected under Pictures/<app name> on external storage; exactly one
		// non-empty file must be there after the first save.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/" + a.getString(R.string.app_name)).listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);
		assertTrue(a.isFinishing());

		// no snapshot given: saving says it failed and writes nothing
		SnapshotActivity none = Robolectric.buildActivity(SnapshotActivity.class, SnapshotActivity.createIntent(app, null)).setup().get();
		shadowOf(none).clickMenuItem(R.id.action_save);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error saving image file"));
		// The folder from the first save still holds a single file, so the failed save added
		// nothing.
		assertEquals(1, saved[0].getParentFile().listFiles().length);
		assertTrue(none.isFinishing());
	}
}
