/*
 * Receives the data socket's events on the thread that built it: connection, each decoded Bitmap
 * or PCM buffer with its timestamp, and errors.
 */
package com.Generic.NVRMobileV2.node.playback;

import android.graphics.Bitmap;

public interface RentavelPlaybackDataSocketCallback {
    public void onDataSocketConnected(final RentavelPlaybackDataSocket dataSocket);

    public void onDataSocketImage(final Bitmap image, final int timestamp);

    public void onDataSocketPcm(final byte[] pcm, final int timestamp);

    public void onDataSocketError(final RentavelPlaybackDataSocketError error, final String info);
}
