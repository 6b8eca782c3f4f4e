/*
 * Parses an ftp URI into host, port and optional credentials, and rebuilds entry URIs on the same
 * server from a path.
 */
package com.rentavel.list.ftp;

import android.net.Uri;
import android.util.Log;

import org.apache.commons.net.ftp.FTP;

final class FtpClientInfo {

	private static final String SCHEMA = "ftp";
	public final String host;
	public final int port;
	private final String userInfo;
	public final String username;
	public final String password;
	
	public static final FtpClientInfo parse(Uri uri){
		String schema = uri.getScheme();
		// The match is case-sensitive, so any other or missing scheme gives null.
		if(!SCHEMA.equals(schema)){
			return null;
		}
		return new FtpClientInfo(uri);
	}
	
	private FtpClientInfo(Uri uri) {
		host = uri.getHost();
		int port = uri.getPort();
		// getPort gives -1 when the URI has no port, which falls back to the standard FTP port.
		this.port = port < 0 ? FTP.DEFAULT_PORT : port;
		userInfo = uri.getUserInfo();
		String username = null;
		String password = null;
		if(userInfo != null){
			String[] values = userInfo.split(":");
			// Only exactly "user:pass" sets both values. "user" alone, or "user:" (split drops
			// trailing empty strings), leaves both null, so no login is tried.
			if(values.length == 2){
				username = values[0];
				password = values[1];
			} else if(values.length > 2) {
				Log.w(SCHEMA, "Invalid user infomration");
			}
		}
		this.username = username;
		this.password = password;
	}

	public final String toUriString(String path){
		StringBuilder sb = new StringBuilder();
		sb.append(SCHEMA).append("://");
		if(userInfo != null){
			sb.append(userInfo).append("@");
		}
		sb.append(host).append(":").append(port);
		if(!path.startsWith("/")){
			sb.append("/");
		}
		sb.append(path);
		return sb.toString();
	}
}
