/*
 * Runs a JDK HttpServer on loopback that echoes each request's method, URI, Authorization header
 * and body, and checks the UrlUtil and HttpSocketUtil helpers against it. User info in the URL
 * must become Basic auth for GET and both POST helpers, while PUT is expected to send none.
 * Multipart posts must carry a field and a file, and the socket post must send a UTF-8 body. Path
 * /digest acts as a Digest camera with realm nvr, nonce abc and qop auth, answering OK only to a
 * matching response built by Digest_Encode for POST and for GET.
 */
package com.rentavel.lib.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Generic.NVRMobileV2.NvrTestCase;
import com.rentavel.lib.digest.Digest_Encode;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class HttpHelpersTest extends NvrTestCase {
	static String md5(String s) throws Exception {
		// MD5 of the UTF-8 bytes, written as lowercase hex, the form the Digest hashes below are
		// compared in.
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
	}

	@Test
	public void getPostPutRawPostAndDigestWithUserInfo() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			// Null when the request has no Authorization header; the echo then shows "null", as
			// the PUT check expects.
			String auth = x.getRequestHeaders().getFirst("Authorization");
			String r = x.getRequestMethod() + " " + x.getRequestURI() + " " + auth + " " + new String(x.getRequestBody().readAllBytes(), UTF_8);
			x.getResponseHeaders().set("Connection", "close");
			if (x.getRequestURI().getPath().equals("/digest")) {
				// an Axis-like camera: Digest challenge, then checks the answer (qop auth)
				Map<String, String> f = new HashMap<>();
				// Strips "Digest " and splits on commas into key=value pairs without quotes,
				// splitting at the first = only; a Basic header yields no fields, so the check
				// below fails and the reply is 401 with the challenge.
				for (String kv : (auth.startsWith("Digest ") ? auth.substring(7) : "").split(",")) {
					if (kv.contains("=")) f.put(kv.split("=", 2)[0].trim(), kv.split("=", 2)[1].replace("\"", ""));
				}
				try {
					// HA1 = md5("u:nvr:p"), HA2 = md5(method + ":/digest"), and the expected
					// response is md5(HA1:abc:nc:cnonce:auth:HA2), so the method used changes the
					// hash.
					r = md5(md5("u:nvr:p") + ":abc:" + f.get("nc") + ":" + f.get("cnonce") + ":auth:" + md5(x.getRequestMethod() + ":/digest")).equals(f.get("response")) ? "OK" : "Unauthorized";
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				// The challenge header goes out on every /digest reply, including the one that
				// says OK.
				x.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"nvr\", nonce=\"abc\", qop=\"auth\"");
			}
			// an HTTP/1.1 server refuses a request without Host
			if (!x.getRequestHeaders().containsKey("Host")) r = "Bad Request";
			// The length is taken in bytes, not characters, because é takes two bytes in UTF-8.
			x.sendResponseHeaders(r.equals("Unauthorized") ? 401 : 200, r.getBytes(UTF_8).length);
			x.getResponseBody().write(r.getBytes(UTF_8));
			x.close();
		});
		http.start();
		String url = "http://u:p@127.0.0.1:" + http.getAddress().getPort();
		List<org.apache.http.NameValuePair> form = List.of(new BasicNameValuePair("x", "1"));
		// dTpw is the Base64 of "u:p"; a GET has an empty body, so the echo ends with a space.
		assertEquals("GET /a?b=1 Basic dTpw ", UrlUtil.getString(url + "/a?b=1"));
		assertEquals("POST /f Basic dTpw x=1", UrlUtil.postString(url + "/f", form));
		assertEquals("PUT /p null x=1", UrlUtil.putString(url + "/p", form));
		File file = new File(Files.createTempDirectory("up").toFile(), "a.txt");
		Files.write(file.toPath(), "file body".getBytes(UTF_8));
		// The second list names file fields by path; the echo must contain the field name, the é,
		// the file name a.txt and the file's content.
		String multipart = UrlUtil.postString(url + "/m", List.of(new BasicNameValuePair("x", "\u00e9")), List.of(new BasicNameValuePair("f", file.getPath())));
		assertTrue(multipart, multipart.contains("name=\"x\"") && multipart.contains("\u00e9") && multipart.contains("filename=\"a.txt\"") && multipart.contains("file body"));
		assertEquals("POST /s?k=1 Basic dTpw k=\u00e9", HttpSocketUtil.postString(url + "/s?k=1", "k=\u00e9"));

		// A post with no headers gets the 401 challenge; the raw socket reply, status and headers
		// included, is what Digest_Encode receives as the challenge.
		String challenge = new String(HttpSocketUtil.postSocket(url + "/digest", null, null, false).getInputStream().readAllBytes(), UTF_8);
		HashMap<String, String> header = new HashMap<>();
		// Host is put into the header map by hand; without it the server answers Bad Request.
		header.put("Host", "127.0.0.1:" + http.getAddress().getPort());
		header.put("Authorization", "Digest " + Digest_Encode.Digest_Encode("POST", "u", "p", "/digest", challenge));
		assertEquals("OK", HttpSocketUtil.postString(url + "/digest", header, ""));
		// a GET hashes its own method
		java.net.HttpURLConnection get = (java.net.HttpURLConnection) new java.net.URL(url.replace("u:p@", "") + "/digest").openConnection();
		get.setRequestProperty("Authorization", "Digest " + Digest_Encode.Digest_Encode("GET", "u", "p", "/digest", challenge));
		assertEquals(200, get.getResponseCode());
		http.stop(0);
	}
}
