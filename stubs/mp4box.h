/*
 * Stand-in for the native media engine (not the real engine): reads the ISO base media boxes of
 * an MP4 or 3GP file for the properties, and keeps the table of native objects and the exceptions
 * that the three stand-in JNI libraries in this folder share.
 */
#ifndef MP4BOX_H
#define MP4BOX_H

#include <jni.h>

typedef struct {
    int fileType;               /* 0 for a 3GP brand, 1 for MP4 */
    int width;                  /* coded size of the first video track */
    int height;
    int duration;               /* ms, from the movie header */
    int videoDuration;          /* ms, from the video track's media header */
    int videoFrameCount;
    int videoFormat;            /* 1 H.263, 2 MPEG-4, 3 H.264, 0 none or other */
    int audioFormat;            /* 1 AMR-NB, 2 AAC, 3 AMR-WB, 0 none or other */
    int audioSamplingFrequency;
    int audioChannels;
} mp4_info;

/* Reads path into info: 0 when it is an MP4/3GP file, -1 when it can't be opened, -2 when it isn't one. */
int mp4_read(const char *path, mp4_info *info);

/* A table of native objects whose handles fit a Java int: put answers a handle (never 0), get
 * answers NULL for a handle that is not in use, and remove frees the slot for reuse. */
int handle_put(void *object);
void *handle_get(int handle);
void handle_remove(int handle);

/* Throws a new exception of the given class, e.g. "java/lang/IllegalStateException". */
void mp4_throw(JNIEnv *env, const char *cls, const char *msg);

#endif
