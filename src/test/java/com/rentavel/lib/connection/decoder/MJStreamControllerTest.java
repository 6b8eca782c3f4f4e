/*
 * Reads the test recorder's MJPEG stream through UrlUtil, with credentials in the URL. It checks
 * that MJStreamController, given the multipart content type with boundary frame and the "--"
 * string, returns whole JPEG frames: three frames in a row each start with the FFD8 marker and end
 * with FFD9.
 */
package com.rentavel.lib.connection.decoder;

import static org.junit.Assert.assertEquals;

import com.Generic.NVRMobileV2.NvrTestCase;
import com.rentavel.lib.utils.UrlUtil;

import org.junit.Test;

public class MJStreamControllerTest extends NvrTestCase {
	@Test
	public void splitsTheRecordersMjpegStreamIntoJpegs() throws Exception {
		MJStreamController stream = new MJStreamController(UrlUtil.getInputStream("http://" + ACCOUNT + ":" + PASSWORD + "@127.0.0.1:"
				+ nvr.port + "/mjpeg?camera=1&stream=2"), "multipart/x-mixed-replace; boundary=\"frame\"; charset=binary", "--");
		for (int i = 0; i < 3; i++) {
			byte[] jpeg = stream.getMJSequence();
			// start and end of image markers
			assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
			assertEquals(0xFFD9, (jpeg[jpeg.length - 2] & 0xFF) << 8 | jpeg[jpeg.length - 1] & 0xFF);
		}
		stream.closeMJStream();
	}
}
