package com.rentavel.list.setting;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentavel.list.ListTestCase;
import com.rentavel.list.SimpleEntryListFragment;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SourceEditorTest extends ListTestCase {
	/** A calling program's editor for local folders: fields "title" and "path". */
	public static class FolderEditor extends SourceEditor {
		@Override
		protected void onCreateAttributeViews(Context context) {
			for (String key : new String[] {"title", "path"}) {
				EditText edit = new EditText(context);
				addAttributeView(key, edit, edit);
			}
		}

		@Override
		protected void onLoadData(Uri data, Map<String, String> values) {
			values.put("path", data.getPath());
		}

		@Override
		protected String getTitle(Context context) {
			return "Folder";
		}

		@Override
		protected String onCreateTargetUri(Map<String, String> values) {
			return "file://" + values.get("path");
		}
	}

	public static class EditorFragment extends BaseSourceEditorFragment {
		@Override
		public View onCreateItemView(SourceEditorEntry entry, View convertView, ViewGroup parent) {
			TextView text = new TextView(parent.getContext());
			text.setText(entry.clientSchema);
			return text;
		}

		@Override
		public View onCreateSettingView(LayoutInflater inflater, ViewGroup parent, SourceEditorEntry entry) {
			return new LinearLayout(parent.getContext());
		}

		@Override
		public AdapterView<ListAdapter> onCreateListView(Context context) {
			return new ListView(context);
		}

		@Override
		public ViewGroup findAttributeContainer(View settingView) {
			return (ViewGroup) settingView;
		}
	}

	@Test
	public void addsSourceInItsEditorAndListsItsTarget() throws Exception {
		File root = folder("a.txt");
		SourceManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).registerEditor("file", FolderEditor.class, 0, 0);
		EditorFragment editor = new EditorFragment();
		editor.setArguments((Uri) null);
		add(editor);
		ViewGroup view = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// the user picks the file editor, types the folder and saves
		((ListView) view.getChildAt(1)).performItemClick(null, 0, 0);
		ViewGroup fields = (ViewGroup) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
		assertEquals("Folder", ((EditText) fields.getChildAt(0)).getText().toString());
		((EditText) fields.getChildAt(1)).setText(root.getPath());
		editor.commit(activity);

		SimpleEntryListFragment list = show(new SimpleEntryListFragment(), "source:///Folder");
		assertEquals(Uri.parse("file://" + root), list.getUri());
		assertEquals(List.of("a.txt"), titles(list));

		// opened again for editing, the entry keeps its title
		EditorFragment again = new EditorFragment();
		again.setArguments(SourceManager.createUri("/Folder"));
		add(again);
		view = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		fields = (ViewGroup) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
		assertEquals("Folder", ((EditText) fields.getChildAt(0)).getText().toString());
		again.commit(activity);
		SourceEntry saved = SourceManager.getInstance(activity).getBookshelfEntry("/Folder");
		assertEquals("Folder", saved.getTitle());
		assertEquals("source:///Folder", saved.getUri());

		// a new title is saved after the editor's view is gone, and the view comes back alone
		((EditText) fields.getChildAt(0)).setText("Pictures");
		activity.getSupportFragmentManager().beginTransaction().detach(again).commitNow();
		again.commit(activity);
		assertEquals("Pictures", SourceManager.getInstance(activity).getBookshelfEntry("/Folder").getTitle());
		activity.getSupportFragmentManager().beginTransaction().attach(again).commitNow();
		assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
	}
}
