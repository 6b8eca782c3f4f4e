/*
 * Downloads single files over HTTP; listing is not possible, so directories report an error. The
 * instance method turns exceptions from the static download into ErrorCode values. The download
 * writes into a temporary sibling file, which is then renamed onto the destination.
 */
package com.rentavel.list.http;

import android.content.Context;
import android.net.Uri;

import com.rentavel.list.Entry;
import com.rentavel.list.EntryClient;
import com.rentavel.list.EntryList;
import com.rentavel.list.ErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpClient extends EntryClient<Entry>{

	public HttpClient(Context context, Uri uri) {
		super(context, uri);
	}

	@Override
	public void listEntries(EntryList<? super Entry> list, Uri uri) {
		// Listing is not supported over HTTP
		list.setErrorCode(ErrorCode.NOT_A_DIRECTORY);
	}

	@Override
	public int retrieveFile(File file, Uri uri) {
		try {
			return retrieveFile(uri.toString(), file) ? ErrorCode.SUCCESS : ErrorCode.CONNECTION_FAILED;
		} catch (SocketTimeoutException e) {
			return ErrorCode.CONNECTION_TIMEOUT;
		} catch (MalformedURLException e) {
			return ErrorCode.MALFORMED_URL;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ErrorCode.CONNECTION_FAILED;
	}

	public static boolean retrieveFile(String url, File destPath) throws MalformedURLException, SocketTimeoutException, IOException{
		InputStream is = null;
		FileOutputStream os = null;
		URL httpUrl = new URL(url);
		boolean retrieveSuccess = false;
		// A free temp name is found by counting up, e.g. for a.bin it tries a.bin.tmp, then
		// a.bin2.tmp, then a.bin3.tmp.
		File tempFile = new File(destPath.toString() + ".tmp");
		int index = 1;
		while(tempFile.exists()){
			tempFile = new File(destPath.toString() + (++index) + ".tmp");
		}
		
		try {
			
			HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
			conn.setRequestMethod("GET");
			conn.setUseCaches(true);
			
			conn.connect();
			is = conn.getInputStream();
			os = new FileOutputStream(tempFile);
			
			byte[] buffer = new byte[8192];
			int len;
			// read gives -1 only at the end of the stream, which ends the copy.
			while((len = is.read(buffer)) >= 0){
				os.write(buffer, 0, len);
			}
			
			tempFile.renameTo(destPath);
			retrieveSuccess = true;
		} finally {
			try{
				if(is != null){
					is.close();
				}
				if(os != null){
					os.close();
				}
			} catch (IOException e){
				
			}
			// Remove the partial download when the transfer failed
			if(!retrieveSuccess){
				// Runs after any exception, which then propagates to the caller once the streams
				// are closed.
				tempFile.delete();
			}
		}
		
		return true;
	}
	
}
