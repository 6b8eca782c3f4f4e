/*
 * Blocking helpers over InputStream that fill a buffer, skip bytes by reading them, scan past a
 * byte sequence, read all text as UTF-8 and copy a bounded count. None of them closes the stream.
 */
package com.rentavel.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {
	
	private static final int BUFFER_SIZE = 4096;

	public static boolean readStream(InputStream is, byte[] data, int size) throws IOException {
		try {
			// A read may return fewer bytes than asked, so this loops until size bytes arrive. End
			// of stream before the first byte throws, and later it gives false. Example: size 10
			// read as 4 then 6 gives true.
			int len = is.read(data, 0, size);
			if (len < 0)
				throw new IOException();
			while (len < size) {
				int l = is.read(data, len, size - len);
				if (l == -1)
					break;
				len += l;
			}
			return (len == size);
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public static void skipStream(InputStream is, int count) throws IOException {
		while (count > 1024) {
			readStream(is, new byte[1024], 1024);
			count -= 1024;
		}
		readStream(is, new byte[count], count);
	}

	public static int skipUntilTag(InputStream is, byte[] tag) {
		int match = 0;
		int count = 0;
		int r;
		try {
			// Returns the bytes consumed including the tag, or everything up to end of stream if
			// the tag never appears.
			while ((r = is.read()) != -1) {
				count++;
				if ((byte) r == tag[match]) {
					match++;
					if (match == tag.length)
						break;
				} else
					match = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return count;
	}

	public static String toString(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
 
		byte[] buffer = new byte[BUFFER_SIZE];		
		
		int l;
		while ((l = is.read(buffer, 0, BUFFER_SIZE)) != -1) {
			os.write(buffer, 0, l);
		}

		// Decoding once at the end keeps UTF-8 characters whole when their bytes are split across
		// buffer reads.
		return os.toString("UTF-8");
	}
	
	public static int copy(InputStream is, OutputStream os, int count) {
		byte[] data = new byte[BUFFER_SIZE];
		int len = count;
		int thisSize;
		try {
			// Full buffers come first, then only the remainder, so no more than count bytes are
			// read. Example: 10000 goes 4096, 4096, 1808. The result is the number of bytes
			// written.
			while (len >= BUFFER_SIZE) {
				thisSize = is.read(data, 0, BUFFER_SIZE);
				if (thisSize < 0)
					break;
				os.write(data, 0, thisSize);
				len -= thisSize;
			}
			while (len > 0) {
				thisSize = is.read(data, 0, len);
				if (thisSize < 0)
					break;
				os.write(data, 0, thisSize);
				len -= thisSize;

			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return count - len;
	}
}
