/*
 * Streams microphone audio to a network device over an HTTP POST socket, and keeps reconnecting
 * until it is stopped. getInstance returns one shared instance and lazily builds the shared 8 kHz,
 * 16-bit recorder. Start stores the target and credentials and launches a RecordPlayThread, which
 * builds headers for the vendor, opens the socket, then reads PCM buffers and hands them to native
 * code. Encoded bytes come back through onAudioG711 and are written to the socket's output stream.
 * Close tears the connection down and, unless Stop set isClose, schedules a new thread one second
 * later through the Handler.
 */
package com.rentavel.lib.twowayaudio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.rentavel.lib.digest.Digest_Encode;
import com.rentavel.lib.utils.HttpSocketUtil;
import com.rentavel.lib.utils.LogUtil;
import com.rentavel.lib.utils.StreamUtil;
import com.rentavel.lib.utils.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

public class TwoWayAudio {
	static{
		System.loadLibrary("TwoWayAudioPcm2G711");
	}
	private native void nativeSetListener(Object obj);
	private static native void nativePcm2G711(byte[] data, int byteToRead);
	
	static final int frequency = 8000;
	static final int channelConfiguration = AudioFormat.CHANNEL_IN_DEFAULT;
	static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;	
	/**
	 * Shared by every session thread; Close after Stop stops it and sets it to null, so the next
	 * getInstance builds a fresh recorder.
	 */
	static AudioRecord audioRecord;  //录音
	/**
	 * Five times the platform minimum for 8000 Hz 16-bit input; e.g. a 640-byte minimum gives
	 * 3200-byte reads, which hold 1600 samples, 0.2 s of audio.
	 */
	static int recBufSize; //录音buffer大小
	/**
	 * Loop flag of the session thread; set true when a thread starts and cleared by Close to end
	 * its read loop.
	 */
	boolean isRecording = false;		
	/**
	 * Gates Start: true at first, after a successful connect and after any Close, but false while
	 * CreatSocket is trying, so a Start during a connect does not launch a second thread.
	 */
	boolean isLinked = true;
	/**
	 * True until Start and again after Stop; while false, Close schedules a reconnect instead of
	 * releasing the recorder.
	 */
	boolean isClose = true;

	String URl = null;
	String mIp = null;
	String mVendor = null;
	String mModel = null;
	String Username = null;
	String Password = null;
	private Socket mSocket = null;
	private OutputStream mOutputStream;
	/**
	 * Bound to the Looper of the thread that first calls getInstance, which therefore needs one;
	 * ReCall runs on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Reused across connects: CreatSocketHeader clears and refills it each time, and the digest
	 * branch of CreatSocket replaces its contents.
	 */
	private HashMap<String, String> header = new HashMap<String, String>();
	private static TwoWayAudio sInstance;

