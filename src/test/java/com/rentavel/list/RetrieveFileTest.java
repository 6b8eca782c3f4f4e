package com.rentavel.list;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.rentavel.list.dropbox.DropboxEntryClient;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RetrieveFileTest extends ListTestCase {
	@Test
	public void retrievesOverHttpFtpDataAndDropbox() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File root = folder("a.jpg");
		byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, '\r', '\n', 0, (byte) 0xFF, (byte) 0xD9};
		Files.write(new File(root, "a.jpg").toPath(), jpeg);
		startFtp(root);
		System.setProperty("dropbox.root", root.getPath());
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/a.jpg", x -> {
			x.sendResponseHeaders(200, jpeg.length);
			x.getResponseBody().write(jpeg);
			x.close();
		});
		http.start();
		String dropbox = "dropbox://key6:secret@dropbox/a.jpg";
		DropboxEntryClient.getDropboxController(context, Uri.parse(dropbox)).logIn(Robolectric.setupActivity(FragmentActivity.class));
		DropboxEntryClient.getDropboxController(context, Uri.parse(dropbox)).checkLogInStatus();

		String[] sources = {"http://127.0.0.1:" + http.getAddress().getPort() + "/a.jpg", ftpUri("pass", "/a.jpg"),
				"data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg), dropbox};
		for (String source : sources) {
			File got = new File(context.getCacheDir(), "got");
			Uri uri = Uri.parse(source);
			assertEquals(source, 0, EntryClientManager.getInstance(context).getClient(uri).retrieveFile(got, uri));
			assertArrayEquals(source, jpeg, Files.readAllBytes(got.toPath()));
			got.delete();
		}
		http.stop(0);

		// a missing file and a refused login over FTP are reported as failures
		for (String source : new String[] {ftpUri("pass", "/missing.jpg"), ftpUri("wrong", "/a.jpg")}) {
			Uri uri = Uri.parse(source);
			assertEquals(source, ErrorCode.CONNECTION_FAILED,
					EntryClientManager.getInstance(context).getClient(uri).retrieveFile(new File(context.getCacheDir(), "got"), uri));
		}
	}
}
