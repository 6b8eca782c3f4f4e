package com.rentavel.list.example;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.rentavel.list.SimpleEntryListFragment;

/**
 * Example of a calling program: one screen with two SimpleEntryListFragments, a local folder above
 * and an FTP folder below. Their URIs come from the extras "file" (file:///path) and "ftp"
 * (ftp://user:pass@host[:port]/path); a missing extra leaves its list out.
 */
public class EntryListExampleActivity extends FragmentActivity {
	public static final String EXTRA_FILE = "file";
	public static final String EXTRA_FTP = "ftp";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		setContentView(root);
		addList(root, 1, getIntent().getStringExtra(EXTRA_FILE), savedInstanceState == null);
		addList(root, 2, getIntent().getStringExtra(EXTRA_FTP), savedInstanceState == null);
	}

	private void addList(LinearLayout root, int id, String uri, boolean create) {
		if (uri == null) {
			return;
		}
		FrameLayout frame = new FrameLayout(this);
		frame.setId(id);
		root.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		// A recreated activity gets its retained fragments back from the fragment manager.
		if (create) {
			SimpleEntryListFragment fragment = new SimpleEntryListFragment();
			fragment.setArguments(uri);
			getSupportFragmentManager().beginTransaction().add(id, fragment).commit();
		}
	}
}