	public static TwoWayAudio getInstance(){
		if (sInstance == null) {
			sInstance = new TwoWayAudio();
			recBufSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding) * 5;
		}
		if(audioRecord == null){
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, recBufSize);
		}
        return sInstance;
	}

	/**
	 * Overwrites the settings that every later reconnect reads and clears isClose so failures
	 * trigger reconnects; if a connect is already in progress (isLinked false) no new thread is
	 * started.
	 */
	public void Start(String Url, String ip, String vendor, String model, String username, String password) {
		URl = Url;
		mIp = ip;
		mVendor = vendor;
		mModel = model;
		Username = username;
		Password = password;
		isClose = false;
		if(isLinked)
			new RecordPlayThread().start();
		
		LogUtil.e("Two way audio URL="+URl+ " IP="+mIp);
	}

	/**
	 * Synchronized because the session thread (on connect or write failure) and callers of Stop
	 * can both reach it.
	 */
	public synchronized void Close() {
		// Drops any pending reconnect first, so a Close during the one-second wait does not leave
		// two scheduled.
		mHandler.removeCallbacks(ReCall);
		
		isLinked = true;
		isRecording = false;

		// Errors are ignored at each step so teardown always reaches the reconnect-or-release
		// decision below.
		if(mSocket != null){
			try {
				mSocket.shutdownOutput();
				mSocket.shutdownInput();
			} catch (IOException e) {
			}
		}

		if (mOutputStream != null) {
			try {
				mOutputStream.flush();
				mOutputStream.close();
				mOutputStream = null;
			} catch (IOException e) {
			}
		}

		if (mSocket != null) {
			try {
				mSocket.close();
				mSocket = null;
			} catch (IOException e) {
			}
		}

		// Reconnect case: ReCall starts a fresh RecordPlayThread after 1000 ms, while the old
		// thread leaves its loop because isRecording is now false.
		if(!isClose){
			mHandler.postDelayed(ReCall, 1000);
		}else if(audioRecord != null){
			audioRecord.stop();
			audioRecord = null;
		}
	}

	/**
	 * Sets isClose before Close so Close releases the recorder instead of scheduling a reconnect.
	 */
	public void Stop(){
		isClose = true;
		Close();
	}

	/**
	 * One connect-and-stream session; each reconnect runs a new instance.
	 */
	private class RecordPlayThread extends Thread {
		@Override
		public void run() {
			isRecording = true;
			
			CreatSocketHeader(mVendor, mModel);
			
			// On connect failure Close either reschedules a session one second later or, after
			// Stop, releases the recorder.
			if(!CreatSocket()){
				Close();
				return;
			}
			isLinked = true;
				
			// Registers this object with the native side through a weak reference; it is cleared
			// after the loop so no callbacks arrive once streaming ends.
			nativeSetListener(new WeakReference<TwoWayAudio>(TwoWayAudio.this));

			try {				
				audioRecord.startRecording();
				byte[] buffer = null;
				int byteToRead = 0;
				// Runs until Close clears isRecording; each pass reads into a new buffer and
				// passes the byte count read to the native encoder, whose output reaches
				// onAudioG711.
				while (isRecording) {
					if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
						buffer = new byte[recBufSize];
						byteToRead = audioRecord.read(buffer, 0, recBufSize);

						nativePcm2G711(buffer, byteToRead);
						
						LogUtil.e("AudioRecord["+byteToRead+"/"+recBufSize+"]");
					}else{
						LogUtil.e("AudioRecord != RECORDSTATE_RECORDING");
					}
				}
				LogUtil.e("sam add Point G711 exit read mic while");
				nativeSetListener(null);
			} catch (Throwable t) {
			}
			
			// Stops capture but keeps the recorder object, so a reconnect can start it again.
			if (audioRecord != null) {
				audioRecord.stop();
			}
		}
	};

	/**
	 * Builds headers from the vendor string and, for the second vendor, also from the model; an
	 * unmatched vendor leaves the map empty, so the request carries only an Authorization line
	 * taken from URL user info, if any.
	 */
	private void CreatSocketHeader(String vendor, String model) {
		header.clear();
		if (vendor.equals("Brickcom Corporation")) {
			header.put("Content-Type", "audio/basic");
			header.put("Cache-Control", "no-cache");
			header.put("Content-Length", "30000000");
			header.put("Connection", "Keep-Alive");
			header.put("User-Agent", "BRC64 (compatible; )");
			header.put("Cookie", "Brickcom_Channel=0; Brickcom_protocol=2; Brickcom_Volume=58");
		} else if (vendor.equals("AXIS")) {
			if (model.equals("P5635-E-MkII")){
				header.put("User-Agent", "Audio client");
				header.put("Host", mIp);
				header.put("Content-Length", "0");
				header.put("DNT", "1");
				header.put("Cache-Control", "no-cache");
				header.put("Content-Type", "audio/basic");
				header.put("Connection", "Keep-Alive");
			}else{
				header.put("Content-Type", "audio/basic");
				header.put("Cache-Control", "no-cache");
				header.put("Content-Length", "9999999");
				header.put("Connection", "Keep-Alive");
				header.put("Authorization", "Basic cm9vdDpwYXNz");
			}
		}
	}

	/**
	 * Opens the POST connection, sets mOutputStream and returns true only when a socket is ready
	 * for audio. For the one special model it takes two steps: a first POST is sent and up to 512
	 * bytes of reply are read. If the reply contains "Unauthorized" and credentials are set, a
	 * digest answer is computed and a second POST carrying it is written on the same socket.
	 * Without a challenge, credentials or a digest result it returns false.
	 */
	private boolean CreatSocket() {
		// Stays false for the whole attempt; RecordPlayThread sets it back on success, and Close
		// does so on failure.
		isLinked = false;
				
		if (mVendor.equals("AXIS") && mModel.equals("P5635-E-MkII")) {
			byte[] bufferrtn = new byte[1024];
			String responseFromServer = null;
			String authorizationString = null;
			
			mSocket = HttpSocketUtil.postSocket(URl, header, null, false);
			if (mSocket == null) {
				return false;
			}
			try {
				InputStream socketStream = mSocket.getInputStream();			
				StreamUtil.readStream(socketStream, bufferrtn, 512);					
			} catch (IOException e) {		
				bufferrtn = null;
			}
			
			if (bufferrtn != null) {
				try {
					responseFromServer = new String(bufferrtn, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					responseFromServer = null;
				}
			}
			
			if (responseFromServer != null && responseFromServer.indexOf("Unauthorized") != -1){
				if (Username != null && Password != null) {
					//POST /axis-cgi/audio/transmit.cgi
					authorizationString = Digest_Encode.Digest_Encode("POST", Username, Password, "/axis-cgi/audio/transmit.cgi", responseFromServer);
			    }
			}
			
			if(authorizationString != null){
				header.clear();
				header.put("User-Agent", "Audio client");
				header.put("Host", mIp);
				header.put("Content-Length", "0");
				header.put("DNT", "1");
				header.put("Cache-Control", "no-cache");
				header.put("Content-Type", "audio/basic");
				header.put("Authorization", "Digest " + authorizationString);
				header.put("Connection", "Keep-Alive");
				try {
					String basicAuth = UrlUtil.getBasicAuth(URl);
					URL url = new URL(URl);
					// getPath omits any query string, unlike the first request, where postSocket
					// sends getFile.
					String path = url.getPath();
					
					if (mSocket.getOutputStream() != null) {
						StringBuffer sb = new StringBuffer();
						boolean isContainsAuth = false;
				        sb.append("POST "+path+ " HTTP/1.1"+"\r\n");
				        if(header != null){
				            for (final String key : header.keySet()){
				                final String value = header.get(key);
				                if (key.indexOf("Authorization") != -1){
				                    isContainsAuth = true;
				                }
				                
				                if (value != null){                
				                    sb.append(String.format(Locale.US, "%s: %s"+"\r\n", key, value));
				                }
				            }
				        }
				        
				        // Always false in this branch because the map holds an Authorization key,
				        // so the digest header is the only credential sent.
				        if (!isContainsAuth && basicAuth != null){
				       		sb.append(String.format(Locale.US, "Authorization: Basic %s"+"\r\n", basicAuth));
				        }
				        sb.append("\r\n");

						if (mSocket != null) {
							try {
								mOutputStream = mSocket.getOutputStream();
								mOutputStream.write(sb.toString().getBytes());
								LogUtil.e("sam add Point G711 Sned Buffer");
								return true;
							} catch (IOException e) {
								e.printStackTrace();
								return false;
							}
						}
				    }
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			// A single POST with the vendor headers; the socket then stays open as a raw upload
			// channel.
			mSocket = HttpSocketUtil.postSocket(URl, header, null, false);
			if(mSocket != null){
				try {
					mOutputStream = mSocket.getOutputStream();
					LogUtil.e("sam add Point G711 Sned Buffer");
					return true;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return false;
	}
	
	//called from native code with encoded G711 data
	public void onAudioG711(byte[] g711a, int len) { 
		// Writes len bytes from each native callback to the open stream and drops data while no
		// connection is up; a write failure calls Close, which schedules a reconnect unless Stop
		// was called.
		if (mOutputStream != null) {
			try {
		        mOutputStream.write(g711a, 0, len);
			} catch (IOException e) {
				LogUtil.e("sam add Point G711 Sned Buffer Error, mOutputStream.write");
				Close();
			}
		}
	}
	
	private void calc1(byte[] data, int pos, int len) {
    	for (int offset = 0; offset < len; offset++) {    		    		
    		data[pos + offset] = (byte)(data[pos + offset] >> 2);    		
    	}    	
    }	
	
	/**
	 * Posted by Close for a delayed reconnect and removed at the start of each Close; the new
	 * thread uses the settings stored by the last Start.
	 */
	private final Runnable ReCall = new Runnable() {
		@Override
		public void run() {
			new RecordPlayThread().start();
		}
	};
}
