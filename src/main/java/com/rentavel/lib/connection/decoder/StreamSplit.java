package com.rentavel.lib.connection.decoder;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Splits a multipart stream (e.g. multipart/x-mixed-replace MJPEG) into header blocks and part
 * bodies.
 */
public class StreamSplit {

	private final DataInputStream mInput;
	private boolean mStreamEnd = false;

	public StreamSplit(DataInputStream in) {
		mInput = in;
	}

	public boolean isAtStreamEnd() {
		return mStreamEnd;
	}

	/**
	 * Reads header lines up to the first empty line after a header. Keys are lower-cased; lines
	 * without ':' (status line, boundary line) are skipped.
	 */
	@SuppressWarnings("deprecation")
	public Map<String, String> readHeaders() throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		boolean started = false;
		String line;
		while ((line = mInput.readLine()) != null) {
			if (line.length() == 0) {
				// Empty lines before the first header (e.g. after a boundary) are not the end.
				if (started) {
					return headers;
				}
				continue;
			}
			started = true;
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		mStreamEnd = true;
		throw new EOFException("Stream ended in headers");
	}

	/**
	 * Returns the bytes up to the next line starting with boundary, without the line break before
	 * it. The boundary line is consumed.
	 */
	public byte[] readToBoundary(String boundary) throws IOException, DecoderException {
		byte[] mark = boundary.getBytes("ISO-8859-1");
		ResizableByteArrayOutputStream out = new ResizableByteArrayOutputStream();
		int lineStart = 0;
		int bodyEnd = 0;
		int last = '\n';
		int beforeLast = -1;
		boolean matching = true;
		int b;
		while ((b = mInput.read()) >= 0) {
			if (last == '\n') {
				lineStart = out.size();
				// The line break before the boundary belongs to it, not to the body.
				bodyEnd = lineStart == 0 ? 0 : lineStart - (beforeLast == '\r' ? 2 : 1);
				matching = true;
			}
			out.write(b);
			int pos = out.size() - 1 - lineStart;
			if (matching && pos < mark.length) {
				matching = b == mark[pos];
				if (matching && pos == mark.length - 1) {
					// The rest of the boundary line ("--" of the last one, CRLF) is dropped.
					while (b >= 0 && b != '\n') {
						b = mInput.read();
					}
					out.resize(bodyEnd);
					return out.toByteArray();
				}
			}
			beforeLast = last;
			last = b;
		}
		mStreamEnd = true;
		throw new DecoderException(DecoderException.Type.UNEXPECTED_END_OF_STREAM, StreamSplit.class);
	}
}
