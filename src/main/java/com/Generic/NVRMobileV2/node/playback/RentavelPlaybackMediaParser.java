/*
 * Splits the playback response body into media frames, one per call to next. Each frame starts
 * with a two-byte tag and a 16-byte little-endian media header holding a type byte, a size and a
 * timestamp. Video frames then carry a 48-byte header whose byte 19 gives the codec, and audio
 * frames a 16-byte header. next fills the public fields, isVideo or isAudio plus at most one codec
 * flag, timestamp and data; the caller must read them before calling next again, since each call
 * resets them.
 */
package com.Generic.NVRMobileV2.node.playback;

import com.rentavel.lib.utils.LogUtil;
import com.rentavel.lib.utils.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RentavelPlaybackMediaParser {
    /**
     * Each frame is located by skipping the stream up to this marker.
     */
    private static final String RENTAVEL_PLAYBACK_TAG = "8@";


    private static final int RENTAVEL_PLAYBACK_MEDIA_HEADER_SIZE = 16;
    /**
     * The tag is consumed by the skip, so only the other 14 header bytes are read, and offsets in
     * that buffer count from the byte after the tag.
     */
    private static final int RENTAVEL_PLAYBACK_MEDIA_HEADER_SIZE_WITHOUT_KEYWORD = RENTAVEL_PLAYBACK_MEDIA_HEADER_SIZE - 2;
    /**
     * For video, 48 minus 16, that is 32, is subtracted from the header's size to get the payload
     * length.
     */
    private static final int RENTAVEL_PLAYBACK_VIDEO_HEADER_SIZE = 48;
    private static final int RENTAVEL_PLAYBACK_AUDIO_HEADER_SIZE = 16;

    /**
     * Values of the media header's type byte; video is 0 and each audio codec has its own value.
     */
    private static final int RENTAVEL_PLAYBACK_MEDIA_TYPE_VIDEO = 0;
    private static final int RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_U_LAW = 20;
    private static final int RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_U_LAW_16k = 22;
    private static final int RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_A_LAW = 19;
    private static final int RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_A_LAW_16k = 21;

    private static final int RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_G726_16k     = 25;
    private static final int RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_G726_24k     = 24;
    private static final int RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_G726_32k     = 23;
    private static final int RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_G726_40k     = 26;
    private static final int RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_AAC          = 27;

    /**
     * Values of byte 19 of the video header, compared after masking to the range 0 to 255.
     */
    private static final int RENTAVEL_PLAYBACK_VIDEO_TYPE_H264 = 0xF0;
    private static final int RENTAVEL_PLAYBACK_VIDEO_TYPE_MJPEG = 0xD0;
    private static final int RENTAVEL_PLAYBACK_VIDEO_TYPE_MXPEG = 0xC0;
    private static final int RENTAVEL_PLAYBACK_VIDEO_TYPE_MPEG4 = 0xE0;   //Not Support
    private static final int RENTAVEL_PLAYBACK_VIDEO_TYPE_H265 = 0xB0;

    private InputStream mInputStream;

    /**
     * Public results, valid only until the next call to next.
     */
    public boolean isVideo = false;
    public boolean isH264 = false;
    public boolean isJpeg = false;
    public boolean isXpeg = false;
    public boolean isH265 = false;
    public boolean isAudio = false;
    public boolean isUlaw = false;
    public boolean isUlaw_16k = false;
    public boolean isAlaw = false;
    public boolean isAlaw_16k = false;

    public boolean isG726_16k = false;
    public boolean isG726_24k = false;
    public boolean isG726_32k = false;
    public boolean isG726_40k = false;

    public boolean isAAC = false;

    /**
     * -1 after reset, otherwise the int read from the media header.
     */
    public int timestamp;
    public byte[] data;

    public RentavelPlaybackMediaParser(InputStream inputStream) {
        this.mInputStream = inputStream;
    }

    /**
     * Clears every flag and result so nothing from the previous frame carries into the next.
     */
    private void reset() {
        isVideo = false;
        isAudio = false;
        isH264 = false;
        isJpeg = false;
        isXpeg = false;
        isH265 = false;
        isUlaw = false;
        isUlaw_16k = false;
        isAlaw = false;
        isAlaw_16k = false;

        isG726_16k = false;
        isG726_24k = false;
        isG726_32k = false;
        isG726_40k = false;
        isAAC = false;

        timestamp = -1;
        data = null;
    }

    /**
     * Allocates size bytes and fills them from the stream. A negative size gives null, so the
     * caller sees no data; on an IOException the trace is printed and the array is still returned.
     */
    private byte[] readPayload(final int size) {
        if (size < 0) {
            LogUtil.e("Invalid Frame Size: " + size);
            return null;
        }
        final byte[] payload = new byte[size];
        try {
            StreamUtil.readStream(mInputStream, payload, payload.length);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * Returns false only when reading the media or video header throws. Unknown types, unsupported
     * codecs and negative sizes still return true with data null, so the caller simply moves on.
     */
    public boolean next() {
        reset();
        LogUtil.v("Byte Skipped " + StreamUtil.skipUntilTag(mInputStream, RENTAVEL_PLAYBACK_TAG.getBytes()));

        byte[] header = new byte[RENTAVEL_PLAYBACK_MEDIA_HEADER_SIZE_WITHOUT_KEYWORD];
        try {
            StreamUtil.readStream(mInputStream, header, header.length);
        } catch (final IOException e) {
            e.printStackTrace();
            return false;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(header);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Offsets into the 14-byte buffer: type at 0, little-endian size at 2, timestamp at 6;
        // byte 1 is not read.
        final byte type = byteBuffer.get(0);
        int size = byteBuffer.getInt(2);
        timestamp = byteBuffer.getInt(6);

        LogUtil.d("Type: " + type + " Size " + size + " Time " + timestamp);

        if (type == RENTAVEL_PLAYBACK_MEDIA_TYPE_VIDEO) {
            this.isVideo = true;

            header = new byte[RENTAVEL_PLAYBACK_VIDEO_HEADER_SIZE];
            try {
                StreamUtil.readStream(mInputStream, header, header.length);
            } catch (final IOException e) {
                e.printStackTrace();
                return false;
            }

            byteBuffer = ByteBuffer.wrap(header);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // Masked because Java bytes are signed and the codec values are above 0x7F; 0xF0 would
            // otherwise read as -16.
            final int videoType = byteBuffer.get(19) & 0xFF;


            if (videoType == RENTAVEL_PLAYBACK_VIDEO_TYPE_H264) {
                this.isH264 = true;
                // For example, a header size of 1032 leaves a 1000-byte payload.
                size -= RENTAVEL_PLAYBACK_VIDEO_HEADER_SIZE - RENTAVEL_PLAYBACK_MEDIA_HEADER_SIZE;
                this.data = readPayload(size);
            } else if (videoType == RENTAVEL_PLAYBACK_VIDEO_TYPE_MJPEG) {
                this.isJpeg = true;
                size -= RENTAVEL_PLAYBACK_VIDEO_HEADER_SIZE - RENTAVEL_PLAYBACK_MEDIA_HEADER_SIZE;
                this.data = readPayload(size);
            } else if (videoType == RENTAVEL_PLAYBACK_VIDEO_TYPE_MXPEG){
                this.isXpeg = true;
                size -= RENTAVEL_PLAYBACK_VIDEO_HEADER_SIZE - RENTAVEL_PLAYBACK_MEDIA_HEADER_SIZE;
                this.data = readPayload(size);
            } else if (videoType ==  RENTAVEL_PLAYBACK_VIDEO_TYPE_MPEG4) //Not Support
            {

            }
            else if (videoType ==  RENTAVEL_PLAYBACK_VIDEO_TYPE_H265)
            {
                this.isH265 = true;
                size -= RENTAVEL_PLAYBACK_VIDEO_HEADER_SIZE - RENTAVEL_PLAYBACK_MEDIA_HEADER_SIZE;
                this.data = readPayload(size);
            }
            else {
                // The payload is not read, so it stays in the stream ahead of the next call's tag
                // search.
                LogUtil.e("Unsupported Video Type: " + videoType);
            }
        } else if (type == RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_U_LAW ||
                   type == RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_U_LAW_16k ||
                   type == RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_A_LAW ||
                   type == RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_A_LAW_16k||
                   type == RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_G726_16k ||
                   type == RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_G726_24k ||
                   type == RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_G726_32k ||
                   type == RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_G726_40k ||
                   type == RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_AAC     )  {
            // The codec comes from the type byte; none of the 16-byte audio header read below is
            // inspected.
            this.isAudio = true;

            header = new byte[RENTAVEL_PLAYBACK_AUDIO_HEADER_SIZE];
            try {
                StreamUtil.readStream(mInputStream, header, header.length);
            } catch (final IOException e) {
                e.printStackTrace();
            }

            byteBuffer = ByteBuffer.wrap(header);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // Unlike video, the audio size is the payload length unchanged; a negative size leaves
            // data null and sets no codec flag.
            if (size >= 0) {
                this.data = new byte[size];
                try {
                    StreamUtil.readStream(mInputStream, this.data, this.data.length);
                } catch (final IOException e) {
                    e.printStackTrace();
                }

                if (type == RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_A_LAW) {
                    isAlaw = true;
                } else if (type == RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_A_LAW_16k) {
                    isAlaw_16k = true;
                } else if (type == RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_U_LAW) {
                    isUlaw = true;
                } else if (type == RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_U_LAW_16k) {
                    isUlaw_16k = true;
                }else if (type == RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_G726_16k) {
                    isG726_16k = true;
                }else if (type == RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_G726_24k) {
                    isG726_24k = true;
                }else if (type == RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_G726_32k) {
                    isG726_32k = true;
                }else if (type == RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_G726_40k) {
                    isG726_40k = true;
                }else if (type == RENTAVEL_PLAYBACK_MEDIA_TYPE_AUDIO_AAC) {
                    isAAC = true;
                }
            }
        } else {
            // Unknown types still return true, and their bytes are left for the next tag search.
            LogUtil.e("Unknown Media Type: " + type);
        }
        return true;
    }
}
