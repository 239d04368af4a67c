/*
 * Stand-in for libthumbnail_jni.so of the native media engine (not the real engine): it hands the
 * frames to FFmpeg. libavformat and libavcodec decode the clip's video stream, and libswscale
 * scales the frame shown at a position to the size asked for.
 */
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswscale/swscale.h>
#include <stdlib.h>
#include "mp4box.h"

/* An open thumbnail: the clip's video stream, its decoder and scaler, and the video length. */
typedef struct {
    AVFormatContext *format;
    AVCodecContext *decoder;
    struct SwsContext *scaler;
    AVFrame *shown, *next;
    AVPacket *packet;
    int stream;
    int duration;
} clip;

static const AVRational MS = { 1, 1000 };

static void free_clip(clip *c) {
    avcodec_free_context(&c->decoder);
    avformat_close_input(&c->format);
    sws_freeContext(c->scaler);
    av_frame_free(&c->shown);
    av_frame_free(&c->next);
    av_packet_free(&c->packet);
    free(c);
}

/* Opens the clip's video stream and its decoder into c; answers 0, or an FFmpeg error. */
static int open_video(clip *c, const char *path) {
    const AVCodec *codec = NULL;
    int ret = avformat_open_input(&c->format, path, NULL, NULL);
    if (ret < 0 || (ret = avformat_find_stream_info(c->format, NULL)) < 0
            || (ret = c->stream = av_find_best_stream(c->format, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0)) < 0) {
        return ret;
    }
    AVStream *st = c->format->streams[c->stream];
    c->decoder = avcodec_alloc_context3(codec);
    if ((ret = avcodec_parameters_to_context(c->decoder, st->codecpar)) < 0
            || (ret = avcodec_open2(c->decoder, codec, NULL)) < 0) {
        return ret;
    }
    c->duration = (int) (st->duration != AV_NOPTS_VALUE ? av_rescale_q(st->duration, st->time_base, MS)
            : c->format->duration / (AV_TIME_BASE / 1000));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_drataza_mediaartist_Thumbnail_nativeOpen(JNIEnv *env, jobject thiz,
        jstring inputFile) {
    if (inputFile == NULL) {
        mp4_throw(env, "java/lang/IllegalArgumentException", "inputFile is null");
        return 0;
    }
    clip *c = calloc(1, sizeof(clip));
    const char *path = (*env)->GetStringUTFChars(env, inputFile, NULL);
    int ret = open_video(c, path);
    (*env)->ReleaseStringUTFChars(env, inputFile, path);
    if (ret < 0) {
        free_clip(c);
        mp4_throw(env, "java/lang/RuntimeException", "no video track to read");
        return 0;
    }
    c->shown = av_frame_alloc();
    c->next = av_frame_alloc();
    c->packet = av_packet_alloc();
    return handle_put(c);
}

/* The open thumbnail of a handle, or NULL with IllegalStateException. */
static clip *get_clip(JNIEnv *env, jint ctx) {
    clip *c = handle_get(ctx);
    if (c == NULL) {
        mp4_throw(env, "java/lang/IllegalStateException", "thumbnail is not open");
    }
    return c;
}

JNIEXPORT void JNICALL Java_com_drataza_mediaartist_Thumbnail_nativeClose(JNIEnv *env, jobject thiz, jint ctx) {
    clip *c = get_clip(env, ctx);
    if (c != NULL) {
        handle_remove(ctx);
        free_clip(c);
    }
}

/* Decodes the last frame that starts at or before time (ms), or the first one, into c->shown;
   answers its time in ms, or -1 when no frame decodes. */
static int decode_at(clip *c, int time) {
    AVStream *st = c->format->streams[c->stream];
    int64_t ts = av_rescale_q(time, MS, st->time_base);
    if (av_seek_frame(c->format, c->stream, ts, AVSEEK_FLAG_BACKWARD) < 0) {
        /* Before the first key frame: the decoding starts there. */
        av_seek_frame(c->format, c->stream, ts, 0);
    }
    avcodec_flush_buffers(c->decoder);
    av_frame_unref(c->shown);
    int shown = 0;
    for (;;) {
        int ret = avcodec_receive_frame(c->decoder, c->next);
        if (ret == 0) {
            int64_t pts = c->next->best_effort_timestamp;
            if (shown && pts > ts) {
                break;
            }
            av_frame_unref(c->shown);
            av_frame_move_ref(c->shown, c->next);
            shown = 1;
            if (pts >= ts) {
                break;
            }
        } else if (ret != AVERROR(EAGAIN)) {
            break;
        } else if (av_read_frame(c->format, c->packet) < 0) {
            /* At the end of the clip the decoder hands out the frames it still holds. */
            avcodec_send_packet(c->decoder, NULL);
        } else {
            if (c->packet->stream_index == c->stream) {
                avcodec_send_packet(c->decoder, c->packet);
            }
            av_packet_unref(c->packet);
        }
    }
    return shown ? (int) av_rescale_q(c->shown->best_effort_timestamp, st->time_base, MS) : -1;
}

/* Scales the frame shown at timeMS, clamped to the clip, into pixels in the given format; returns
   the time it shows. */
static int get_pixels(JNIEnv *env, jint ctx, jarray pixels, jint width, jint height, jint timeMS,
        enum AVPixelFormat format, int bytes) {
    clip *c = get_clip(env, ctx);
    if (c == NULL) {
        return -1;
    }
    if ((*env)->GetArrayLength(env, pixels) < width * height) {
        mp4_throw(env, "java/lang/IllegalArgumentException", "pixel array too small");
        return -1;
    }
    int time = decode_at(c, timeMS > c->duration ? c->duration : timeMS);
    if (time < 0) {
        mp4_throw(env, "java/lang/RuntimeException", "no frame to show");
        return -1;
    }
    AVFrame *f = c->shown;
    c->scaler = sws_getCachedContext(c->scaler, f->width, f->height, f->format, width, height, format,
            SWS_BILINEAR, NULL, NULL, NULL);
    uint8_t *planes[4] = { (*env)->GetPrimitiveArrayCritical(env, pixels, NULL) };
    int strides[4] = { width * bytes };
    sws_scale(c->scaler, (const uint8_t * const *) f->data, f->linesize, 0, f->height, planes, strides);
    (*env)->ReleasePrimitiveArrayCritical(env, pixels, planes[0], 0);
    return time;
}

/* ARGB_8888 as the host's Bitmap.copyPixelsFromBuffer reads it: Robolectric's native graphics take
   bytes B, G, R, A in memory (Android on a device takes R, G, B, A). */
JNIEXPORT jint JNICALL Java_com_drataza_mediaartist_Thumbnail_nativeGetPixels__I_3IIII(JNIEnv *env, jobject thiz,
        jint ctx, jintArray pixels, jint width, jint height, jint timeMS) {
    return get_pixels(env, ctx, pixels, width, height, timeMS, AV_PIX_FMT_BGRA, 4);
}

JNIEXPORT jint JNICALL Java_com_drataza_mediaartist_Thumbnail_nativeGetPixels__I_3SIII(JNIEnv *env, jobject thiz,
        jint ctx, jshortArray pixels, jint width, jint height, jint timeMS) {
    return get_pixels(env, ctx, pixels, width, height, timeMS, AV_PIX_FMT_RGB565, 2);
}
