/*
 * Drives playback of one recorded interval over a long-lived HTTP control connection to the NVR.
 * The constructor fills the XML request templates with the thread id and starts OpenSocket, which
 * posts the opening request, keeps the socket's streams and then blocks, reading and logging what
 * the server sends. Once connected, a keep-alive is written every 3 seconds through mHandler.
 * Control calls format a template with the data socket's channel and the interval's site name and
 * MAC and write it raw to the same stream. close() sends a kick, cancels keep-alives and closes
 * the socket.
 */
package com.Generic.NVRMobileV2.node.playback;

import android.os.Handler;

import com.Generic.NVRMobileV2.data.RentavelNvrPlaybackInterval;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.rentavel.lib.utils.HttpSocketUtil;
import com.rentavel.lib.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;

public class RentavelPlaybackControlSocket {
    private static final int BUFFER_LENGTH = 32768;
    /**
     * Number of further keep-alive write failures tolerated after the first before close() runs;
     * see emitKeepAlive.
     */
    private static final int RENTAVEL_PLAYBACK_CMD_KEEP_ALIVE_RETRIES = 3;
    private static final String RENTAVEL_PLAYBACK_CMD_API = "/RPBindex.html";
    // Request templates; the thread id is filled in by the constructor
    private final String RENTAVEL_PLAYBACK_CMD_XML_FORMAT;
    private final String RENTAVEL_PLAYBACK_CONTROL_RESUME_OR_PAUSE_FORMAT;
    private final String RENTAVEL_PLAYBACK_CONTROL_REWIND_FORMAT;
    private final String RENTAVEL_PLAYBACK_CONTROL_SCALE_FORMAT;
    private final String RENTAVEL_PLAYBACK_CONTROL_STEP_FORMAT;
    private final String RENTAVEL_PLAYBACK_CONTROL_SEEK_FORMAT;
    private static final String RENTAVEL_PLAYBACK_CONTROL_KEEP_ALIVE = "ACK_CMD";
    private static final String RENTAVEL_PLAYBACK_CONTROL_KICK = "Forcekick.set";
    private static final String RENTAVEL_PLAYBACK_CONTROL_KEY_PAUSE = "pause";
    private static final String RENTAVEL_PLAYBACK_CONTROL_KEY_RESUME = "resume";

    /**
     * new Handler() binds to the Looper of the thread that builds this object, so construction
     * needs a thread with a Looper, and keep-alives then run on that thread.
     */
    private final Handler mHandler = new Handler();

    private final RentavelNvr mNode;
    private final RentavelNvrPlaybackInterval mInterval;
    private final RentavelPlaybackDataSocket mDataSocket;
    /**
     * Set by the OpenSocket thread; until then the streams are null and every emit returns false
     * without writing.
     */
    private Socket mSocket;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    /**
     * Once true, keep-alives are no longer rescheduled and the read loop stops at its next check.
     */
    private boolean isClosed = false;

