package com.rentavel.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.Generic.NVRMobileV2.NvrTestCase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.robolectric.Robolectric;

/** Hosts list fragments in a plain activity, as a calling program does, and serves folders over FTP. */
public abstract class ListTestCase extends NvrTestCase {
	protected FragmentActivity activity;
	protected int loads;
	private FtpServer ftp;
	private int ftpPort;

	@After
	public void stopFtp() {
		if (ftp != null) ftp.stop();
	}

	protected <F extends Fragment> F add(F fragment) {
		activity = Robolectric.setupActivity(FragmentActivity.class);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return fragment;
	}

	/** Shows the list of uri and waits for its first load. */
	protected <F extends BaseEntryListFragment<?>> F show(F list, String uri) throws InterruptedException {
		loads = 0;
		list.setArguments(uri);
		list.setOnLoadFinishedListener((f, data) -> loads++);
		add(list);
		awaitLoads(1);
		return list;
	}

	protected void awaitLoads(int n) throws InterruptedException {
		waitFor(() -> loads >= n);
	}

	/** Taps the row titled title. */
	protected static void click(BaseEntryListFragment<?> list, String title) {
		ListAdapter a = list.getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) != null && title.equals(((Entry) a.getItem(i)).getTitle())) {
				list.getListView().performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Titles of the entries the list shows, sorted. */
	protected static List<String> titles(BaseEntryListFragment<?> list) {
		ListAdapter a = list.getListView().getAdapter();
		List<String> t = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) != null) t.add(((Entry) a.getItem(i)).getTitle());
		}
		Collections.sort(t);
		return t;
	}

	/** The list's error view (added after the list and loading views) shows. */
	protected static boolean errorShown(BaseEntryListFragment<?> list) {
		ViewGroup frame = (ViewGroup) list.getView();
		return frame.getChildCount() == 3 && frame.getChildAt(2).getVisibility() == View.VISIBLE
				&& list.getListView().getVisibility() != View.VISIBLE;
	}

	/** A new folder holding the given files (paths with '/'), each containing its own path. */
	protected static File folder(String... files) throws Exception {
		File root = Files.createTempDirectory("list").toFile();
		for (String f : files) {
			File file = new File(root, f);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), f.getBytes());
		}
		return root;
	}

	/** Serves root over FTP on loopback to "user" with password "pass". */
	protected void startFtp(File root) throws Exception {
		FtpServerFactory server = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(ftpPort = freePort());
		server.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("pass");
		user.setHomeDirectory(root.getPath());
		server.getUserManager().save(user);
		ftp = server.createServer();
		ftp.start();
	}

	protected String ftpUri(String password, String path) {
		return "ftp://user:" + password + "@127.0.0.1:" + ftpPort + path;
	}
}
