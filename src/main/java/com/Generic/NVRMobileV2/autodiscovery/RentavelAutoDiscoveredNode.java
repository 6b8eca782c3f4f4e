package com.Generic.NVRMobileV2.autodiscovery;

import java.nio.charset.Charset;

/**
 * One discovery reply, decoded from a fixed-offset layout; unused fields stay public so listeners
 * can read them.
 */
public class RentavelAutoDiscoveredNode {
	@SuppressWarnings("unused")
	public String name;
	@SuppressWarnings("unused")
	public int type;
	@SuppressWarnings("unused")
	public String mac;
	public String ip;
	@SuppressWarnings("unused")
	public String vendor;
	@SuppressWarnings("unused")
	public String model;
	
	/**
	 * Packet layout:
	 * device name	up to 32 chars
	 * type			unsigned short
	 * MAC			up to 18 chars
	 * IP			up to 16 chars
	 * vendor		up to 32 chars
	 * model		up to 32 chars
	 */
	
	public RentavelAutoDiscoveredNode(byte[] buffer) {
		// The IP field starts at 54, two bytes past the end of the MAC field at 52.
		name = extractString (buffer, 0, 32);

		type = extractShort (buffer, 32);
		
		mac = extractString (buffer, 34, 18);
		
		ip = extractString (buffer, 54, 16);
		
		vendor = extractString (buffer, 70, 32);
		
		model = extractString (buffer, 102, 32);
	}
	
	/**
	 * Reads at most length bytes and stops at the first zero byte. A leading zero gives an empty
	 * string.
	 */
	private String extractString (byte[] buffer, int offset, int length) {
		int c = 0;
		
		for (int i=offset; (i<offset+length)&&(buffer[i]!=0); ++i, ++c) {}
		
		return new String (buffer, offset, c, Charset.forName("UTF-8"));
	}
	
	/**
	 * Little-endian: the low byte is at offset and the high byte at offset+1.
	 */
	private int extractShort (byte[] buffer, int offset) {
		return buffer[offset+1]*256+buffer[offset];
	}
	
	/**
	 * A reply counts only when both the name and the IP are non-empty.
	 */
	public boolean isValid() {
		if (name.length()>0) {
			if (ip.length()>0) {
				return true;
			}
		}
		
		return false;
	}
}
