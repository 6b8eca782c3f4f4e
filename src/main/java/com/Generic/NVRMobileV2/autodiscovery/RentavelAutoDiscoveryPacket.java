/*
 * Builds the 64-byte search request: a name at the start, a command code at bytes 15–16, zeros
 * elsewhere.
 */
package com.Generic.NVRMobileV2.autodiscovery;

import java.nio.ByteBuffer;

public class RentavelAutoDiscoveryPacket {
	private static final String DEVICE_NAME = "WIPCF";
	private static final int COMMAND_ID = 110;
	private static final int PACKET_LENGTH = 64;
	public static byte[] getBytes () {
		ByteBuffer buffer = ByteBuffer.allocate(PACKET_LENGTH);
		
		buffer.put(DEVICE_NAME.getBytes(), 0, DEVICE_NAME.length());
		buffer.position(15);
		// Big-endian by default, so 110 is written as 0x00 then 0x6E.
		buffer.putShort((short) COMMAND_ID);
		
		return buffer.array();
	}
}
