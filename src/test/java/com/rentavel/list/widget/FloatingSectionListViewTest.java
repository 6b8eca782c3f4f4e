/*
 * Checks that a FloatingSectionListView fed by an EntryListAdapter keeps a section header painted
 * at the top of the list once it has scrolled. The test builds sections A and B of 20 entries each
 * and makes every header red through the resource provider. It then attaches the list to an
 * activity and asks topColour for the colour at the top left after scrolling to row 5. topColour
 * is public and static so the other package's test can run the same pixel check.
 */
package com.rentavel.list.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.Generic.NVRMobileV2.NvrTestCase;
import com.rentavel.list.Entry;
import com.rentavel.list.EntryList;
import com.rentavel.list.EntryListAdapter;
import com.rentavel.list.EntrySection;
import com.rentavel.list.SimpleResourceProvider;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * NATIVE graphics make Robolectric really rasterise draw calls, so the pixel that topColour reads
 * is what the list painted.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatingSectionListViewTest extends NvrTestCase {
	/** Colour at the top left of the list as drawn, after scrolling to row. */
	public static int topColour(android.widget.ListView list, int row) {
		list.setSelection(row);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(row, list.getFirstVisiblePosition());
		Bitmap b = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
		list.draw(new Canvas(b));
		return b.getPixel(1, 1);
	}

	@Test
	public void currentSectionHeaderFloatsOverTheTop() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		EntryList<Entry> data = new EntryList<>();
		for (String name : new String[] {"A", "B"}) {
			int section = data.addEntrySection(name);
			for (int i = 0; i < 20; i++) data.addEntry(new Entry(name + i), section);
		}
		EntryListAdapter adapter = new EntryListAdapter(activity, new SimpleResourceProvider() {
			@Override
			public View createSectionView(int index, EntrySection section, Context context, View convertView, ViewGroup parent) {
				View header = super.createSectionView(index, section, context, convertView, parent);
				header.setBackgroundColor(Color.RED);
				return header;
			}
		});
		adapter.setBackEntryEnabled(false);
		adapter.setData(data, Uri.EMPTY);
		FloatingSectionListView list = new FloatingSectionListView(activity);
		list.setAdapter(adapter);
		// Attaching the list gives it a size, and Bitmap.createBitmap in topColour rejects a zero
		// width or height.
		activity.setContentView(list);
		assertEquals(Color.RED, topColour(list, 5));
	}
}
