/*
 * Supplies a bitmap object of the requested width and height on demand.
 */
package com.rentavel.ffmpeg;

public interface FfmpegDecoderBuffer {
    public Object allocateBitmap(int width, int height);
}
