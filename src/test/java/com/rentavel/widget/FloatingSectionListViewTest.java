/*
 * Runs the same floating-header check against a hand-written SectionListView.SectionListAdapter:
 * two sections of 20 padded TextView rows whose headers are painted red, scrolled to row 5 by the
 * shared topColour.
 */
package com.rentavel.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Generic.NVRMobileV2.NvrTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatingSectionListViewTest extends NvrTestCase {
	@Test
	public void currentSectionHeaderFloatsOverTheTop() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		FloatingSectionListView list = new FloatingSectionListView(activity);
		list.setAdapter(new SectionListView.SectionListAdapter() {
			public int getSectionCount() { return 2; }
			public int getChildCount(int section) { return 20; }
			public View getChildView(int section, int position, View convertView, ViewGroup parent) {
				TextView row = new TextView(activity);
				row.setText("row " + position);
				row.setPadding(0, 30, 0, 30);
				return row;
			}
			public View getSectionView(int section, View convertView, ViewGroup parent) {
				// Headers reuse the row view with position -1, so each reads "row -1" before it is
				// turned red.
				View header = getChildView(section, -1, null, parent);
				header.setBackgroundColor(Color.RED);
				return header;
			}
			public Object getChildItem(int section, int position) { return null; }
			public Object getSectionItem(int section) { return null; }
			// Child ids restart at 0 in each section, so both sections give ids 0 to 19.
			public long getChildItemId(int section, int position) { return position; }
			public long getSectionItemId(int section) { return section; }
		});
		activity.setContentView(list);
		// Named in full because both test classes are called FloatingSectionListViewTest.
		assertEquals(Color.RED, com.rentavel.list.widget.FloatingSectionListViewTest.topColour(list, 5));
	}
}
