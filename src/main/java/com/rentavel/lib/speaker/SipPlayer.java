/*
 * Start records the speaker address and launches RtpSendThread, which runs CreateSocket,
 * SIP_INVITE and SIP_ACK in turn and then keeps the RTP stream up until Stop or hang-up.
 * SIP_INVITE fills tag, rport and aport from the speaker's answer; ACK, BYE and the audio stream
 * read them, and Close clears them. The worker thread owns the socket and audio objects, while
 * Stop runs on the caller's thread and reaches the worker only through the volatile isClose flag
 * and mHandler. Icon changes are posted to the ImageView so they run on the UI thread.
 */
package com.rentavel.lib.speaker;

import android.graphics.Bitmap;
import android.net.rtp.AudioCodec;
import android.net.rtp.AudioGroup;
import android.net.rtp.AudioStream;
import android.net.rtp.RtpStream;
import android.os.Handler;
import android.widget.ImageView;

import com.rentavel.lib.utils.LogUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * One-way talk to a speaker: SIP over TCP (INVITE, then ACK), then send-only PCMU RTP. When a call
 * ends it sends BYE and retries after 5 seconds unless Stop was called. Each instance holds its own
 * call, so a new one started right after Stop does not share the old one's state.
 */
public class SipPlayer {
	/**
	 * Set to 20 each time CreateSocket runs; the INVITE, ACK and BYE texts carry fixed sequence
	 * numbers of their own.
	 */
	private static int CSeq;
	/**
	 * Opened by CreateSocket and shut down and closed by Close; writer and reader wrap its two
	 * streams.
	 */
	private Socket mSocket = null;
	private BufferedWriter writer = null;
	private InputStreamReader reader = null;
	/**
	 * A Handler made with no argument binds to the Looper of the constructing thread, so the
	 * constructor must run on a thread that has one; it carries only the ReCall retry.
	 */
	private final Handler mHandler = new Handler();
	
	private ImageView mImageView = null;
	/**
	 * The icon changes only when both the view and Speaker_off are set.
	 */
	Bitmap Speaker_on = null,Speaker_off = null;

	/**
	 * mUrl is the request URI "sip:<speaker ip>", mNvrIP the local address written into headers
	 * and SDP, and mSpearkIP the speaker the socket and RTP go to.
	 */
	String mUrl, mNvrIP,mSpearkIP;
	int  mNvrPort,mSpearkPort;
	
	/**
	 * Taken from the speaker's answer: rport from its Via header, aport from its m=audio line and
	 * tag from its To header.
	 */
	String rport=null,aport=null,tag=null;
	/**
	 * Written by Stop on the caller's thread and read by the worker loop, hence volatile.
	 */
	volatile boolean isClose=false;
	
	private AudioStream audioStream = null;
	AudioGroup audioGroup = null;

	
	/**
	 * Placeholders in order: request URI, local address, speaker port, local address, request URI,
	 * local address, SDP length.
	 */
	static final String SIP_INVITE = 
			  "INVITE %s SIP/2.0\r\n"										//uri
			+ "Via: SIP/2.0/TCP %s:%d;rport;branch=z9hG4bK874392379\r\n"	//address:port
			+ "From:  <sip:c@%s>;tag=1787119466\r\n"						//address
			+ "To: <%s>\r\n"												//uri
			+ "Call-ID: 20151224\r\n"
			+ "CSeq: 20 INVITE\r\n"
			+ "Contact: <sip:c@%s>\r\n"										//address
			+ "Content-Type: application/sdp\r\n"
			+ "Allow: INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, NOTIFY, MESSAGE, SUBSCRIBE, INFO\r\n"
			+ "Max-Forwards: 70\r\n"
			+ "User-Agent: Voice_Agent/99.9_A\r\n"
			+ "Subject: Phone call\r\n"
			+ "Content-Length: %d\r\n"				//content-length
			+"\r\n";
	
	/**
	 * Placeholders: speaker address, speaker port, local address, speaker port, local address,
	 * speaker address, tag, local address, rport.
	 */
	static final String SIP_ACK = 
			  "ACK %s:%d SIP/2.0\r\n"	//uri : port
			+ "Via: SIP/2.0/TCP %s:%d;rport;branch=z9hG4bK1138901955\r\n" 	//address : port
			+ "From: <sip:%s>;tag=1787119466\r\n"							//address
			+ "To: <sip:%s>;tag=%s\r\n"										//address, tag
			+ "Call-ID: 20151224\r\n"
			+ "CSeq: 20 ACK\r\n"
			+ "Contact: <sip:%s:%s;transport=tcp>\r\n"						//address, rport
			+ "Max-Forwards: 70\r\n"
			+ "User-Agent: Voice_Agent/99.9_A\r\n"
			+ "Content-Length: 0\r\n"
			+ "\r\n";
	

