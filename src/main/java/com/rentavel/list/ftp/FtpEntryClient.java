/*
 * Lists and downloads FTP paths, opening a fresh connection per call from the credentials in the
 * URI. Both public methods first drop any connection held from an earlier call, then store the new
 * one in mClient and mClientInfo. Listing disconnects when done, while a download leaves its
 * connection for the next call's disconnect to close. Failures are turned into ErrorCode values
 * rather than thrown.
 */
package com.rentavel.list.ftp;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.rentavel.list.Entry;
import com.rentavel.list.EntryClient;
import com.rentavel.list.EntryList;
import com.rentavel.list.ErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FtpEntryClient extends EntryClient<FtpEntry> {
	
	private static final String TAG = "FTP";
	private static final boolean VERBOSE = true;
	
	private FTPClient mClient;
	private FtpClientInfo mClientInfo;

	public FtpEntryClient(Context context, Uri uri) {
		super(context, uri);
	}

	@Override
	public void listEntries(EntryList<? super FtpEntry> list, Uri uri) {
		
		FtpClientInfo clientInfo = FtpClientInfo.parse(uri);
		// A URI of another scheme skips the network and leaves the list as it is, apart from the
		// sort below.
		if(clientInfo != null){
			
			disconnect();
			
			mClient = createClient(clientInfo);
			mClientInfo = clientInfo;
			if(mClient == null){
				list.setErrorCode(ErrorCode.CONNECTION_FAILED);
				return;
			}
			
			String uriPath = uri.getPath();
			// Use the encode path of URI for the path of listFile
			String ftpPath = uri.getEncodedPath();
			// An empty path means the server root, so it becomes "/".
			if("".equals(ftpPath)){
				ftpPath = "/" + ftpPath;
			}
			
			try {
				if(VERBOSE){
					Log.v(TAG, String.format("list files at %s", ftpPath));
				}
				FTPFile[] files = mClient.listFiles(ftpPath);
				for(FTPFile file : files){
					// The decoded path builds the entry URIs, while the encoded one above goes to
					// the server.
					list.add(new FtpEntry(mClientInfo, file, uriPath));
				}
			} catch (SocketException e) {
				e.printStackTrace();
				list.setErrorCode(ErrorCode.CONNECTION_FAILED);
			} catch (IOException e) {
				e.printStackTrace();
				list.setErrorCode(ErrorCode.CONNECTION_FAILED);
			} finally {
				try {
					// mClient stays set here; disconnect() at the start of the next call clears
					// it.
					mClient.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Runs after errors too, ordering by name whatever entries were added.
		list.sort(Entry.COMP_NAME);
	}

	
	@Override
	public int retrieveFile(File file, Uri uri) {
		
		FtpClientInfo clientInfo = FtpClientInfo.parse(uri);
		if(clientInfo != null){
			
			disconnect();
			
			mClient = createClient(clientInfo);
			mClientInfo = clientInfo;
			if(mClient == null){
				return ErrorCode.CONNECTION_FAILED;
			}
			
			// Use the encode path of URI for the path of retrieveFile
			String ftpPath = uri.getEncodedPath();
			if("".equals(ftpPath)){
				ftpPath = "/" + ftpPath;
			}
			
			try {
				FileOutputStream os = new FileOutputStream(file);
				// FTP transfers default to ASCII, which would rewrite line ends inside the file.
				mClient.setFileType(FTP.BINARY_FILE_TYPE);
				// False when the server refuses the transfer, as for a missing file.
				boolean retrieved = mClient.retrieveFile(ftpPath, os);
				
				os.close();
				// A refused transfer and a network fault both give CONNECTION_FAILED.
				return retrieved ? ErrorCode.SUCCESS : ErrorCode.CONNECTION_FAILED;
			} catch (IOException e) {
				e.printStackTrace();
				return ErrorCode.CONNECTION_FAILED;
			}
		}
		
		// Reached only for URIs that are not ftp, which report success without writing the file.
		return ErrorCode.SUCCESS;
	}

	private void disconnect(){
		// Does nothing when no client is held. Otherwise it closes the client and clears both
		// fields together, so they stay paired.
		if(mClient != null){
			try {
				mClient.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mClient = null;
			mClientInfo = null;
		}
	}
	
	/**
	 * Connect and login errors are printed, and give null in place of the client.
	 */
	private static FTPClient createClient(FtpClientInfo clientInfo){
		FTPClient client = new FTPClient();
		// Lets the library switch the control connection to UTF-8 when the server supports it, so
		// non-ASCII names come through.
		client.setAutodetectUTF8(true);
		
		try {
			client.connect(clientInfo.host, clientInfo.port);
			// With no parsed username the login is skipped and the connected client is returned as
			// is.
			if(clientInfo.username != null && !client.login(clientInfo.username, clientInfo.password)){
				client.disconnect();
				return null;
			}
		} catch (SocketException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return client;
	}
}
