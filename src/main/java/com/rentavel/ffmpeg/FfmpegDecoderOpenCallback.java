/*
 * Reports whether an asynchronous decoder open succeeded or failed.
 */
package com.rentavel.ffmpeg;

public interface FfmpegDecoderOpenCallback {
    void onFfmpegDecoderOpened();
    void onFfmpegDecoderOpenFailed();
}