	static final String SIP_INFO="INFO %s  SIP/2.0\r\r\n"  		//uri
			+"Via: SIP/2.0/UDP 192.168.1.101:5060;rport;branch=z9hG4bK9790141\r\r\n"
			+"From: <sip:192.168.1.101>;tag=1787119466\r\r\n"
			+"To: <%s>;tag=%s\r\r\n"									//address, tag
			+"Call-ID: 20151224\r\r\n"
			+"CSeq: %d INFO\r\r\n"										//CSeq
			+"Contact: <sip:192.168.1.101:5060>\r\r\n"
			+"Max-Forwards: 70\r\r\n"
			+"User-Agent: Voice_Agent/99.9_A\r\r\n"
			+"Content-Length: 0\r\r\n"
			+"\r\r\n";
	
	/**
	 * Same placeholders as SIP_ACK, except that the Contact port is the speaker port rather than
	 * rport.
	 */
	static final String SIP_BYE = 
			  "BYE %s:%d SIP/2.0\r\n"	//uri : port
			+ "Via: SIP/2.0/TCP %s:%d;rport;branch=z9hG4bK79858057\r\n"		//address : port
			+ "From: <sip:%s>;tag=1787119466\r\n"					//address
			+ "To: <sip:%s>;tag=%s\r\n"								//addr2, tag
			+ "Call-ID: 20151224\r\n"
			+ "CSeq: 21 BYE\r\n"
			+ "Contact: <sip:%s:%d;transport=TCP>\r\n"				//addr2, port
			+ "Max-Forwards: 70\r\n"
			+ "User-Agent: Voice_Agent/99.9_A\r\n"
			+ "Content-Length: 0\r\n"
			+ "\r\n";
	
	
	/**
	 * Any argument may be null; the call then runs with no icon changes.
	 */
	public SipPlayer(ImageView view,Bitmap on, Bitmap off){
		mImageView = view;
		Speaker_on = on;
		Speaker_off = off;
	}
	
