package com.rentavel.ffmpeg;

public interface FfmpegDecoderListener {
    void onDecodeImage(Object bitmap, double pts);      // 图像帧解码完成传递值. bitmap图像byteArray, pts图像时间戳

    void onDecodePCM(byte[] pcm, int datasize);         // 音频帧解码完成传递值. pcm音频byteArray, datasize音频长度

    void onDecodeComplete();                            // 解码已完成

    /**
     * FfmpegDecoder7 calls this with false when decoding stops on a failed frame.
     */
    void ShowRelinkView(boolean bshow);                 // 显示relink画面

    void ShowDewarpMsg(boolean bshow);                  // 通知Dewarp 不可用
}
