/*
 * Performs HTTP GET, POST and PUT through Apache HttpClient and returns the response body as a
 * stream, or as a UTF-8 String read by StreamUtil. User info in the URL is removed from the
 * request URL and supplied as a credentials provider. For GET and POST it is also sent as a
 * preemptive Basic Authorization header. GET treats any status other than 200 as failure, while
 * POST and PUT only log it and still return the body. Failures are printed and reported as null
 * rather than thrown, and without a supplied client each call builds a new DefaultHttpClient.
 */
package com.rentavel.lib.utils;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class UrlUtil {

	public static boolean IsFixUrl;

	public static String encodePath(String es) {
		LogUtil.v(es);
		String rs = "";
		try {
			int c = 0;
			// Encodes each slash-separated segment on its own so the slashes stay literal.
			// URLEncoder uses form encoding, which turns spaces into "+", so those become %20,
			// while a real plus is already %2B. Example: "a b/c+d" gives "a%20b/c%2Bd".
			while ((c = es.indexOf("/", c)) != -1) {
				rs += URLEncoder.encode(es.substring(0, c), "UTF-8").replaceAll("\\+", "%20") + "/";
				c++;
				es = es.substring(c);
				c = 0;
			}
			// The segment after the last slash is encoded the same way; after a trailing slash it
			// is empty and adds nothing.
			rs += URLEncoder.encode(es.substring(0), "UTF-8").replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e("UnsupportedEncodingException");
		}
		return rs;
	}

	public static String getAuth(String s) {
		int x1 = s.indexOf("://");
		if (x1 == -1)
			return null;
		int x2 = s.indexOf("@", x1 + 3);
		if (x2 == -1)
			return null;
		return s.substring(x1 + 3, x2);
	}

	public static String removeAuth(String s) {
		String auth = getAuth(s);
		if (auth == null)
			return s;
		// String.replace removes every occurrence of "auth@", not only the first.
		return s.replace(auth + "@", "");
	}

	public static String getBasicAuth(String url) {
		try {
			// getUserInfo keeps the URL's raw text, so percent-escapes are not decoded. NO_WRAP
			// keeps the encoded value on one header line: "u:p" becomes "dTpw".
			String userInfo = new URL(url).getUserInfo();
			if (userInfo != null) {
				return new String(Base64.encode(userInfo.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null when there is no user info. split drops trailing empty strings, so "user:"
	 * gives length 1 and therefore no provider. The credentials apply to the URL's own host and port.
	 */
	private static CredentialsProvider getCredentialsFromUrl(URL url) throws MalformedURLException {
		CredentialsProvider provider = null;
		if (url.getUserInfo() != null) {
			// Only the parts before the first and second colon are used, so a password containing
			// a colon is cut short.
			String[] auth = url.getUserInfo().split(":");
			if (auth.length == 1)
				return provider;
			if (auth[0] == null)
				auth[0] = "";
			if (auth[1] == null)
				auth[1] = "";

			LogUtil.v("User: " + auth[0]);
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(auth[0], auth[1]);
			// getPort is -1 when the URL names no port, which AuthScope treats as any port.
			AuthScope scope = new AuthScope(url.getHost(), url.getPort());
			provider = new BasicCredentialsProvider();
			provider.setCredentials(scope, credentials);
		}
		return provider;
	}

	public static InputStream getInputStream(String url) {
		return getInputStream(null, url);
	}

	public static InputStream getInputStream(AbstractHttpClient httpClient, String url) {
		try {
			URL urlObj = new URL(url);
			// The 30-second connect and read timeouts apply only to a client created here. A
			// passed-in client keeps its own settings, but its credentials provider is replaced
			// whenever the URL carries credentials.
			if (httpClient == null) {
				httpClient = new DefaultHttpClient();
				HttpParams httpParams = httpClient.getParams();
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			}
			CredentialsProvider provider = getCredentialsFromUrl(urlObj);
			if (provider != null) {
				httpClient.setCredentialsProvider(provider);
			}
			String httpURL = null;
			if (urlObj.getPort() > 0)
				httpURL = urlObj.getProtocol() + "://" + urlObj.getHost() + ":" + urlObj.getPort() + urlObj.getFile();
			else
				httpURL = urlObj.getProtocol() + "://" + urlObj.getHost() + urlObj.getFile();
			LogUtil.v("getInputStream", httpURL);

			HttpGet httpRequest = new HttpGet(httpURL);

			// The header goes out with the first request, so the server does not need to issue a
			// challenge first.
			String auth = getBasicAuth(url);
			if (auth != null)
				httpRequest.addHeader("Authorization", "Basic " + auth);

			HttpResponse hr = httpClient.execute(httpRequest);
			int status = hr.getStatusLine().getStatusCode();
			// Any other status, including 201 or 204, throws and is caught below, so the caller
			// gets null.
			if (status != HttpStatus.SC_OK) {
				throw new HttpRuntimeException(status);
			}
			return hr.getEntity().getContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getString(AbstractHttpClient httpClient, String url) {
		// Passing null uses a fresh client with 30-second timeouts.
		InputStream is = getInputStream(httpClient, url);
		if (is != null) {
			try {
				// The body is decoded as UTF-8 whatever charset the response declares.
				return StreamUtil.toString(is);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String getString(String url) {
		return getString(null, url);
	}

	private static InputStream postInputStream(AbstractHttpClient httpClient, String url, HttpEntity he) {
		try {
			URL urlObj = new URL(url);
			// A client created here gets no timeouts, unlike in getInputStream.
			if (httpClient == null)
				httpClient = new DefaultHttpClient();

			CredentialsProvider provider = getCredentialsFromUrl(urlObj);
			if (provider != null) {
				httpClient.setCredentialsProvider(provider);
			}
			String httpURL = null;
			if (urlObj.getPort() > 0) {
				httpURL = urlObj.getProtocol() + "://" + urlObj.getHost() + ":" + urlObj.getPort() + urlObj.getFile();
			} else {
				httpURL = urlObj.getProtocol() + "://" + urlObj.getHost() + urlObj.getFile();
			}
			LogUtil.v("postInputStream", httpURL);
			HttpPost httppost = new HttpPost(httpURL);
			httppost.setEntity(he);

			String auth = getBasicAuth(url);
			if (auth != null)
				httppost.addHeader("Authorization", "Basic " + auth);

			HttpResponse hr = httpClient.execute(httppost);
			int status = hr.getStatusLine().getStatusCode();
			// Error statuses are only logged; the body, such as an error page, is still returned
			// to the caller.
			if (status != HttpStatus.SC_OK) {
				LogUtil.e("Post Status Error: " + status);
			}
			return hr.getEntity().getContent();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static InputStream postInputStream(AbstractHttpClient httpClient, String url, List<NameValuePair> params) {
		try {
			// Sends the pairs as an application/x-www-form-urlencoded body in UTF-8.
			return postInputStream(httpClient, url, new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static InputStream postInputStream(String url, List<NameValuePair> params) {
		return postInputStream(null, url, params);
	}

	private static InputStream postInputStream(String url, List<NameValuePair> text, List<NameValuePair> files) {
		try {
			// Text pairs become UTF-8 string parts, and for file pairs the value is a local path
			// read into a file part. Null lists are skipped, and a fresh client is always used.
			MultipartEntity mpe = new MultipartEntity();
			if (text != null)
				for (NameValuePair p : text) {
					mpe.addPart(p.getName(), new StringBody(p.getValue(), java.nio.charset.Charset.forName(HTTP.UTF_8)));
				}
			if (files != null)
				for (NameValuePair p : files) {
					mpe.addPart(p.getName(), new FileBody(new File(p.getValue())));
				}
			return postInputStream(null, url, mpe);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static InputStream postInputStream(AbstractHttpClient httpClient, String url, String data) {
		try {
			// The raw string is sent as the body without form encoding.
			return postInputStream(httpClient, url, new StringEntity(data, "UTF8"));
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static InputStream postInputStream(String url, String data) {
		return postInputStream(null, url, data);
	}

	public static String postString(AbstractHttpClient httpClient, String url, List<NameValuePair> params) {
		InputStream is = postInputStream(httpClient, url, params);
		if (is != null) {
			try {
				return StreamUtil.toString(is);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	public static String postString(String url, List<NameValuePair> params) {
		InputStream is = postInputStream(url, params);
		if (is != null) {
			try {
				return StreamUtil.toString(is);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	public static String postString(String url, List<NameValuePair> text, List<NameValuePair> files) {
		InputStream is = postInputStream(url, text, files);
		if (is != null) {
			try {
				return StreamUtil.toString(is);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	public static String postString(AbstractHttpClient httpClient, String url, String data) {
		InputStream is = postInputStream(httpClient, url, data);
		if (is != null) {
			try {
				return StreamUtil.toString(is);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	public static String postString(String url, String data) {
		return postString(null, url, data);
	}

	private static InputStream putInputStream(String url, List<NameValuePair> params) {
		try {
			URL urlObj = new URL(url);
			// Always uses a fresh client with no timeouts. Unlike GET and POST, no Authorization
			// header is added, so credentials are sent only if the server challenges.
			AbstractHttpClient httpClient = new DefaultHttpClient();
			CredentialsProvider provider = getCredentialsFromUrl(urlObj);
			if (provider != null) {
				httpClient.setCredentialsProvider(provider);
			}
			String httpURL = null;
			if (urlObj.getPort() > 0) {
				httpURL = urlObj.getProtocol() + "://" + urlObj.getHost() + ":" + urlObj.getPort() + urlObj.getFile();
			} else {
				httpURL = urlObj.getProtocol() + "://" + urlObj.getHost() + urlObj.getFile();
			}
			LogUtil.v("putInputStream", httpURL);
			HttpPut httpPut = new HttpPut(httpURL);
			httpPut.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse hr = httpClient.execute(httpPut);
			int status = hr.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				LogUtil.e("Put Status Error: " + status);
			}
			return hr.getEntity().getContent();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String putString(String url, List<NameValuePair> params) {
		InputStream is = putInputStream(url, params);
		if (is != null) {
			try {
				return StreamUtil.toString(is);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else
			return null;
	}

	public static boolean isImage(String url) {
		// Only JPEG and GIF suffixes count, so ".png" gives false.
		return isJpg(url) || isGif(url);
	}

	public static boolean isJpg(String url) {
		// Checks only the end of the whole string, so a query after the extension, as in
		// "a.jpg?x=1", gives false. Locale.US keeps the lowercasing independent of the device
		// language.
		return (url.toLowerCase(Locale.US).endsWith(".jpg") || url.toLowerCase(Locale.US).endsWith(".jpeg"));
	}

	public static boolean isGif(String url) {
		return url.toLowerCase(Locale.US).endsWith(".gif");
	}
}
