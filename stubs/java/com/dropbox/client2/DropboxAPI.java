// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2), which can't be had here: serves a local folder (system property "dropbox.root", default <tmp>/dropbox) as the Dropbox account.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class DropboxAPI {

	/**
	 * A file or folder; path starts with '/'.
	 */
	public static class Entry {
		public String path;
		public boolean isDir;
		public String mimeType;
		/** Folder contents; empty for a file. */
		public List<Entry> contents = new ArrayList<Entry>();

		Entry(String path, File file) {
			this.path = path;
			isDir = file.isDirectory();
			mimeType = isDir ? null : URLConnection.guessContentTypeFromName(file.getName());
		}

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	private final Session mSession;
	private final File mRoot;

	public DropboxAPI(Session session) {
		mSession = session;
		mRoot = new File(System.getProperty("dropbox.root", new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()));
	}

	public Session getSession() {
		return mSession;
	}

	/**
	 * Failures here are plain DropboxExceptions, whereas the Dropbox SDK throws its subclasses
	 * DropboxUnlinkedException for an unlinked session and DropboxServerException (status 404) for
	 * a missing path.
	 */
	private File getFile(String path) throws DropboxException {
		if (!mSession.isLinked()) {
			throw new DropboxException("Session not linked");
		}
		File file = new File(mRoot, path == null ? "" : path);
		if (!file.exists()) {
			throw new DropboxException("Not found: " + path);
		}
		return file;
	}

	public Entry metadata(String path) throws DropboxException {
		File file = getFile(path);
		String base = path == null ? "/" : path.endsWith("/") ? path : path + "/";
		Entry entry = new Entry(path, file);
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				entry.contents.add(new Entry(base + child.getName(), child));
			}
		}
		return entry;
	}

	public InputStream getFileStream(String path) throws DropboxException {
		try {
			return new FileInputStream(getFile(path));
		} catch (FileNotFoundException e) {
			throw new DropboxException(e.getMessage());
		}
	}
}
