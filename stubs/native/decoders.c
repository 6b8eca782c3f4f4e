/* Stand-in for the app's native decoder libraries (not in the tree): live players, playback decoders, G.711 encoder and a pass-through for the IMV1 dewarper, on FFmpeg. */
#include <jni.h>
#include <string.h>
#include <pthread.h>
#include <unistd.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libavutil/time.h>
#include <libswscale/swscale.h>
#include <libswresample/swresample.h>

#define TIMEOUT_US 5000000
#ifndef G726_CODEC
#define G726_CODEC AV_CODEC_ID_ADPCM_G726
#endif

static int exc(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionDescribe(env);
	(*env)->ExceptionClear(env);
	return 1;
}

/* Converts a picture to ARGB, asks target.alloc(w, h) for a Bitmap and fills it through setPixels. */
static jobject to_bitmap(JNIEnv *env, jobject target, jmethodID alloc, AVFrame *f, struct SwsContext **sws, int w, int h)
{
	if (w <= 0 || h <= 0) { w = f->width; h = f->height; }
	if (w <= 0 || h <= 0 || !(*sws = sws_getCachedContext(*sws, f->width, f->height, f->format, w, h, AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL)))
		return NULL;
	jintArray arr = (*env)->NewIntArray(env, w * h);
	if (exc(env) || !arr)
		return NULL;
	uint8_t *dst[4] = { (*env)->GetPrimitiveArrayCritical(env, arr, NULL) };
	int ls[4] = { w * 4 };
	sws_scale(*sws, (const uint8_t * const *)f->data, f->linesize, 0, f->height, dst, ls);
	(*env)->ReleasePrimitiveArrayCritical(env, arr, dst[0], 0);
	jobject bmp = (*env)->CallObjectMethod(env, target, alloc, w, h);
	if (exc(env))
		bmp = NULL;
	if (bmp) {
		jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bmp), "setPixels", "([IIIIIII)V");
		(*env)->CallVoidMethod(env, bmp, set, arr, 0, w, 0, 0, w, h);
		if (exc(env)) { (*env)->DeleteLocalRef(env, bmp); bmp = NULL; }
	}
	(*env)->DeleteLocalRef(env, arr);
	return bmp;
}

static AVCodecContext *open_codec(const AVCodecParameters *par, enum AVCodecID id)
{
	const AVCodec *c = avcodec_find_decoder(par ? par->codec_id : id);
	AVCodecContext *ctx = c ? avcodec_alloc_context3(c) : NULL;
	if (ctx && (!par || avcodec_parameters_to_context(ctx, par) >= 0) && avcodec_open2(ctx, c, NULL) >= 0)
		return ctx;
	avcodec_free_context(&ctx);
	return NULL;
}

static jobject weak_get(JNIEnv *env, jobject wref)
{
	if (!wref)
		return NULL;
	jobject o = (*env)->CallObjectMethod(env, wref, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, wref), "get", "()Ljava/lang/Object;"));
	return exc(env) ? NULL : o;
}

/* One lock per live player: its open, decode and close threads (and an earlier session's, still
 * ending) share one native state, so they take turns on it. */
static pthread_mutex_t locks[9];
#define LOCKED(i, x) pthread_mutex_lock(&locks[i]); jboolean r = (x); pthread_mutex_unlock(&locks[i]); return r;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	pthread_mutexattr_t a;
	pthread_mutexattr_init(&a);
	pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
	for (int i = 0; i < 9; i++)
		pthread_mutex_init(&locks[i], &a);
	av_log_set_level(AV_LOG_ERROR);
	return JNI_VERSION_1_6;
}

/* ---- live players: one state per FfmpegDecoder class ---- */

typedef struct {
	AVFormatContext *fmt;
	AVCodecContext *vc, *ac;
	struct SwsContext *sws;
	SwrContext *swr;
	AVPacket *pkt;
	AVFrame *frm;
	int vi, ai, rate, channels, bitrate, width, height, outw, outh;
	double duration, atb, vtb;
	char codec[32], url[1024];
	int64_t last;
	jobject listener;
	jmethodID alloc, image, pcm;
	float pos[4][3];
} Player;

