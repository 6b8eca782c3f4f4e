/*
 * Runs the control connection for an MJPEG view on its own thread. run() connects to the
 * configured host and port, sends a GetSession request with Basic authentication, and then reads
 * responses in a loop. The first response carrying a session value moves the state from INIT to
 * IMAGE. After that, each response lists which images have updates, and each one is reported index
 * by index through the callback. retrieve() may be called from another thread to request cameras,
 * and close() stops the loop.
 */
package com.Generic.NVRMobileV2.node;

import android.util.Base64;

import com.rentavel.lib.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class RentavelMotionJpegControlSocket extends Thread{

    private String mIp;
    private int mPort;
    private String mUsername;
    private String mPassword;

    /**
     * Volatile because close() runs on another thread and must see the socket that run() created.
     */
    private volatile Socket mSocket = null;
    private InputStream mInputStream;
    private OutputStream mOutputStream;

    /**
     * Cleared by close() before the socket is shut, so the read failure that follows is not
     * reported as an unexpected closure.
     */
    private volatile boolean mThreadRunning = true;

    private RentavelMotionJpegControlSocketCallback mCallback;

    private enum RENTAVEL_MOTION_JPEG_CONTROL_STATE
    {
        INIT,
        IMAGE,
    }

    private RENTAVEL_MOTION_JPEG_CONTROL_STATE mState = RENTAVEL_MOTION_JPEG_CONTROL_STATE.INIT;

    private static final int BUFFER_LENGTH = 32768;

    /**
     * ip is required; if it is missing, the JSONException is printed and port stays 0 while
     * username and password stay null. Otherwise account and password default to empty strings and
     * port to 80.
     */
    public RentavelMotionJpegControlSocket(JSONObject setting) {
        try {
            mIp = setting.getString("ip");
            mUsername = setting.optString("account");
            mPassword = setting.optString("password");
            mPort = setting.optInt("port", 80);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setCallback(RentavelMotionJpegControlSocketCallback callback) {
        mCallback = callback;
    }

    /**
     * Returns false without sending when not yet connected or when the write fails; run() ignores
     * the result.
     */
    private boolean open() {
        if (mOutputStream != null) {
            try {
                // NO_WRAP keeps the encoded credentials on one line, so no newline breaks the
                // header.
                byte[] bytes =  Base64.encode((mUsername + ":" + mPassword).getBytes("UTF-8"), Base64.NO_WRAP);
                String auth = new String(bytes,"UTF-8");



                StringBuffer request = new StringBuffer();
                request.append("GET /mobilect?function=GetSession HTTP/1.1\r\n");
                request.append("Connection: Keep-Alive\r\n");
                request.append("Authorization: Basic "+auth+"\r\n");
                request.append("\r\n");
                mOutputStream.write(request.toString().getBytes());
                mOutputStream.flush();
                // The request carries credentials, so only the request line is logged
                LogUtil.v("GET /mobilect?function=GetSession HTTP/1.1 written");
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void close() {
        mThreadRunning = false;
        // Closing the socket ends a read that is blocked in run()
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes the sensor bitmask as comma-separated flags from the lowest bit upward, ending at
     * the highest set bit: 5 (binary 101) gives camera=1,0,1 and 0 gives camera=0. A negative mask
     * stays negative after shifting, so only the first flag is written.
     */
    public void retrieve(long selectedSensors) {

        try {
            String url;
            String camera = "";

            if ((selectedSensors & 1) > 0) {
                camera = "1";
            } else {
                camera = "0";
            }

            for (selectedSensors >>= 1; selectedSensors > 0; selectedSensors >>= 1) {
                if ((selectedSensors & 1) > 0) {
                    camera += ",1";
                } else {
                    camera += ",0";
                }
            }
            url = "/mobilect?function=StartGet&camera=" + camera;


            byte[] bytes = Base64.encode((mUsername + ":" + mPassword).getBytes("UTF-8"), Base64.NO_WRAP);
            String auth = new String(bytes,"UTF-8");

            StringBuffer request = new StringBuffer();
            request.append("GET "+url+" HTTP/1.1\r\n");
            request.append("Authorization: Basic "+auth+"\r\n");
            request.append("\r\n");
            // Before run() has connected, the stream is null and the request is skipped without
            // error.
            if(mOutputStream != null) {
                mOutputStream.write(request.toString().getBytes());
                mOutputStream.flush();
            }
            // The request carries credentials, so only the request line is logged
            LogUtil.v("GET " + url + " HTTP/1.1 written");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            if(mCallback != null) {
                mCallback.onSocketClosed();
            }

        }

    }

    @Override
    public void run() {
        try {
            mSocket = new Socket(mIp, mPort);
            mInputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();

            open();

            byte[] buffer = new byte[BUFFER_LENGTH];
            // The loop ends at end of stream, when read returns -1, or once the running flag is
            // cleared.
            int cnt = mInputStream.read(buffer, 0, BUFFER_LENGTH);
            while (cnt > 0 && mThreadRunning) {
                String line = new String(buffer, 0, cnt);
                LogUtil.v("Message "+ line);
                // Each read is handled as one whole response, split at blank lines into header and
                // body. A response that arrives in pieces or is joined with another gives a
                // segment count other than 2 and is ignored.
                String[] segments = line.split("\r\n\r\n");
                switch (mState)
                {
                    case INIT:
                        if (segments.length == 2 && segments[1].startsWith("Session"))
                        {
                            LogUtil.v("Payload " + segments[1]);
                            // The session ID is the number after '=', so a body of Session=42
                            // gives 42.
                            int sessionID = Integer.parseInt(segments[1].split("=")[1]);

                            if(mCallback != null){
                                mCallback.onSessionId(sessionID);
                            }
                            mState = RENTAVEL_MOTION_JPEG_CONTROL_STATE.IMAGE;

                            if(mCallback != null) {
                                mCallback.onImageCheckEnd();
                            }
                        }
                        break;

                    case IMAGE:
                        if (segments.length == 2)
                        {
                            // The value after '=' is a comma list: 1,0,1 reports indexes 0 and 2,
                            // then ends the check.
                            String[] states = segments[1].split("=");
                            if(states.length == 2) {
                                String[] check = states[1].split(",");
                                for(int i = 0; i < check.length; i++){
                                    if(check[i].equals("1")) {
                                        if(mCallback != null){
                                            mCallback.onImageUpdateAvailable(i);
                                        }
                                    }
                                }

                                if(mCallback != null) {
                                    mCallback.onImageCheckEnd();
                                }
                            }

                        }
                        break;
                }

                cnt = mInputStream.read(buffer, 0, BUFFER_LENGTH);
            }

            // Reached with the flag still set only when the peer ended the stream, so the callback
            // fires only for closures that close() did not request.
            if(mThreadRunning) {
                mThreadRunning = false;
                if(mCallback != null) {
                    mCallback.onSocketClosed();
                }
            }

            mSocket.close();

        } catch (UnknownHostException e) {
            e.printStackTrace();
            if(mThreadRunning) {
                mThreadRunning = false;
                if(mCallback != null) {
                    mCallback.onSocketClosed();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if(mThreadRunning) {
                mThreadRunning = false;
                if(mCallback != null) {
                    mCallback.onSocketClosed();
                }
            }
        }
        LogUtil.v("End");
        // The thread was created without a Runnable, so Thread.run() here does nothing.
        super.run();
    }
}
