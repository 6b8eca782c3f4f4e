/*
 * Splits a multipart motion JPEG byte stream into frame byte arrays. A constructor wraps the input
 * in a buffered data stream and works out the part boundary, either from the content-type of the
 * first header block or from a given content type. After that, each getMJSequence call reads one
 * part's headers and returns the bytes up to that boundary. The first two constructors consume the
 * opening header block at construction, and the third leaves the stream untouched.
 */
package com.rentavel.lib.connection.decoder;

import com.rentavel.lib.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MJStreamController {

	private static final String TAG = "MJStreamController";
	private final DataInputStream mDataInputStream;
	private final StreamSplit mStreamSplit;

	/**
	 * Default prefix; the boundary token from the content type is appended to it.
	 */
	private String mBoundary = "--";

	public MJStreamController(InputStream InputSequence) {
		mDataInputStream = new DataInputStream(new BufferedInputStream(InputSequence));
		mStreamSplit = new StreamSplit(mDataInputStream);

		// If the opening header block or its content-type is missing, the boundary stays the bare
		// "--".
		Map<String, String> header = readHeader();
		if (header != null) {
			String contentType = header.get("content-type");
			LogUtil.i(TAG, contentType);
			if (contentType != null) {
					if (getBoundaryString(contentType)!=null){
						mBoundary += getBoundaryString(contentType);
					}
					LogUtil.i(TAG, mBoundary);
			}
		}
	}

	/**
	 * 
	 * @param InputSequence
	 *            is motion jpeg sequence
	 * @param prefix
	 */
	public MJStreamController(InputStream InputSequence, String prefix) {
		mDataInputStream = new DataInputStream(new BufferedInputStream(InputSequence));
		mStreamSplit = new StreamSplit(mDataInputStream);

		Map<String, String> header = readHeader();
		if (header != null) {
			String contentType = header.get("content-type");
			LogUtil.i(TAG, contentType);
			if (contentType != null) {
					// The prefix replaces "--" only when a content-type header was read; otherwise
					// "--" is kept.
					mBoundary = prefix;
					if (getBoundaryString(contentType)!=null){
						mBoundary += getBoundaryString(contentType);
					}
					LogUtil.i(TAG, mBoundary);
			}
		}
	}

	/**
	 * 
	 * @param InputSequence
	 *            is motion jpeg sequence
	 * @param contentType
	 * @param prefix
	 */
	public MJStreamController(InputStream InputSequence, String contentType, String prefix) {
		mDataInputStream = new DataInputStream(new BufferedInputStream(InputSequence));
		mStreamSplit = new StreamSplit(mDataInputStream);
		// No header block is read here, so the stream's first bytes are left for getMJSequence.
		// getBoundaryString throws NullPointerException if contentType is null.
		mBoundary = prefix;
		if (getBoundaryString(contentType) != null) {
			mBoundary += getBoundaryString(contentType);
		} 
		LogUtil.i(TAG, mBoundary);
	}

	/**
	 * Parse the header for the first time after connection. 
	 */
	public Map<String, String> readHeader() {
		LogUtil.v(TAG, "Parsing Header");
		if (mStreamSplit == null) {
			return null;
		} else if (mStreamSplit.isAtStreamEnd()) {
			LogUtil.e(TAG, "Stream End");
			return null;
		}
		try {
			return mStreamSplit.readHeaders();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * End of stream and header failures throw DecoderException. Read failures, empty frames and
	 * boundary errors all return null, so a null result means this frame was lost, not that the
	 * stream ended.
	 */
	public byte[] getMJSequence() throws DecoderException {
		if (mStreamSplit == null) {
			return null;
		} else if (mStreamSplit.isAtStreamEnd()) {
			LogUtil.e(TAG, "Stream End");
			throw new DecoderException(DecoderException.Type.UNEXPECTED_END_OF_STREAM, MJStreamController.class);
		}
		try {
			// The header map is dropped; this call only moves past the part's headers so the
			// boundary read starts at the image bytes.
			mStreamSplit.readHeaders();
		} catch (IOException e1) {
			LogUtil.e(TAG, "Read Header Failed");
			throw new DecoderException(DecoderException.Type.READ_HEADER_FAILED, MJStreamController.class);
		}
		try {
			byte[] frame = mStreamSplit.readToBoundary(mBoundary);
			if (frame.length == 0) {
				LogUtil.e(TAG, "Empty Image Read");
				return null;
			}
			return frame;
		} catch (IOException e) {
			LogUtil.e(TAG, "readToBoundary Failed");
			e.printStackTrace();
			return null;
		} catch (DecoderException e) {
			return null;
		}
	}

	public void closeMJStream() {
		if (mDataInputStream != null) {
			try {
				mDataInputStream.close();
			} catch (IOException e) {
				LogUtil.e(TAG, "Close Input Sequence Failed", e);
			}
		}
	}

	/**
	 * Returns the first match only. The regex matcher throws NullPointerException on a null
	 * contentType.
	 */
	public static String getBoundaryString(String contentType) {
		String boundary = null;
		// The capture stops at a quote, a semicolon or white space.
		// "multipart/x-mixed-replace;boundary=frame" gives "frame", and "boundary=\"abc\"; x=1"
		// gives "abc". A bare "boundary=" gives null.
		Matcher match = Pattern.compile("boundary=\"?([^\";\\s]+)?").matcher(contentType);

		if (match.find()) {
			boundary = match.group(1);
		}

		LogUtil.d(TAG, "MotionJpeg: get boundary = " + boundary + "from " + contentType);
		return boundary;
	}
}
