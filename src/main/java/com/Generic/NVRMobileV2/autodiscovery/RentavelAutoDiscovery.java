/*
 * Finds devices on the local network over UDP multicast. start acquires a Wi-Fi multicast lock,
 * launches a receiver thread that joins the group on the fixed port, and sends a search request
 * from a short-lived thread; a repeat start while searching only resends the request. Each
 * received datagram is parsed into a RentavelAutoDiscoveredNode and, if valid, handed to every
 * registered listener on the receiver thread. After 20 consecutive receive timeouts the receiver
 * calls stop itself, which also releases the lock. One shared instance comes from getInstance.
 */
package com.Generic.NVRMobileV2.autodiscovery;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.rentavel.lib.utils.LogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RentavelAutoDiscovery {
	private final static String MULTICAST_LOCK_TAG = "rentavel_multicast_lock";
	private final static String RENTAVEL_MULTICAST_IP = "234.2.2.9";
	private final static int RENTAVEL_MULTICAST_PORT = 14675;
	private static RentavelAutoDiscovery mInstance = null;
	
	private MulticastSocket mMulticastSocket;
	private WifiManager.MulticastLock mMulticastLock;
	private DiscoveredPacketReceiver mSearchThread;
	private RentavelAutoDiscoveryListener listener = null;
	private ConcurrentLinkedQueue<RentavelAutoDiscoveryListener> mListeners =
			 new ConcurrentLinkedQueue<RentavelAutoDiscoveryListener>();
	public static RentavelAutoDiscovery getInstance () {
		if (mInstance==null) {
			mInstance = new RentavelAutoDiscovery();
		}
		
		return mInstance;
	}
	
	/**
	 * The lock is taken before the receiver starts so the device accepts multicast traffic for the
	 * whole listen period.
	 */
	public void start (Context context) {
		if (isSearching()) {
			sendSearchPacket();
		} else {
			enableMulticast (context);
			
			mSearchThread = new DiscoveredPacketReceiver();
			mSearchThread.start();
			
			sendSearchPacket();
		}
	}
	
	/**
	 * Only clears the flag; the receiver exits once its current receive returns or times out, up
	 * to 5 s later. Calling it while idle just releases any held lock.
	 */
	public void stop () {
		if (isSearching()) {
			mSearchThread.stopRunning();
			
			mSearchThread = null;
		}
		disableMulticast();
	}
	
	public boolean isSearching () {
		return mSearchThread!=null;
	}
	
	/**
	 * The same listener added twice is notified twice. Only the most recently added one is
	 * remembered for removeListener.
	 */
	public void addListener (RentavelAutoDiscoveryListener l) {
		listener = l;
		mListeners.add (l);
	}
	
	public void removeListener () {
		if (listener!=null)
		{
			mListeners.remove(listener);
		}
		
		listener = null;
	}
	
	/**
	 * Runs on the receiver thread, so listeners must move UI work to the main thread themselves.
	 */
	private void notifyNode (RentavelAutoDiscoveredNode node) {
		for (RentavelAutoDiscoveryListener l: mListeners){
			l.onNodeDiscovered(node);
		}
	}
	
	/**
	 * Network I/O runs on its own thread; a send failure is only printed, so callers get no error.
	 */
	private void sendSearchPacket () {
		new Thread (new Runnable() {
			@Override
			public void run() {
				try {
					MulticastSocket udp = new MulticastSocket ();
					
					byte[] buffer = RentavelAutoDiscoveryPacket.getBytes();
					InetAddress addr = InetAddress.getByName(RENTAVEL_MULTICAST_IP);
					DatagramPacket packet = new DatagramPacket (buffer, buffer.length, addr, RENTAVEL_MULTICAST_PORT);
					
					udp.send(packet);
					
					udp.close();
					
					LogUtil.e("Search Packet Sent");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void enableMulticast (Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		mMulticastLock = wifi.createMulticastLock (MULTICAST_LOCK_TAG);
		mMulticastLock.acquire();
	}
	
	private void disableMulticast () {
		if (mMulticastLock!=null) {
			mMulticastLock.release();
			
			mMulticastLock = null;
		}
	}
	
	/**
	 * With the 5 s socket timeout plus the 500 ms pause, 20 timeouts mean about 20 × 5.5 = 110 s
	 * without any packet.
	 */
	private static final int MAXIMUM_RECEIVE_TIMEOUT_COUNT = 20;
	private static final int DELAY_AFTER_TIMEOUT = 500;
	
	private class DiscoveredPacketReceiver extends Thread {
		private boolean threadRunning = true;
		
		
		@Override
		public void run () {
			try {
				// Created unbound so address reuse can be set before binding, letting other
				// sockets share the port.
				mMulticastSocket = new MulticastSocket (null);
				mMulticastSocket.setReuseAddress(true);
				mMulticastSocket.setLoopbackMode(true);
				
				InetSocketAddress address = new InetSocketAddress (RENTAVEL_MULTICAST_PORT);
				mMulticastSocket.bind(address);
				InetAddress ip = InetAddress.getByName(RENTAVEL_MULTICAST_IP);
				mMulticastSocket.joinGroup(ip);
				mMulticastSocket.setSoTimeout(5000);
				
				int timeout_count = 0;
				while (threadRunning) {
					// A fresh zeroed buffer each time means a short datagram leaves zeros after
					// its end, which end the node's strings.
					byte[] buffer = new byte[256];
					DatagramPacket packet = new DatagramPacket (buffer, buffer.length);					
					
					try {
						mMulticastSocket.receive(packet);
						
						// Any packet resets the count, even one that fails isValid.
						timeout_count = 0;
						
						LogUtil.e("Packet Received from "+packet.getAddress().getHostAddress());
						
						RentavelAutoDiscoveredNode node = new RentavelAutoDiscoveredNode (buffer);
						
						
						if (node.isValid()) {
							notifyNode (node);
						}					
					} catch (SocketTimeoutException e) {
						++timeout_count;
						
						LogUtil.w("Receive Auto Discovery Packet Timeout #"+timeout_count);
						if (timeout_count>=MAXIMUM_RECEIVE_TIMEOUT_COUNT) {
							RentavelAutoDiscovery.this.stop();
							break;
						} else {
							try {
								Thread.sleep(DELAY_AFTER_TIMEOUT);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
					}
				}				
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			super.run();
		}
	
		public void stopRunning () {
			threadRunning = false;
		}
	}
	
	
}