static Player players[9];

static int interrupt_cb(void *opaque)
{
	return av_gettime_relative() - ((Player *)opaque)->last > TIMEOUT_US;
}

static jboolean p_close(Player *p)
{
	avcodec_free_context(&p->vc);
	avcodec_free_context(&p->ac);
	avformat_close_input(&p->fmt);
	sws_freeContext(p->sws);
	swr_free(&p->swr);
	av_packet_free(&p->pkt);
	av_frame_free(&p->frm);
	p->sws = NULL;
	p->vi = p->ai = -1;
	p->rate = p->channels = p->bitrate = p->width = p->height = 0;
	p->duration = p->atb = p->vtb = 0;
	p->codec[0] = 0;
	return JNI_TRUE;
}

static jboolean p_open(JNIEnv *env, Player *p, jstring jurl, jint type, jboolean tcp)
{
	AVDictionary *opt = NULL;
	p_close(p);
	if (!jurl)
		return JNI_FALSE;
	const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
	snprintf(p->url, sizeof(p->url), "%s", url);
	(*env)->ReleaseStringUTFChars(env, jurl, url);
	if (tcp)
		av_dict_set(&opt, "rtsp_transport", "tcp", 0);
	p->fmt = avformat_alloc_context();
	p->fmt->interrupt_callback = (AVIOInterruptCB){ interrupt_cb, p };
	p->fmt->max_analyze_duration = AV_TIME_BASE;
	p->last = av_gettime_relative();
	int r = avformat_open_input(&p->fmt, p->url, type == 1 ? av_find_input_format("mxg") : NULL, &opt);
	av_dict_free(&opt);
	if (r < 0 || avformat_find_stream_info(p->fmt, NULL) < 0) {
		av_log(NULL, AV_LOG_ERROR, "cannot open %s\n", p->url);
		p_close(p);
		return JNI_FALSE;
	}
	p->vi = av_find_best_stream(p->fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
	p->ai = av_find_best_stream(p->fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
	if (p->vi >= 0 && (p->vc = open_codec(p->fmt->streams[p->vi]->codecpar, 0))) {
		p->width = p->vc->width;
		p->height = p->vc->height;
		p->vtb = av_q2d(p->fmt->streams[p->vi]->time_base);
		snprintf(p->codec, sizeof(p->codec), "%s", p->vc->codec->name);
	}
	if (p->ai >= 0 && (p->ac = open_codec(p->fmt->streams[p->ai]->codecpar, 0)) && p->ac->sample_rate > 0) {
		p->rate = p->ac->sample_rate;
		p->channels = p->ac->ch_layout.nb_channels > 1 ? 2 : 1;
		p->atb = av_q2d(p->fmt->streams[p->ai]->time_base);
	} else
		avcodec_free_context(&p->ac);
	if (!p->vc && !p->ac) {
		p_close(p);
		return JNI_FALSE;
	}
	p->bitrate = p->fmt->bit_rate;
	p->duration = p->fmt->duration > 0 ? p->fmt->duration / (double)AV_TIME_BASE : 0;
	p->pkt = av_packet_alloc();
	p->frm = av_frame_alloc();
	return JNI_TRUE;
}

static void p_listener(JNIEnv *env, Player *p, jobject l)
{
	if (p->listener)
		(*env)->DeleteGlobalRef(env, p->listener);
	p->listener = l ? (*env)->NewGlobalRef(env, l) : NULL;
	if (!l)
		return;
	jclass c = (*env)->GetObjectClass(env, l);
	p->alloc = (*env)->GetMethodID(env, c, "allocateBitmap", "(II)Ljava/lang/Object;");
	p->image = (*env)->GetMethodID(env, c, "onDecodeImage", "(Ljava/lang/Object;D)V");
	p->pcm = (*env)->GetMethodID(env, c, "onDecodePCM", "([BI)V");
	exc(env);
}

static void p_audio(JNIEnv *env, Player *p, AVFrame *f)
{
	AVChannelLayout out;
	av_channel_layout_default(&out, p->channels);
	if (!p->swr && swr_alloc_set_opts2(&p->swr, &out, AV_SAMPLE_FMT_S16, p->rate, &f->ch_layout, f->format, f->sample_rate, 0, NULL) >= 0 && swr_init(p->swr) < 0)
		swr_free(&p->swr);
	int n = p->swr ? swr_get_out_samples(p->swr, f->nb_samples) : 0;
	if (n <= 0)
		return;
	uint8_t *buf = av_malloc(n * 2 * p->channels);
	n = swr_convert(p->swr, &buf, n, (const uint8_t **)f->extended_data, f->nb_samples);
	if (n > 0) {
		jbyteArray arr = (*env)->NewByteArray(env, n * 2 * p->channels);
		if (!exc(env) && arr) {
			(*env)->SetByteArrayRegion(env, arr, 0, n * 2 * p->channels, (jbyte *)buf);
			(*env)->CallVoidMethod(env, p->listener, p->pcm, arr, n * 2 * p->channels);
			exc(env);
			(*env)->DeleteLocalRef(env, arr);
		}
	}
	av_free(buf);
}

/* Reads one packet and delivers the pictures and PCM it gives; false when the stream is lost (after draining the pictures left). */
static jboolean p_decode(JNIEnv *env, Player *p, jboolean play_audio)
{
	if (!p->fmt)
		return JNI_FALSE;
	int r = av_read_frame(p->fmt, p->pkt);
	if (r >= 0)
		p->last = av_gettime_relative();
	if (r == AVERROR(EAGAIN)) {
		usleep(10000);
		return JNI_TRUE;
	}
	int video = (r < 0 || p->pkt->stream_index == p->vi) && p->vc;
	AVCodecContext *c = video ? p->vc : r >= 0 && p->pkt->stream_index == p->ai && play_audio ? p->ac : NULL;
	if (c && avcodec_send_packet(c, r < 0 ? NULL : p->pkt) >= 0) {
		while (avcodec_receive_frame(c, p->frm) >= 0) {
			if (p->listener && video) {
				p->width = p->frm->width;
				p->height = p->frm->height;
				jobject bmp = to_bitmap(env, p->listener, p->alloc, p->frm, &p->sws, p->outw, p->outh);
				if (bmp) {
					int64_t ts = p->frm->best_effort_timestamp;
					(*env)->CallVoidMethod(env, p->listener, p->image, bmp, ts == AV_NOPTS_VALUE ? 0.0 : ts * p->vtb);
					exc(env);
					(*env)->DeleteLocalRef(env, bmp);
				}
			} else if (p->listener)
				p_audio(env, p, p->frm);
			av_frame_unref(p->frm);
		}
	}
	av_packet_unref(p->pkt);
	return r >= 0;
}

#define FF(C, m) Java_com_rentavel_ffmpeg_##C##_##m
#define DEF_FFMPEG_CLASS(C, i) \
JNIEXPORT jboolean JNICALL FF(C, nativeOpen)(JNIEnv *e, jclass c, jstring u, jint t, jboolean tcp, jboolean hw) { LOCKED(i, p_open(e, &players[i], u, t, tcp)) } \
JNIEXPORT jboolean JNICALL FF(C, nativeDecodeOneFrame)(JNIEnv *e, jclass c, jboolean a) { LOCKED(i, p_decode(e, &players[i], a)) } \
JNIEXPORT jboolean JNICALL FF(C, nativeSeekTo)(JNIEnv *e, jclass c, jint t) { return JNI_FALSE; } \
JNIEXPORT jboolean JNICALL FF(C, nativeClose)(JNIEnv *e, jclass c) { LOCKED(i, p_close(&players[i])) } \
JNIEXPORT void JNICALL FF(C, nativeSetListener)(JNIEnv *e, jobject o, jobject l) { pthread_mutex_lock(&locks[i]); p_listener(e, &players[i], l); pthread_mutex_unlock(&locks[i]); } \
JNIEXPORT jboolean JNICALL FF(C, nativeHaveVideo)(JNIEnv *e, jclass c) { return players[i].vc != NULL; } \
JNIEXPORT jboolean JNICALL FF(C, nativeHaveAudio)(JNIEnv *e, jclass c) { return players[i].rate > 0; } \
JNIEXPORT jint JNICALL FF(C, nativeGetSampleRate)(JNIEnv *e, jclass c) { return players[i].rate; } \
JNIEXPORT jint JNICALL FF(C, nativeGetChannels)(JNIEnv *e, jclass c) { return players[i].channels; } \
JNIEXPORT jint JNICALL FF(C, nativeGetSampleFormat)(JNIEnv *e, jclass c) { return AV_SAMPLE_FMT_S16; } \
JNIEXPORT jint JNICALL FF(C, nativeGetBitRate)(JNIEnv *e, jclass c) { return players[i].bitrate; } \
JNIEXPORT jstring JNICALL FF(C, nativeGetCodec)(JNIEnv *e, jclass c) { return players[i].codec[0] ? (*e)->NewStringUTF(e, players[i].codec) : NULL; } \
JNIEXPORT jdouble JNICALL FF(C, nativeGetDuration)(JNIEnv *e, jclass c) { return players[i].duration; } \
JNIEXPORT jdouble JNICALL FF(C, nativeGetAudioTimebase)(JNIEnv *e, jclass c) { return players[i].atb; } \
JNIEXPORT jdouble JNICALL FF(C, nativeGetVideoTimebase)(JNIEnv *e, jclass c) { return players[i].vtb; } \
JNIEXPORT jint JNICALL FF(C, nativeGetWidth)(JNIEnv *e, jclass c) { return players[i].width; } \
JNIEXPORT jint JNICALL FF(C, nativeGetHeight)(JNIEnv *e, jclass c) { return players[i].height; } \
JNIEXPORT void JNICALL FF(C, nativeSetImageOutput)(JNIEnv *e, jclass c, jint w, jint h) { players[i].outw = w; players[i].outh = h; } \
JNIEXPORT jboolean JNICALL FF(C, nativeHardwareDecode)(JNIEnv *e, jclass c) { return JNI_FALSE; } \
JNIEXPORT void JNICALL FF(C, nativeRelinkTimeOut)(JNIEnv *e, jclass c) { players[i].last = av_gettime_relative(); }

DEF_FFMPEG_CLASS(FfmpegDecoder, 0)
DEF_FFMPEG_CLASS(FfmpegDecoder1, 1)
DEF_FFMPEG_CLASS(FfmpegDecoder2, 2)
DEF_FFMPEG_CLASS(FfmpegDecoder3, 3)
DEF_FFMPEG_CLASS(FfmpegDecoder4, 4)
DEF_FFMPEG_CLASS(FfmpegDecoder5, 5)
DEF_FFMPEG_CLASS(FfmpegDecoder6, 6)
DEF_FFMPEG_CLASS(FfmpegDecoder7, 7)
DEF_FFMPEG_CLASS(FfmpegDecoderSingle, 8)

/* FfmpegDecoderSingle's dewarp calls: the fisheye renderer is not available, so pictures pass through unwarped. */
#define S(m) FF(FfmpegDecoderSingle, m)
#define SP players[8]
JNIEXPORT jstring JNICALL S(nativeDecodedUrl)(JNIEnv *e, jclass c) { return SP.fmt ? (*e)->NewStringUTF(e, SP.url) : NULL; }
JNIEXPORT jint JNICALL S(nativeDecodePanomorphFrame)(JNIEnv *e, jclass c, jboolean a) { pthread_mutex_lock(&locks[8]); jint r = p_decode(e, &SP, a) ? 0 : -1; pthread_mutex_unlock(&locks[8]); return r; }
JNIEXPORT void JNICALL S(nativePanomorphFree)(JNIEnv *e, jclass c) { memset(SP.pos, 0, sizeof(SP.pos)); }
JNIEXPORT void JNICALL S(nativePanomorphMethod)(JNIEnv *e, jclass c, jstring m) {}
JNIEXPORT void JNICALL S(nativePanomorphDisplayMode)(JNIEnv *e, jclass c, jint m) {}
JNIEXPORT void JNICALL S(nativePanomorphPosition)(JNIEnv *e, jclass c, jint m) {}
JNIEXPORT void JNICALL S(nativePanomorphOnTouchZoom)(JNIEnv *e, jclass c, jint x, jint y) {}
JNIEXPORT void JNICALL S(nativePanomorphOnTouchMove)(JNIEnv *e, jclass c, jint x, jint y, jint n) {}
JNIEXPORT void JNICALL S(nativePanomorphExitTouch)(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL S(nativePanomorphSetCoordinate)(JNIEnv *e, jclass c, jfloat x, jfloat y, jfloat z, jint i) { if (i >= 0 && i < 4) { SP.pos[i][0] = x; SP.pos[i][1] = y; SP.pos[i][2] = z; } }
JNIEXPORT void JNICALL S(nativeGetPosition)(JNIEnv *e, jclass c) {}
JNIEXPORT jfloat JNICALL S(nativeGetPositionX)(JNIEnv *e, jclass c, jint i) { return i >= 0 && i < 4 ? SP.pos[i][0] : 0; }
JNIEXPORT jfloat JNICALL S(nativeGetPositionY)(JNIEnv *e, jclass c, jint i) { return i >= 0 && i < 4 ? SP.pos[i][1] : 0; }
JNIEXPORT jfloat JNICALL S(nativeGetPositionZ)(JNIEnv *e, jclass c, jint i) { return i >= 0 && i < 4 ? SP.pos[i][2] : 0; }

/* ---- playback video decoders: one state per class, frames handed in one payload at a time ---- */

typedef struct {
	AVCodecContext *c;
	struct SwsContext *sws;
	AVPacket *pkt;
	AVFrame *frm;
	jobject wref;
} VideoDec;

static VideoDec vdecs[3];

static jboolean v_close(VideoDec *d)
{
	avcodec_free_context(&d->c);
	sws_freeContext(d->sws);
	d->sws = NULL;
	av_packet_free(&d->pkt);
	av_frame_free(&d->frm);
	return JNI_TRUE;
}

static jboolean v_open(VideoDec *d, enum AVCodecID id)
{
	v_close(d);
	d->pkt = av_packet_alloc();
	d->frm = av_frame_alloc();
	return (d->c = open_codec(NULL, id)) != NULL;
}

static jobject v_decode(JNIEnv *env, VideoDec *d, jbyteArray data, jint len)
{
	jobject bmp = NULL;
	if (!d->c || len <= 0 || av_new_packet(d->pkt, len) < 0)
		return NULL;
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)d->pkt->data);
	if (!exc(env) && avcodec_send_packet(d->c, d->pkt) >= 0) {
		while (avcodec_receive_frame(d->c, d->frm) >= 0) {
			jobject o = weak_get(env, d->wref);
			if (o) {
				jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "nativeGetBitmap", "(II)Ljava/lang/Object;");
				if (bmp)
					(*env)->DeleteLocalRef(env, bmp);
				bmp = to_bitmap(env, o, get, d->frm, &d->sws, 0, 0);
				(*env)->DeleteLocalRef(env, o);
			}
			av_frame_unref(d->frm);
		}
	}
	av_packet_unref(d->pkt);
	return bmp;
}