    public RentavelPlaybackControlSocket(RentavelNvr node, RentavelNvrPlaybackInterval interval, RentavelPlaybackDataSocket socket, String threadId) {
        RENTAVEL_PLAYBACK_CMD_XML_FORMAT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                "<NVSMGRREQUEST>\r\n" +
                "<REQUESTNO>5150</REQUESTNO>\r\n" +
                "<REQUESTNAME>rpb_play.cmd.server</REQUESTNAME>\r\n" +
                "<THREADID>" + threadId + "</THREADID>\r\n" +
                "</NVSMGRREQUEST>";
        // Status takes RENTAVEL_PLAYBACK_CONTROL_KEY_PAUSE or _RESUME.
        RENTAVEL_PLAYBACK_CONTROL_RESUME_OR_PAUSE_FORMAT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                "<NVSMGRREQUEST>\r\n" +
                "<REQUESTNO>5150</REQUESTNO>\r\n" +
                "<REQUESTNAME>rpb_pause</REQUESTNAME>\r\n" +
                "<THREADID>" + threadId + "</THREADID>\r\n" +
                "<RPB_PAUSE>\r\n" +
                "<PLAY_CH ch=\"%d\" SiteName=\"%s\" MAC=\"%s\" Status=\"%s\"/>\r\n" +
                "</RPB_PAUSE>\r\n" +
                "</NVSMGRREQUEST>";
        RENTAVEL_PLAYBACK_CONTROL_REWIND_FORMAT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                "<NVSMGRREQUEST>\r\n" +
                "<REQUESTNO>5150</REQUESTNO>\r\n" +
                "<REQUESTNAME>rpb_rewind</REQUESTNAME>\r\n" +
                "<THREADID>" + threadId + "</THREADID>\r\n" +
                "<RPB_REWIND>\r\n" +
                "<PLAY_CH ch=\"%d\" SiteName=\"%s\" MAC=\"%s\" Scale=\"0\"/>\r\n" +
                "</RPB_REWIND>\r\n" +
                "</NVSMGRREQUEST>";
        RENTAVEL_PLAYBACK_CONTROL_SCALE_FORMAT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                "<NVSMGRREQUEST>\r\n" +
                "<REQUESTNO>5150</REQUESTNO>\r\n" +
                "<REQUESTNAME>rpb_scale</REQUESTNAME>\r\n" +
                "<THREADID>" + threadId + "</THREADID>\r\n" +
                "<RPB_SCALE>\r\n" +
                "<PLAY_CH ch=\"%d\" SiteName=\"%s\" MAC=\"%s\" Scale=\"%d\"/>\r\n" +
                "</RPB_SCALE>\r\n" +
                "</NVSMGRREQUEST>";
        RENTAVEL_PLAYBACK_CONTROL_STEP_FORMAT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                "<NVSMGRREQUEST>\r\n" +
                "<REQUESTNO>5150</REQUESTNO>\r\n" +
                "<REQUESTNAME>rpb_step</REQUESTNAME>\r\n" +
                "<THREADID>" + threadId + "</THREADID>\r\n" +
                "<RPB_STEP>\r\n" +
                "<TYPE=\"%d\"/>\r\n" +
                "</RPB_STEP>\r\n" +
                "</NVSMGRREQUEST>";
        RENTAVEL_PLAYBACK_CONTROL_SEEK_FORMAT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                "<NVSMGRREQUEST>\r\n" +
                "<REQUESTNO>5150</REQUESTNO>\r\n" +
                "<REQUESTNAME>rpb_seek</REQUESTNAME>\r\n" +
                "<THREADID>" + threadId + "</THREADID>\r\n" +
                "<RPB_SEEK>\r\n" +
                "<PLAY_CH Ch=\"%d\" SiteName=\"%s\" MAC=\"%s\" Position=\"%d\"/>\r\n" +
                "</RPB_SEEK>\r\n" +
                "</NVSMGRREQUEST>";

        mNode = node;
        mInterval = interval;
        mDataSocket = socket;
        KeepAlive_trynum=0;
        // Connecting happens off the calling thread; commands issued before it completes are
        // dropped by emit.
        new OpenSocket().start();
    }

    public void close() {

        // The kick is written before isClosed is set and the socket closed, so it still goes out
        // on the open stream.
        emitKick();
        isClosed = true;

        mHandler.removeCallbacks(emitKeepAlive);
        try {
            if (mSocket != null) {
                // Closing the socket also makes the read that OpenSocket is blocked on throw,
                // which ends that thread.
                mSocket.close();
            }
        } catch (IOException e) {
        }
    }

    private class OpenSocket extends Thread {
        @Override
        public void run() {
            String url = mNode.getApiUrl(RENTAVEL_PLAYBACK_CMD_API);
            String body = RENTAVEL_PLAYBACK_CMD_XML_FORMAT;

            HashMap<String, String> header = new HashMap<>();
            header.put("Cache-Control", "no-cache");
            header.put("Connection", "Keep-Alive");
            header.put("Content-Type", "Application/x-www-form-urlencoded");
            header.put("User-Agent", "Rentavel/99.9");
            header.put("Host", String.format(Locale.US, "%s:%d", mNode.getIP(), mNode.getPort()));

            try {
                // A null result or an IOException leaves the streams null, so no keep-alive is
                // scheduled and the read loop is skipped.
                mSocket = HttpSocketUtil.postSocket(url, header, body, true);
                if (mSocket != null) {
                    mInputStream = mSocket.getInputStream();
                    mOutputStream = mSocket.getOutputStream();
                    scheduleKeepAlive();
                }
            } catch (IOException e) {
            }

            try {
                if (mInputStream != null) {
                    byte[] buffer = new byte[BUFFER_LENGTH];
                    // Loops until end of stream (-1), a zero-length read or close; received data
                    // is only logged.
                    int size = mInputStream.read(buffer, 0, BUFFER_LENGTH);
                    while (size > 0 && !isClosed) {
                        LogUtil.v("Message " + new String(buffer, 0, size));
                        size = mInputStream.read(buffer, 0, BUFFER_LENGTH);
                    }
                }
            } catch (IOException e) {
            }
            super.run();
        }
    }

