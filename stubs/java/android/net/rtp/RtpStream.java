// Stand-in for android.net.rtp.RtpStream, which can't be had here (gone from SDK 35): an RTP endpoint on a UDP socket.
package android.net.rtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class RtpStream {

	public static final int MODE_SEND_ONLY = 1;
	public static final int MODE_RECEIVE_ONLY = 2;

	private final DatagramSocket mSocket;
	private InetAddress mRemoteAddress = null;
	private int mRemotePort = -1;
	private int mMode = 0;

	RtpStream(InetAddress address) throws SocketException {
		mSocket = new DatagramSocket(0, address);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	/**
	 * Sets the remote end packets are sent to. Received packets are never read here.
	 */
	public void associate(InetAddress address, int port) {
		mRemoteAddress = address;
		mRemotePort = port;
	}

	void send(byte[] packet) throws IOException {
		if (mRemoteAddress != null && mMode != MODE_RECEIVE_ONLY) {
			mSocket.send(new DatagramPacket(packet, packet.length, mRemoteAddress, mRemotePort));
		}
	}

	public void release() {
		mSocket.close();
	}
}
