// Stand-in for android.net.rtp.AudioStream, which can't be had here (gone from SDK 35): sends the audio of its AudioGroup as RTP packets (G.711 u-law).
package android.net.rtp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Random;

public class AudioStream extends RtpStream {

	private AudioCodec mCodec = null;
	private AudioGroup mGroup = null;
	private int mSequence = new Random().nextInt(0x10000);
	private int mTimestamp = new Random().nextInt();
	private final int mSsrc = new Random().nextInt();

	public AudioStream(InetAddress address) throws SocketException {
		super(address);
	}

	public void setCodec(AudioCodec codec) {
		mCodec = codec;
	}

	/**
	 * Leaves the current group, then joins group (none if null).
	 */
	public void join(AudioGroup group) {
		if (mGroup != null) {
			mGroup.remove(this);
		}
		mGroup = group;
		if (group != null) {
			group.add(this);
		}
	}

	/**
	 * Sends count 16-bit samples as one packet: 12-byte RTP header, then one u-law byte each.
	 */
	void send(short[] samples, int count) throws IOException {
		byte[] packet = new byte[12 + count];
		packet[0] = (byte) 0x80;
		packet[1] = (byte) mCodec.type;
		packet[2] = (byte) (mSequence >> 8);
		packet[3] = (byte) mSequence;
		for (int i = 0; i < 4; i++) {
			packet[4 + i] = (byte) (mTimestamp >> (24 - 8 * i));
			packet[8 + i] = (byte) (mSsrc >> (24 - 8 * i));
		}
		for (int i = 0; i < count; i++) {
			packet[12 + i] = linearToUlaw(samples[i]);
		}
		mSequence = (mSequence + 1) & 0xFFFF;
		mTimestamp += count;
		send(packet);
	}

	private static byte linearToUlaw(int pcm) {
		int sign = (pcm >> 8) & 0x80;
		if (sign != 0) {
			pcm = -pcm;
		}
		if (pcm > 32635) {
			pcm = 32635;
		}
		pcm += 0x84;
		int exponent = 7;
		for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		int mantissa = (pcm >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}
}
