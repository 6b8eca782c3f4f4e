/*
 * Checks that ImagePagerIndicator, built from layout attributes naming two drawables and the
 * pager's id, finds that pager and draws one mark per page with the current page's mark unlike the
 * others. With three pages it expects a width of 96 px, and the middle of each 32 px cell is
 * sampled. It must keep following page changes after being taken off the screen and put back.
 * Native graphics mode makes drawing produce real pixels.
 */
package com.Generic.list.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.Generic.NVRMobileV2.NvrTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePagerIndicatorTest extends NvrTestCase {
	@Test
	public void indicatorFollowsThePager() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ViewPager pager = new ViewPager(activity);
		// The pager gets android.R.id.list so the indicator's labelFor value "@android:id/list"
		// points at it.
		pager.setId(android.R.id.list);
		// Three empty pages; isViewFromObject compares identity because instantiateItem returns
		// the page view itself.
		pager.setAdapter(new PagerAdapter() {
			public int getCount() { return 3; }
			public boolean isViewFromObject(View view, Object object) { return view == object; }
			public Object instantiateItem(ViewGroup container, int position) {
				View page = new View(activity);
				container.addView(page);
				return page;
			}
			public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View) object); }
		});
		// as declared in a layout: indicator, fixed marks, and the pager it follows
		ImagePagerIndicator indicator = new ImagePagerIndicator(activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.drawableTop, "@drawable/state_connected")
				.addAttribute(android.R.attr.drawableBottom, "@drawable/state_disconnected")
				.addAttribute(android.R.attr.labelFor, "@android:id/list").build());
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the pager spans the width at 200 px high,
		// and the indicator wraps its marks.
		root.addView(pager, new LinearLayout.LayoutParams(-1, 200));
		root.addView(indicator, new LinearLayout.LayoutParams(-2, -2));
		activity.setContentView(root);
		ShadowLooper.idleMainLooper();
		// Three pages at 32 px each gives 96, with mark centres at x 16, 48 and 80 as sampled by
		// marks.
		assertEquals(96, indicator.getWidth());

		pager.setCurrentItem(2, false);
		int[] marks = marks(indicator);
		// On page 2 the two other marks must match and the last must differ; on page 0 marks 1 and
		// 2 must match and mark 0 must differ.
		assertEquals(marks[0], marks[1]);
		assertNotEquals(marks[0], marks[2]);
		pager.setCurrentItem(0, false);
		marks = marks(indicator);
		assertEquals(marks[1], marks[2]);
		assertNotEquals(marks[0], marks[2]);

		// taken off the screen, the indicator no longer hears the pages change; put back, it follows again
		root.removeView(indicator);
		// The adapter change fires while the indicator is off screen; after it is added back,
		// moving to page 2 must again mark the last page.
		pager.getAdapter().notifyDataSetChanged();
		root.addView(indicator, new LinearLayout.LayoutParams(-2, -2));
		pager.setCurrentItem(2, false);
		marks = marks(indicator);
		assertEquals(marks[0], marks[1]);
		assertNotEquals(marks[0], marks[2]);
	}

	/** Colours drawn at the middle of each page's mark. */
	private static int[] marks(View indicator) {
		// Idling first lets the redraw and layout posted by the page change run before the
		// indicator is drawn into a bitmap of its own size.
		ShadowLooper.idleMainLooper();
		Bitmap b = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
		indicator.draw(new Canvas(b));
		return new int[] {b.getPixel(16, 16), b.getPixel(48, 16), b.getPixel(80, 16)};
	}
}
