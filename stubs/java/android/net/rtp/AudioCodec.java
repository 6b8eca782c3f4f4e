// Stand-in for android.net.rtp.AudioCodec, which can't be had here (gone from SDK 35): the RTP payload type of an audio codec.
package android.net.rtp;

public class AudioCodec {

	/** G.711 u-law, 8 kHz. */
	public static final AudioCodec PCMU = new AudioCodec(0, "PCMU/8000");

	public final int type;
	public final String rtpmap;

	private AudioCodec(int type, String rtpmap) {
		this.type = type;
		this.rtpmap = rtpmap;
	}
}
