/*
 * Stand-in for libmediaproperties_jni.so of the native media engine (not the real engine):
 * MediaProperties.get reads an MP4 or 3GP file's boxes into a new Properties.
 */
#include "mp4box.h"

static void set_int(JNIEnv *env, jclass cls, jobject obj, const char *name, int value) {
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"), value);
}

JNIEXPORT jobject JNICALL Java_com_drataza_mediaartist_MediaProperties_get(JNIEnv *env, jclass clazz,
        jstring filePath) {
    if (filePath == NULL) {
        mp4_throw(env, "java/lang/IllegalArgumentException", "filePath is null");
        return NULL;
    }
    mp4_info info;
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    int ret = mp4_read(path, &info);
    (*env)->ReleaseStringUTFChars(env, filePath, path);
    if (ret != 0) {
        mp4_throw(env, "java/lang/RuntimeException", ret == -1 ? "cannot open file" : "not an MP4 or 3GP file");
        return NULL;
    }
    jclass cls = (*env)->FindClass(env, "com/drataza/mediaartist/MediaProperties$Properties");
    jobject props = (*env)->AllocObject(env, cls);
    set_int(env, cls, props, "fileType", info.fileType);
    set_int(env, cls, props, "width", info.width);
    set_int(env, cls, props, "height", info.height);
    set_int(env, cls, props, "duration", info.duration);
    set_int(env, cls, props, "videoDuration", info.videoDuration);
    set_int(env, cls, props, "videoFormat", info.videoFormat);
    set_int(env, cls, props, "audioFormat", info.audioFormat);
    set_int(env, cls, props, "audioSamplingFrequency", info.audioSamplingFrequency);
    set_int(env, cls, props, "audioChannels", info.audioChannels);
    (*env)->SetFloatField(env, props, (*env)->GetFieldID(env, cls, "averageFrameRate", "F"),
            info.videoDuration > 0 ? info.videoFrameCount * 1000.0f / info.videoDuration : 0);
    return props;
}