	/********************************************************************************************************
	 * Audio Relative
	 ********************************************************************************************************/
	private class RtpSendThread extends Thread {
		public void run() {
			// Each step runs only if the one before succeeded; whatever the outcome, Close runs
			// last.
			if(CreateSocket()){
				if(SIP_INVITE()){
					if(SIP_ACK()){
						try {
							String address = getLocalIpAddress();
							audioStream = new AudioStream(InetAddress.getByName(address));
							// PCMU is payload 0, the first codec offered in the INVITE's SDP.
							audioStream.setCodec(AudioCodec.PCMU);
							audioStream.setMode(RtpStream.MODE_SEND_ONLY);
							audioGroup = new AudioGroup();
							audioGroup.setMode(AudioGroup.MODE_NORMAL);
							// aport must be a decimal port; otherwise parseInt throws, the catch
							// below prints it, and Close follows.
							audioStream.associate(InetAddress.getByName(mSpearkIP),Integer.parseInt(aport));
							audioStream.join(audioGroup);

							if (Speaker_off != null && mImageView != null) {
								mImageView.post( new Runnable() {
									public void run() {
										mImageView.setImageBitmap(Speaker_on);
									}
								});
							}
							
							while(true){
								// isConnected stays true once a socket has connected, even after
								// the peer closes, so a hang-up is caught by isHungUp.
								if(isClose||!mSocket.isConnected()||isHungUp())
									break;
								else{
									// Checks isClose every 100 ms, so Stop takes effect within
									// about 100 ms. The socket is checked only every 5 seconds:
									// a speaker that hung up shows only as the end of its stream.
									for(int i=0;i<5000;i+=100){
										sleep(100);
										if(isClose)break;
									}
								}
							}
						
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Runs on the worker thread after success, failure or exception alike.
			Close();
		}
		
	}
	
	/********************************************************************************************************
	 * UI Ctrl
	 ********************************************************************************************************/
	private final Runnable ReCall = new Runnable() {
		public void run() {
			new RtpSendThread().start();
		}
	};
	
	/**
	 * mUrl and mNvrIP are overwritten below, so address_port and nvr_ip do not reach the messages,
	 * and nvr_tcp_prot is only stored in mNvrPort.
	 */
	public void Start(String address_port,String nvr_ip,int nvr_tcp_prot, String speaker_ip, int speaker_tcp_port){
		this.mUrl = address_port;
		this.mNvrIP = nvr_ip;
		this.mNvrPort = nvr_tcp_prot;
		this.mSpearkIP = speaker_ip;
		this.mSpearkPort = speaker_tcp_port;
		mNvrIP = getLocalIpAddress();
		mUrl = "sip:"+speaker_ip;
		// Cleared so that Close schedules retries again for this session.
		isClose = false;
		// Each call starts another worker thread that uses the same fields.
		new RtpSendThread().start();
	}
	/**
	 * Returns at once; the worker notices within about 100 ms, and its Close sends BYE without
	 * scheduling a retry, while removeCallbacks drops any retry already waiting.
	 */
	public void Stop(){
		isClose = true;
		mHandler.removeCallbacks(ReCall);
	}
	
	private void Close(){
		// Stream first: it is detached from the group and released before the group is cleared.
		mHandler.removeCallbacks(ReCall);
		if(audioStream!=null){
			audioStream.join(null);
			audioStream.release();
			if(audioGroup!=null)audioGroup.clear();
			audioGroup = null;
		}
		audioStream = null;
		// BYE is sent before the socket is shut down, since it needs the writer; with no tag it
		// sends nothing.
		SIP_BYE();
		// Each step has its own try, so one failure, such as a null socket or writer after a
		// failed connect, does not skip the rest.
		try {
			mSocket.shutdownInput();
			mSocket.shutdownOutput();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clearing these lets the next INVITE fill them afresh, since its parser sets each one
		// only while it is null.
		writer = null;
		tag = null;
		rport = null;
		aport = null;
		if (Speaker_off != null && mImageView != null) {
			mImageView.post( new Runnable() {
				public void run() {
					mImageView.setImageBitmap(Speaker_off);
				}
			});
		}
		// Without Stop, any end of the call, including a failed connect or a busy answer, is
		// retried 5 seconds later.
		if(!isClose)
		mHandler.postDelayed(ReCall, 5000);
	}

	/**
	 * With a 1 ms timeout, read returns -1 at end of stream (hung up), times out when the line is
	 * idle (still up), and any other IOException also counts as hung up; any bytes read are
	 * dropped.
	 */
	private boolean isHungUp() {
		try {
			mSocket.setSoTimeout(1);
			return mSocket.getInputStream().read(new byte[512]) == -1;
		} catch (SocketTimeoutException e) {
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	/********************************************************************************************************
	 * SIP Packet
	 ********************************************************************************************************/
	private boolean CreateSocket() {
		CSeq = 20;
		try {
			InetAddress address = InetAddress.getByName(mSpearkIP);
			mSocket = new Socket(address, mSpearkPort);
			// Blocking reads on this socket give up after 10 seconds.
			mSocket.setSoTimeout(10000);
			writer = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream()));
			reader = new InputStreamReader(mSocket.getInputStream());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public boolean SIP_INVITE() {
		StringBuilder builder = new StringBuilder( );		
		
		// Offers audio on port 7078 with payloads 0 (PCMU), 8 (PCMA) and 101 (telephone events),
		// plus a VP8 video line; both address fields hold the local IPv4.
		String sdp = String.format(
				"v=0\r\n"
				+"o=c 2119 3672 IN IP4 %s\r\n"				//address
                +"s=Talk\r\n"
                +"c=IN IP4 %s\r\n"                          //address
                +"t=0 0\r\n"
                +"m=audio 7078 RTP/AVP 0 8 101\r\n"
		+ "a=rtpmap:0 PCMU/8000\r\n"
		+ "a=rtpmap:8 PCMA/8000\r\n"
		+ "a=rtpmap:101 telephone-event/8000\r\n"
		+ "a=fmtp:101 0-11\r\n"
		+ "m=video 9078 RTP/AVP 103\r\n"
		+ "a=rtpmap:103 VP8/90000\r\n",mNvrIP,mNvrIP);
		
		
		
		// Content-Length is sdp.length(), the count of chars, which equals the byte count for
		// ASCII text.
		builder.append(String.format(SIP_INVITE,mUrl,mNvrIP,mSpearkPort,mNvrIP,mUrl,mNvrIP,sdp.length())).append(sdp); 	//uri,address:port,address,uri,address
		
		try {
			writer.write(builder.toString());
			writer.flush();
			
			///////////////////////////////////////////////////////////////////////////////////////////////
			char[] buffer = new char[512];
			// Whole seconds, so the limit below ends the wait after 10 to 11 real seconds: a start
			// at 100.9 s counts as 100, and the wait stops once the clock reaches 111 s.
			Long tsStart = System.currentTimeMillis()/1000;			
			// accumulates everything received until a final answer or the timeout
			StringBuilder response = new StringBuilder();
			
			while(true){
				if(!mSocket.isConnected()){
					return false;
				}
				
				// ready() keeps this from blocking, so the loop polls the socket again at once.
				while(reader.ready()){
					int readCharLen = reader.read(buffer);
					for(int i=0;i<readCharLen;i++)response.append(buffer[i]);
				}
				// Both answers must have arrived; a 200 OK with no 100 Trying keeps waiting until
				// the time limit.
				if(response.toString().contains("SIP/2.0 100 Trying")&&response.toString().contains("SIP/2.0 200 OK")){
					
					String[] array = response.toString().replace("\r", "").split("\n");
					for (int i=0;i<array.length;i++){
				    	
						if(array[i].contains("m=audio")){
							// For example "m=audio 7078 RTP/AVP 0" gives aport 7078.
							aport = array[i].replace("m=audio ", "").split(" ")[0];
							 
						}else{
					    	String[] values = array[i].split(";");
					    	
					    	for (int j = 0;j<values.length;j++) {
								String val = values[j];
								// For "To: <sip:x>;tag=abc" the part "tag=abc" gives tag abc; the
								// first tagged To line wins.
								if (array[i].contains("To:") && val.contains("tag") && tag==null) {
									String[] strval = val.split("tag=");
									if(strval.length==2) 
									tag = strval[1].replace("\"", "");
								} else if (array[i].contains("Via:") && val.contains("rport") && rport==null) {	    		
									String[] strval = val.split("rport=");
									if(strval.length==2)
									rport = strval[1].replace("\"", "");	    		
								}
					    	}
					    	
						}
						
						// Checked after every line, so it returns as soon as all three are known.
						if(rport!=null&&aport!=null&&tag!=null){
							return true;
						}
					}
					
					// The answer lacked one of the three values; the partial ones are cleared so a
					// later attempt starts empty.
					LogUtil.e("SIP Response Parser Error : \r\n"+response.toString().replace("\r", ""));
					tag=null;
					rport=null;
					aport=null;
					return false;
				}else 
				if(response.toString().contains("SIP/2.0 486 Busy Here")){
					return false;
				}else{
					// No final answer yet, so only the time limit ends the wait.
					Long timeOut = System.currentTimeMillis()/1000 - tsStart;
					if(timeOut>10)
						return false;
				}
		
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	
	public boolean SIP_ACK() {
		// Sends only once a tag is known, and reports success as soon as the text is written; no
		// answer is awaited.
		if(tag!=null){
			StringBuilder builder = new StringBuilder( );
			
			builder.append(String.format(SIP_ACK, mSpearkIP,mSpearkPort,mNvrIP,mSpearkPort,
					mNvrIP,mSpearkIP,tag,mNvrIP,rport));	//uri:port,address:port,address,addr2,tag,addr1,rport
			try {
				writer.write(builder.toString());
				writer.flush();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		return false;
	}
	
	public void SIP_BYE() {
		// With no tag, meaning no INVITE was answered, nothing is sent; write errors are only
		// printed.
		if(tag!=null){
			StringBuilder builder = new StringBuilder( );
			
			builder.append(String.format(SIP_BYE, mSpearkIP,mSpearkPort,
					mNvrIP,mSpearkPort,mNvrIP,mSpearkIP,tag,mNvrIP,mSpearkPort));	//uri:port,address:port,address,addr2,tag,addr1,port
			try {
				writer.write(builder.toString());
				writer.flush(); 
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/********************************************************************************************************
	 * Common Function
	 ********************************************************************************************************/
	
	public String getLocalIpAddress(){
	    // Returns the first IPv4 address that is not loopback, walking interfaces in enumeration
	    // order, or null if there is none or the lookup fails.
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
	                    String ip = inetAddress.getHostAddress();
	                    boolean isIPv4 = InetAddressUtils.isIPv4Address(ip); 
	                    if (isIPv4) 
	                        return ip;
	                }    
	            }
	        }
	    } catch (Exception ex) {}
	    return null;
	}
}