static void v_listener(JNIEnv *env, VideoDec *d, jobject l)
{
	if (d->wref)
		(*env)->DeleteGlobalRef(env, d->wref);
	d->wref = l ? (*env)->NewGlobalRef(env, l) : NULL;
}

#define DEF_VIDEO_CLASS(C, i, id) \
JNIEXPORT void JNICALL FF(decoder_video_##C, nativeSetListener)(JNIEnv *e, jobject o, jobject l) { v_listener(e, &vdecs[i], l); } \
JNIEXPORT jboolean JNICALL FF(decoder_video_##C, nativeOpen)(JNIEnv *e, jclass c) { return v_open(&vdecs[i], id); } \
JNIEXPORT jobject JNICALL FF(decoder_video_##C, nativeDecode)(JNIEnv *e, jclass c, jbyteArray d, jint n) { return v_decode(e, &vdecs[i], d, n); } \
JNIEXPORT jboolean JNICALL FF(decoder_video_##C, nativeClose)(JNIEnv *e, jclass c) { return v_close(&vdecs[i]); }

DEF_VIDEO_CLASS(DigiH264Decoder, 0, AV_CODEC_ID_H264)
DEF_VIDEO_CLASS(DigiH265Decoder, 1, AV_CODEC_ID_HEVC)
DEF_VIDEO_CLASS(DigiMXPGDecoder, 2, AV_CODEC_ID_MXPEG)

/* ---- playback audio decoders: state per instance in a direct ByteBuffer, output S16 mono 8000 Hz ---- */

typedef struct {
	AVCodecContext *c;
	SwrContext *swr;
	AVPacket *pkt;
	AVFrame *frm;
} AudioDec;

static jobject a_init(JNIEnv *env)
{
	AudioDec *d = calloc(1, sizeof(AudioDec));
	return d ? (*env)->NewDirectByteBuffer(env, d, sizeof(AudioDec)) : NULL;
}

static jboolean a_open(JNIEnv *env, jobject h, enum AVCodecID id, int rate, int bits)
{
	AudioDec *d = h ? (*env)->GetDirectBufferAddress(env, h) : NULL;
	const AVCodec *codec = avcodec_find_decoder(id);
	if (!d || !codec || !(d->c = avcodec_alloc_context3(codec)))
		return JNI_FALSE;
	if (rate) {
		d->c->sample_rate = rate;
		d->c->bits_per_coded_sample = bits;
		av_channel_layout_default(&d->c->ch_layout, 1);
	}
	if (avcodec_open2(d->c, codec, NULL) < 0) {
		avcodec_free_context(&d->c);
		return JNI_FALSE;
	}
	d->pkt = av_packet_alloc();
	d->frm = av_frame_alloc();
	return JNI_TRUE;
}

static jbyteArray a_decode(JNIEnv *env, jobject h, jbyteArray data)
{
	AudioDec *d = h ? (*env)->GetDirectBufferAddress(env, h) : NULL;
	int len = (*env)->GetArrayLength(env, data), n = 0;
	uint8_t *out = NULL;
	AVChannelLayout mono = AV_CHANNEL_LAYOUT_MONO;
	if (!d || !d->c || len <= 0 || av_new_packet(d->pkt, len) < 0)
		return NULL;
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)d->pkt->data);
	if (avcodec_send_packet(d->c, d->pkt) >= 0) {
		while (avcodec_receive_frame(d->c, d->frm) >= 0) {
			if (!d->swr && swr_alloc_set_opts2(&d->swr, &mono, AV_SAMPLE_FMT_S16, 8000, &d->frm->ch_layout, d->frm->format, d->frm->sample_rate, 0, NULL) >= 0 && swr_init(d->swr) < 0)
				swr_free(&d->swr);
			int max = d->swr ? swr_get_out_samples(d->swr, d->frm->nb_samples) : 0;
			if (max > 0 && !av_reallocp(&out, (n + max) * 2)) {
				uint8_t *p = out + n * 2;
				int got = swr_convert(d->swr, &p, max, (const uint8_t **)d->frm->extended_data, d->frm->nb_samples);
				n += got > 0 ? got : 0;
			}
			av_frame_unref(d->frm);
		}
	}
	av_packet_unref(d->pkt);
	jbyteArray arr = n > 0 ? (*env)->NewByteArray(env, n * 2) : NULL;
	if (arr)
		(*env)->SetByteArrayRegion(env, arr, 0, n * 2, (jbyte *)out);
	av_free(out);
	return arr;
}

static jboolean a_close(JNIEnv *env, jobject h)
{
	AudioDec *d = h ? (*env)->GetDirectBufferAddress(env, h) : NULL;
	if (!d)
		return JNI_FALSE;
	avcodec_free_context(&d->c);
	swr_free(&d->swr);
	av_packet_free(&d->pkt);
	av_frame_free(&d->frm);
	free(d);
	return JNI_TRUE;
}

#define DEF_AUDIO_CLASS(C) \
JNIEXPORT jobject JNICALL FF(decoder_audio_##C, nativeInit)(JNIEnv *e, jclass c) { return a_init(e); } \
JNIEXPORT jbyteArray JNICALL FF(decoder_audio_##C, nativeDecode)(JNIEnv *e, jclass c, jobject h, jbyteArray d) { return a_decode(e, h, d); } \
JNIEXPORT jboolean JNICALL FF(decoder_audio_##C, nativeClose)(JNIEnv *e, jclass c, jobject h) { return a_close(e, h); }

DEF_AUDIO_CLASS(DigiAACDecoder)
DEF_AUDIO_CLASS(DigiG711Decoder)
DEF_AUDIO_CLASS(DigiG726Decoder)

/* AAC comes as ADTS frames; bEuLaw (true) selects A-law; the G.726 "sample rate" is its bit rate in kbit/s. */
JNIEXPORT jboolean JNICALL FF(decoder_audio_DigiAACDecoder, nativeOpen)(JNIEnv *e, jclass c, jobject h) { return a_open(e, h, AV_CODEC_ID_AAC, 0, 0); }
JNIEXPORT jboolean JNICALL FF(decoder_audio_DigiG711Decoder, nativeOpen)(JNIEnv *e, jclass c, jobject h, jboolean alaw, jint rate) { return a_open(e, h, alaw ? AV_CODEC_ID_PCM_ALAW : AV_CODEC_ID_PCM_MULAW, rate, 8); }
JNIEXPORT jboolean JNICALL FF(decoder_audio_DigiG726Decoder, nativeOpen)(JNIEnv *e, jclass c, jobject h, jint kbps) { return a_open(e, h, G726_CODEC, 8000, kbps / 8); }

/* ---- two-way audio: 16-bit PCM to G.711 mu-law (audio/basic) ---- */

static jobject twa_listener;

static uint8_t linear2ulaw(int s)
{
	int sign = s < 0 ? 0x80 : 0, exp = 7;
	if (sign)
		s = -s;
	s = (s > 32635 ? 32635 : s) + 0x84;
	while (exp > 0 && !(s & (0x80 << exp)))
		exp--;
	return ~(sign | exp << 4 | ((s >> (exp + 3)) & 0x0F));
}

JNIEXPORT void JNICALL Java_com_rentavel_lib_twowayaudio_TwoWayAudio_nativeSetListener(JNIEnv *env, jobject thiz, jobject l)
{
	if (twa_listener)
		(*env)->DeleteGlobalRef(env, twa_listener);
	twa_listener = l ? (*env)->NewGlobalRef(env, l) : NULL;
}

JNIEXPORT void JNICALL Java_com_rentavel_lib_twowayaudio_TwoWayAudio_nativePcm2G711(JNIEnv *env, jclass c, jbyteArray data, jint bytes)
{
	int n = bytes / 2;
	if (n <= 0 || bytes > (*env)->GetArrayLength(env, data))
		return;
	int16_t *pcm = malloc(n * 2);
	jbyte *g711 = malloc(n);
	(*env)->GetByteArrayRegion(env, data, 0, n * 2, (jbyte *)pcm);
	for (int i = 0; i < n; i++)
		g711[i] = linear2ulaw(pcm[i]);
	jobject o = weak_get(env, twa_listener);
	jbyteArray arr = o ? (*env)->NewByteArray(env, n) : NULL;
	if (arr) {
		(*env)->SetByteArrayRegion(env, arr, 0, n, g711);
		(*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "onAudioG711", "([BI)V"), arr, n);
		exc(env);
	}
	free(pcm);
	free(g711);
}
