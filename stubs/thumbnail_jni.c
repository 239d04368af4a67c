/*
 * Stand-in for libthumbnail_jni.so of the native media engine (not the real engine): it decodes
 * no video. A frame is one solid colour whose shade follows the position in the clip.
 */
#include <stdlib.h>
#include "mp4box.h"

/* An open thumbnail: the clip's video length. */
typedef struct {
    int duration;
} clip;

JNIEXPORT jint JNICALL Java_com_drataza_mediaartist_Thumbnail_nativeOpen(JNIEnv *env, jobject thiz,
        jstring inputFile) {
    if (inputFile == NULL) {
        mp4_throw(env, "java/lang/IllegalArgumentException", "inputFile is null");
        return 0;
    }
    mp4_info info;
    const char *path = (*env)->GetStringUTFChars(env, inputFile, NULL);
    int ret = mp4_read(path, &info);
    (*env)->ReleaseStringUTFChars(env, inputFile, path);
    if (ret != 0 || info.width == 0) {
        mp4_throw(env, "java/lang/RuntimeException", "no video track to read");
        return 0;
    }
    clip *c = malloc(sizeof(clip));
    c->duration = info.videoDuration;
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
        free(c);
    }
}

/* The frame's colour at timeMS, clamped to the clip; returns the time it shows. */
static int frame(JNIEnv *env, jint ctx, jarray pixels, int count, jint timeMS, int *r, int *g, int *b) {
    clip *c = get_clip(env, ctx);
    if (c == NULL) {
        return -1;
    }
    if ((*env)->GetArrayLength(env, pixels) < count) {
        mp4_throw(env, "java/lang/IllegalArgumentException", "pixel array too small");
        return -1;
    }
    int duration = c->duration;
    int time = timeMS > duration ? duration : timeMS;
    int shade = duration > 0 ? (int) (time * 255LL / duration) : 0;
    *r = shade;
    *g = 64;
    *b = 255 - shade;
    return time;
}

JNIEXPORT jint JNICALL Java_com_drataza_mediaartist_Thumbnail_nativeGetPixels__I_3IIII(JNIEnv *env, jobject thiz,
        jint ctx, jintArray pixels, jint width, jint height, jint timeMS) {
    int r, g, b;
    int time = frame(env, ctx, pixels, width * height, timeMS, &r, &g, &b);
    if (time >= 0) {
        /* ARGB_8888 as Bitmap.copyPixelsFromBuffer reads it: bytes R, G, B, A in memory. */
        jint pixel = (jint) (0xFF000000u | (unsigned) b << 16 | (unsigned) g << 8 | (unsigned) r);
        jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
        for (int i = 0; i < width * height; i++) {
            p[i] = pixel;
        }
        (*env)->ReleaseIntArrayElements(env, pixels, p, 0);
    }
    return time;
}

JNIEXPORT jint JNICALL Java_com_drataza_mediaartist_Thumbnail_nativeGetPixels__I_3SIII(JNIEnv *env, jobject thiz,
        jint ctx, jshortArray pixels, jint width, jint height, jint timeMS) {
    int r, g, b;
    int time = frame(env, ctx, pixels, width * height, timeMS, &r, &g, &b);
    if (time >= 0) {
        jshort pixel = (jshort) ((r >> 3) << 11 | (g >> 2) << 5 | (b >> 3));
        jshort *p = (*env)->GetShortArrayElements(env, pixels, NULL);
        for (int i = 0; i < width * height; i++) {
            p[i] = pixel;
        }
        (*env)->ReleaseShortArrayElements(env, pixels, p, 0);
    }
    return time;
}
