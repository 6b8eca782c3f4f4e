/*
 * Plays back a recorded interval from an NVR in two HTTP steps on a background thread. A form POST
 * to the CGI endpoint returns the channel, start and end times, recording path and file length,
 * and those values are sent back in an XML POST whose response body is a media stream.
 * RentavelPlaybackMediaParser splits the stream into frames, and codec-specific decoders turn them
 * into bitmaps or PCM. Each result, plus connect and error events, is posted through a Handler to
 * the callback. Pause, Replay and close only flip flags that the worker loop polls.
 */
package com.Generic.NVRMobileV2.node.playback;

import android.graphics.Bitmap;
import android.os.Handler;

import com.Generic.NVRMobileV2.data.RentavelNvrPlaybackInterval;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.Generic.NVRMobileV2.util.RentavelUtil;
import com.rentavel.ffmpeg.decoder.audio.DigiAACDecoder;
import com.rentavel.ffmpeg.decoder.audio.DigiG711Decoder;
import com.rentavel.ffmpeg.decoder.audio.DigiG726Decoder;
import com.rentavel.ffmpeg.decoder.video.DigiH264Decoder;
import com.rentavel.ffmpeg.decoder.video.DigiH265Decoder;
import com.rentavel.ffmpeg.decoder.video.DigiMXPGDecoder;
import com.rentavel.lib.utils.HttpSocketUtil;
import com.rentavel.lib.utils.ImageUtil;
import com.rentavel.lib.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class RentavelPlaybackDataSocket {
    private static final String PLAYBACK_API = "/cgi-bin/cgi_main.cgi";
    /**
     * Static but assigned in the constructor, so each new instance rewrites it with its own thread
     * id; its slots are filled in getPlaybackInfo in the order camera index, site name, MAC, type
     * code, start seconds, end seconds, user name.
     */
    private static String XML_GET_PLAYBACK_PATH_FORMAT;

    private static final String RENTAVEL_PLAYBACK_PLAY_API = "/nvsmgr/rpb_play.ch";
    /**
     * Also static and rewritten per instance; its slots take the channel, site name, MAC, type
     * code, start and end time strings, recording path and file length taken from the first
     * response.
     */
    private static String RENTAVEL_PLAYBACK_PLAY_XML_FORMAT;


    private final RentavelNvr mNode;
    private final RentavelNvrPlaybackInterval mInterval;
    private final RentavelPlaybackDataSocketCallback mCallback;

    /**
     * -1 means no Channel value has been parsed yet; getPlaybackInfo rejects a negative value as
     * invalid info.
     */
    private int mChannel = -1;
    /**
     * Must end up above zero or the playback info is rejected.
     */
    private int mFileLength = -1;
    /**
     * Kept as the server's raw strings so they can be sent unchanged in the play request, while
     * mStartTime and mEndTime hold the parsed dates.
     */
    private String mStartTimeString;
    private String mEndTimeString;
    private String mPath;
    private Date mStartTime;
    private Date mEndTime;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * every callback runs there rather than on the worker; that thread must have a Looper.
     */
    private final Handler mHandler = new Handler();
    /**
     * Written by close, Pause and Replay on the caller's thread and polled by the worker loop in
     * getInputStream.
     */
    private boolean isClosed = false;
    private boolean isPause = false;

    /**
     * Builds both request templates with threadId embedded, stores the collaborators and starts
     * the worker at once, so network work begins before the constructor returns and results arrive
     * only through the callback.
     */
    public RentavelPlaybackDataSocket(final RentavelNvr node, final RentavelNvrPlaybackInterval interval, final RentavelPlaybackDataSocketCallback callback, String threadId) {


        RENTAVEL_PLAYBACK_PLAY_XML_FORMAT="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"+
                                            "<NVSMGRREQUEST>\r\n"+
                                            "<REQUESTNO>5147</REQUESTNO>\r\n"+
                                            "<REQUESTNAME>rpb_play.ch</REQUESTNAME>\r\n"+
                                            "<THREADID>"+threadId+"</THREADID>\r\n"+
                                            "<RPB_PLAY>\r\n"+
                                            "<PLAY_CH ch=\"%d\" SiteName=\"%s\" MAC=\"%s\" Type=\"%d\" StartTime=\"%s\" StopTime=\"%s\" RecPath=\"%s\" FileLength=\"%d\" TIMEZONE Bias=\"-480\"/>\r\n"+
                                            "</RPB_PLAY>\r\n"+
                                            "</NVSMGRREQUEST>";

        XML_GET_PLAYBACK_PATH_FORMAT ="<?xml version=\"1.0\" encoding=\"UTF-8\"?><NVSMGRREQUEST>"+
                                        "<REQUESTNO>3547</REQUESTNO><REQUESTNAME>rpb_play</REQUESTNAME>"+
                                        "<CGINAME \"&cgiName=playback_preview.cgi&xmlData=\"/>" +
                                        "<THREADID>"+threadId+"</THREADID>"+
                                        "<RPB_PLAY>" +
                                        "<PLAY_CH Ch=\"%d\" SiteName=\"%s\" MAC=\"%s\" Type=\"%d\" StartTime=\"%d\" EndTime=\"%d\" Username=\"%s\"/>" +
                                        "</RPB_PLAY></NVSMGRREQUEST>";

        this.mNode = node;
        this.mInterval = interval;
        this.mCallback = callback;

        new OpenSocket().start();
    }

    /**
     * Runs on the worker thread. It sends the interval's times converted from milliseconds to
     * whole seconds (90500 ms becomes 90) and validates the reply. On success it calls
     * getInputStream, which blocks here for the whole playback and reports its own errors, so
     * errorInfo is set only by failures in this method.
     */
    private void getPlaybackInfo() {

        // Both failure branches overwrite this before setting errorInfo, so Unknown is never
        // posted from here.
        RentavelPlaybackDataSocketError error = RentavelPlaybackDataSocketError.Unknown;
        String errorInfo = null;

        final String API = mNode.getApiUrl(PLAYBACK_API);
        final String queryString = String.format(Locale.US, XML_GET_PLAYBACK_PATH_FORMAT,
                                                    mInterval.cameraIndex,
                                                    mInterval.siteName,
                                                    mInterval.siteMac,
                                                    mInterval.getTypeCode(),
                                                    mInterval.startTime.getTime()/1000,
                                                    mInterval.endTime.getTime()/1000,
                                                    mNode.getUsername()
                                                );

        final HashMap<String, String> headers = new HashMap<>();
        headers.put("Host", String.format(Locale.US, "%s:%d", mNode.getIP(), mNode.getPort()));
        headers.put("Accept-Encoding", "gzip, deflate");
        headers.put("Content-Type", "Application/x-www-form-urlencoded");
        headers.put("Accept-Language", "en-us");
        headers.put("Accept", "*/*");
        headers.put("Connection", "keep-alive");
        headers.put("User-Agent", "NvrClient/99.9");

        // A null response is treated as a network failure.
        final String response = HttpSocketUtil.postString(API, headers, queryString);

        if (response != null) {

            LogUtil.d("getPlaybackInfo: " + response);

            // A missing Channel or FileLength leaves the -1 default, which the check below
            // rejects.
            final String channel = RentavelUtil.extractString(response, "Channel");
            if (channel != null) this.mChannel = Integer.parseInt(channel);

            mStartTimeString = RentavelUtil.extractString(response, "StartTime");
            mEndTimeString = RentavelUtil.extractString(response, "EndTime");

            mPath = RentavelUtil.extractString(response, "RecPath");
            final String fileLength = RentavelUtil.extractString(response, "FileLength");
            if (fileLength != null) this.mFileLength = Integer.parseInt(fileLength);

            // Any missing field rejects the reply, and so does a FileLength of zero.
            if (mChannel < 0 || mStartTimeString == null || mEndTimeString == null || mPath == null || mFileLength <= 0) {
                error = RentavelPlaybackDataSocketError.InvalidInfo;
                errorInfo = "Invalid playback info " + response;
            } else {
                // The reply gives seconds: StartTime "90" and EndTime "150" become 90000 and
                // 150000 ms, and a result of zero or less is rejected.
                final long startTime = Long.parseLong(mStartTimeString) * 1000;
                final long endTime = Long.parseLong(mEndTimeString) * 1000;
                if (startTime <= 0 || endTime <= 0) {
                    error = RentavelPlaybackDataSocketError.InvalidInfo;
                    errorInfo = "Invalid playback info " + response;
                } else {
                    mStartTime = new Date(startTime);
                    mEndTime = new Date(endTime);
                    getInputStream();
                }
            }
        } else {
            errorInfo = "Unable to get playback info";
            error = RentavelPlaybackDataSocketError.Network;
        }

        // Errors go through the Handler so the callback runs on the constructing thread.
        if (errorInfo != null) mHandler.post(new NotifyDataSocketError(error, errorInfo));
    }

    /**
     * Sends the second request and, if a stream comes back, reports the connection and loops. The
     * parser reads one frame per call; video frames become Bitmaps and audio frames PCM. Each
     * non-null result is posted with the frame's timestamp. The loop ends when the parser returns
     * false or close was called, and then every decoder and the stream are closed.
     */
    private void getInputStream() {
        final String API = mNode.getApiUrl(RENTAVEL_PLAYBACK_PLAY_API);

        final String queryString = String.format(Locale.US, RENTAVEL_PLAYBACK_PLAY_XML_FORMAT,
                                                    mChannel,
                                                    mInterval.siteName,
                                                    mInterval.siteMac,
                                                    mInterval.getTypeCode(),
                                                    mStartTimeString,
                                                    mEndTimeString,
                                                    mPath,
                                                    mFileLength
                                                 );

        final HashMap<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-cache");
        headers.put("Content-Type", "text/xml");
        headers.put("Connection", "keep-alive");
        headers.put("User-Agent", "NvrClient/99.9");

        final InputStream in = HttpSocketUtil.postInputStream(API, headers, queryString);

        if (in != null) {
            // Posted before the first frame is read, so the callback sees it ahead of any image or
            // PCM.
            mHandler.post(notifyDataSocketConnected);

            final RentavelPlaybackMediaParser parser = new RentavelPlaybackMediaParser(in);
            // One decoder per codec is created up front because frames of different codecs can
            // arrive in any order during the session.
            final DigiH264Decoder h264_decoder = new DigiH264Decoder();
            final DigiMXPGDecoder xpeg_decoder = new DigiMXPGDecoder();
            final DigiH265Decoder h265_decoder = new DigiH265Decoder();
            // A-law frames go to the decoders built with true and µ-law frames to those built with
            // false; the int matches the parser's 8k or 16k flag.
            final DigiG711Decoder ulaw_decoder = new DigiG711Decoder(false,8000);
            final DigiG711Decoder ulaw_16k_decoder = new DigiG711Decoder(false, 16000);
            final DigiG711Decoder alaw_decoder = new DigiG711Decoder(true,8000);
            final DigiG711Decoder alaw_16k_decoder = new DigiG711Decoder(true,16000);
            // The argument matches the parser's G.726 flag of the same figure: 16, 24, 32 or 40.
            final DigiG726Decoder g726_16k_decoder = new DigiG726Decoder(16);
            final DigiG726Decoder g726_24k_decoder = new DigiG726Decoder(24);
            final DigiG726Decoder g726_32k_decoder = new DigiG726Decoder(32);
            final DigiG726Decoder g726_40k_decoder = new DigiG726Decoder(40);
            final DigiAACDecoder aac_decoder = new DigiAACDecoder();

            Bitmap bitmap;
            byte[] pcm;

            LogUtil.d("PB While Start");
            // next() is evaluated first, so after close one more frame is read before exit; frames
            // with null data from unsupported codecs or negative sizes are skipped.
            while (parser.next() && !isClosed) {
                if (parser.data != null) {
                    if (parser.isVideo) {

                        // Cleared on each pass so a failed decode never reposts the previous
                        // frame.
                        bitmap = null;
                        if (parser.isH264) {

                            bitmap = h264_decoder.decode(parser.data);
                        } else if (parser.isJpeg) {

                            // MJPEG frames are whole JPEG images and are turned into bitmaps by
                            // the image helper, not a codec.
                            bitmap = ImageUtil.Bytes2Bitmap(parser.data);
                        } else if (parser.isXpeg) {

                            bitmap = xpeg_decoder.decode(parser.data);
                        } else if (parser.isH265) {

                            bitmap = h265_decoder.decode(parser.data);

                        }

                        if (bitmap != null) mHandler.post(new NotifyDataSocketImage(bitmap, parser.timestamp));

                    } else if (parser.isAudio) {

                        pcm = null;


                        if (parser.isAlaw) {
                            // An audio decoder is used only when isOpened; otherwise the frame
                            // yields no PCM and is dropped.
                            if (alaw_decoder.isOpened) pcm = alaw_decoder.decode(parser.data);
                        } else if (parser.isAlaw_16k) {
                            if (alaw_16k_decoder.isOpened) pcm = alaw_16k_decoder.decode(parser.data);
                        } else if (parser.isUlaw) {
                            if (ulaw_decoder.isOpened) pcm = ulaw_decoder.decode(parser.data);
                        } else if (parser.isUlaw_16k) {
                            if (ulaw_16k_decoder.isOpened) pcm = ulaw_16k_decoder.decode(parser.data);
                        }else if (parser.isG726_16k) {
                            if (g726_16k_decoder.isOpened) pcm = g726_16k_decoder.decode(parser.data);
                        }else if (parser.isG726_24k) {
                            if (g726_24k_decoder.isOpened) pcm = g726_24k_decoder.decode(parser.data);
                        }else if (parser.isG726_32k) {
                            if (g726_32k_decoder.isOpened) pcm = g726_32k_decoder.decode(parser.data);
                        }else if (parser.isG726_40k) {
                            if (g726_40k_decoder.isOpened) pcm = g726_40k_decoder.decode(parser.data);
                        }else if (parser.isAAC) {
                            if (aac_decoder.isOpened) pcm = aac_decoder.decode(parser.data);
                        }

                        if (pcm != null) mHandler.post(new NotifyDataSocketPcm(pcm, parser.timestamp));
                    }
                    else
                    {
                        // Frames of an unknown media type set neither isVideo nor isAudio.
                        LogUtil.d("PB Not Get Info");
                    }

                }
                // While paused the worker stops reading the stream and rechecks every 500 ms;
                // close also ends the wait.
                while (isPause && !isClosed)
                {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            h264_decoder.close();
            xpeg_decoder.close();
            h265_decoder.close();
            ulaw_decoder.close();
            ulaw_16k_decoder.close();
            alaw_decoder.close();
            alaw_16k_decoder.close();
            g726_16k_decoder.close();
            g726_24k_decoder.close();
            g726_32k_decoder.close();
            g726_40k_decoder.close();
            aac_decoder.close();

            try {
                in.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }

            // Reached on any end of the stream not caused by close, including the normal end of
            // the recording, which is also reported as a network failure.
            if (!isClosed) mHandler.post(new NotifyDataSocketError(RentavelPlaybackDataSocketError.Network, "Connection Failed"));

        } else {
            LogUtil.e("getInputStream: null");
            if (!isClosed) mHandler.post(new NotifyDataSocketError(RentavelPlaybackDataSocketError.Network, "Connection Failed"));
        }

    }

    /**
     * Takes effect at a frame boundary: the loop finishes the current frame, then waits.
     */
    public void Pause()
    {
        isPause=true;
    }
    /**
     * The waiting loop notices the cleared flag within 500 ms.
     */
    public void Replay()
    {
        isPause=false;
    }

    /**
     * Only sets a flag; the worker stops after its current read, closes the decoders and stream
     * itself, and posts no error.
     */
    public void close() {
        isClosed = true;
    }

    /**
     * Null until the first reply has been validated.
     */
    public Date getStartTime() {
        return mStartTime;
    }

    public Date getEndTime() {
        return mEndTime;
    }

    /**
     * Seconds between start and end, so 90000 and 150000 ms give 60.0; -1 before the info is
     * loaded.
     */
    public double getDuration() {
        return mStartTime != null && mEndTime != null ? (mEndTime.getTime() - mStartTime.getTime()) / 1000d : -1d;
    }

    public int getChannel() {
        return mChannel;
    }

    /**
     * Worker thread for the whole session; no Runnable is passed to Thread, so super.run does
     * nothing.
     */
    private class OpenSocket extends Thread {

        @Override
        public void run() {
            getPlaybackInfo();
            super.run();
        }
    }

    /**
     * Posted once when the media stream opens and passes this socket, so the receiver can query
     * times and channel.
     */
    private final Runnable notifyDataSocketConnected = new Runnable() {

        @Override
        public void run() {
            if (mCallback != null) mCallback.onDataSocketConnected(RentavelPlaybackDataSocket.this);
        }
    };

    /**
     * Carries one decoded frame from the worker to the Handler thread, with the timestamp from the
     * parser's frame header.
     */
    private class NotifyDataSocketImage implements Runnable {

        private final Bitmap image;
        private final int timestamp;

        NotifyDataSocketImage(final Bitmap image, final int timestamp) {
            this.image = image;
            this.timestamp = timestamp;
        }

        @Override
        public void run() {
            if (mCallback != null) mCallback.onDataSocketImage(image, timestamp);
        }
    }

    private class NotifyDataSocketPcm implements Runnable {

        private final byte[] pcm;
        private final int timestamp;

        NotifyDataSocketPcm(final byte[] pcm, final int timestamp) {
            this.pcm = pcm;
            this.timestamp = timestamp;
        }

        @Override
        public void run() {
            if (mCallback != null) mCallback.onDataSocketPcm(pcm, timestamp);
        }
    }

    /**
     * Each runnable checks mCallback for null, so with no callback the events are dropped.
     */
    private class NotifyDataSocketError implements Runnable {

        private final RentavelPlaybackDataSocketError error;
        private final String info;

        NotifyDataSocketError(final RentavelPlaybackDataSocketError error, final String info) {
            this.error = error;
            this.info = info;
        }

        @Override
        public void run() {
            if (mCallback != null) mCallback.onDataSocketError(error, info);
        }
    }

}