    private void scheduleKeepAlive() {
        // Removing first keeps at most one keep-alive pending even if scheduling runs twice.
        mHandler.removeCallbacks(emitKeepAlive);
        if (!isClosed) {
            mHandler.postDelayed(emitKeepAlive, 3000);
        }
    }
    private int KeepAlive_trynum=0;
    private final Runnable emitKeepAlive = new Runnable() {
        @Override
        public void run() {
            // Only write failures count; any reply is not checked. Trace: failures raise the count
            // to 1, 2 and 3, each rescheduling; the fourth makes it 4, above 3, and close() runs.
            // Any success resets it to 0.
            boolean keepalive=emit(RENTAVEL_PLAYBACK_CONTROL_KEEP_ALIVE);
            if (keepalive) {
                LogUtil.v("RENTAVEL_PALYBACK_CONTROL_KEEP_ALIVE");
                scheduleKeepAlive();
                KeepAlive_trynum=0;
            } else {
                KeepAlive_trynum ++;
                if (KeepAlive_trynum <= RENTAVEL_PLAYBACK_CMD_KEEP_ALIVE_RETRIES) {
                    scheduleKeepAlive();
                } else {
                    close();
                }
            }
        }
    };

    private boolean emitKick() {
        return emit(RENTAVEL_PLAYBACK_CONTROL_KICK);
    }

    private boolean emit(String data) {
        try {
            if (mOutputStream != null) {
                // getBytes uses the platform default charset; true only means the write returned
                // without an IOException.
                mOutputStream.write(data.getBytes());
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void resume() {
        // The emit result is discarded, so a failed command goes unreported to the caller.
        emit(String.format(Locale.US, RENTAVEL_PLAYBACK_CONTROL_RESUME_OR_PAUSE_FORMAT, mDataSocket.getChannel(), mInterval.siteName, mInterval.siteMac, RENTAVEL_PLAYBACK_CONTROL_KEY_RESUME));
    }

    public void pause() {
        emit(String.format(Locale.US, RENTAVEL_PLAYBACK_CONTROL_RESUME_OR_PAUSE_FORMAT, mDataSocket.getChannel(), mInterval.siteName, mInterval.siteMac, RENTAVEL_PLAYBACK_CONTROL_KEY_PAUSE));
    }

    public void rewind() {
        // Rewind always sends Scale 0.
        emit(String.format(Locale.US, RENTAVEL_PLAYBACK_CONTROL_REWIND_FORMAT, mDataSocket.getChannel(), mInterval.siteName, mInterval.siteMac));
    }

    public void setSpeed(RentavelPlaybackSpeed speed) {
        int value;
        // Maps speed to the Scale value: SLOW_4 -2, SLOW_2 -1, FAST_2 2, FAST_4 3, FAST_8 4,
        // FAST_16 5; any other constant sends 1.
        switch (speed) {
            case SLOW_4:
                value = -2;
                break;
            case SLOW_2:
                value = -1;
                break;
            case FAST_2:
                value = 2;
                break;
            case FAST_4:
                value = 3;
                break;
            case FAST_8:
                value = 4;
                break;
            case FAST_16:
                value = 5;
                break;
            default:
                value = 1;
                break;
        }
        emit(String.format(Locale.US, RENTAVEL_PLAYBACK_CONTROL_SCALE_FORMAT, mDataSocket.getChannel(), mInterval.siteName, mInterval.siteMac, value));
    }

    public void step(boolean forward) {
        // The step request carries only the direction, 1 forward or -1 back, with no channel or
        // site.
        int value = forward ? 1 : -1;
        emit(String.format(Locale.US, RENTAVEL_PLAYBACK_CONTROL_STEP_FORMAT, value));
    }

    public void seekTo(int value) {
        // value is passed through as Position unchanged, with no range check.
        emit(String.format(Locale.US, RENTAVEL_PLAYBACK_CONTROL_SEEK_FORMAT, mDataSocket.getChannel(), mInterval.siteName, mInterval.siteMac, value));
    }

}
