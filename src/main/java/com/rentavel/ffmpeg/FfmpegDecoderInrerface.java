/*
 * Contract for a stream decoder: open a URL asynchronously, start and stop decoding, seek, and
 * read stream properties. Decoded images and PCM go to listeners, bitmaps come from a buffer, and
 * the open result arrives through a callback. The expected order is open, wait for the opened
 * callback, then start, and finally stop.
 */
package com.rentavel.ffmpeg;

public interface FfmpegDecoderInrerface {
    /**
     * The ID the decoder implementation in this document uses to name its threads.
     */
    public void setViewObject(String ID);
    public void reset();                                                   // 重置状态并清空所有监听
    public void resetListeners();                                          // 清空所有监听
    public void addListener(FfmpegDecoderListener listener);               // 绑定监听和数据的传出代码
    public void removeListener(FfmpegDecoderListener listener);            // 解绑定监听
    /**
     * Source of bitmap objects when the decoder asks for one.
     */
    public void setBuffer(FfmpegDecoderBuffer buffer);
    public void open(String url, int codeType, boolean isTCP, boolean isSupportHardwareDecode,FfmpegDecoderOpenCallback cb,int timeout);                     // 打开并解析视频/音频文件/流，需要监听打开结果
    public void start();                                                    // 开启解码线程，针对打开文件 (Play)
    public void stop();                                                     // 关闭解码线程，停止播放 (Stop)
    public boolean seekTo(int msec);                                        // 指定跳转
    /**
     * Output frame width and height passed on to the native decoder.
     */
    public void setFrameSize(int width, int height);
    public void mute(boolean flag);                                         // 是否播放audio
    public boolean isDecoding();                                            // Decoder是否正处于解码状态
    public boolean haveVideo();                                             // 是否存在video而且已解析
    public boolean haveAudio();                                             // 是否存在audio而且已解析
    public int getSampleRate();                                             // 获取音频采样率
    public int getChannels();                                               // 获取频道数量
    public int getSampleFormat();                                           // 获取音频的输入格式（8位or16位等）
    public int getBitRate();                                                // 获取音频比特率
    public String getCodec();                                               // 获取代码类型信息
    public double getDuration();                                            // 获取视频/音频播放时间长度
    public double getAudioTimebase();                                       // 获取音频时间基
    public double getVideoTimebase();                                       // 获取视频时间基
    /**
     * Video width and height as reported by the native decoder after opening.
     */
    public int getWidth();
    public int getHeight();
    /**
     * Whether the open stream is decoded in hardware, as reported natively.
     */
    public boolean isHardwareDecode();
}
