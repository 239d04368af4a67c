/*
 * Stand-in for libbasicedit_jni.so of the native media engine (not the real engine): it keeps the
 * parameters it is given, and its encoding copies the input to the output on a worker thread,
 * neither transcoding nor cutting, with progress, completion and error callbacks as the engine's.
 */
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "mp4box.h"

#define TASK_ENCODING 1
#define ERROR_DISK_FULL 136
#define ERROR_IO 1
#define STEPS 20

static const char *OUTPUT_FIELDS[] = { "fileType", "videoFormat", "videoFrameRate", "videoFrameSize",
        "audioFormat", "audioSamplingFrequency", "audioChannels", "mediaRendering" };
static const char *ENCODING_FIELDS[] = { "videoBitrate", "audioBitrate", "beginCutTime", "endCutTime",
        "fileSize", "timeScale" };
#define N_OUTPUT 8
#define N_ENCODING 6

typedef struct {
    char *input, *output, *temp;
    int fileType;
    int outputParams[N_OUTPUT];
    int encodingParams[N_ENCODING];
    pthread_t worker;
    int started;
    volatile int stop;
    jobject self;
    jmethodID onProgress, onCompletion, onError;
} context;

static JavaVM *vm;

static jfieldID context_field(JNIEnv *env, jobject thiz) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mBasicEditContext", "I");
}

/* The object's context, or NULL with IllegalStateException when _init has not run. */
static context *get_context(JNIEnv *env, jobject thiz) {
    context *c = handle_get((*env)->GetIntField(env, thiz, context_field(env, thiz)));
    if (c == NULL) {
        mp4_throw(env, "java/lang/IllegalStateException", "not initialized");
    }
    return c;
}

static void join_worker(context *c) {
    if (c->started) {
        c->stop = 1;
        pthread_join(c->worker, NULL);
        c->started = 0;
    }
}

static void free_context(JNIEnv *env, jobject thiz) {
    jfieldID field = context_field(env, thiz);
    int handle = (*env)->GetIntField(env, thiz, field);
    context *c = handle_get(handle);
    if (c != NULL) {
        join_worker(c);
        free(c->input);
        free(c->output);
        free(c->temp);
        free(c);
        handle_remove(handle);
    }
    (*env)->SetIntField(env, thiz, field, 0);
}

static char *copy_string(JNIEnv *env, jstring s) {
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

JNIEXPORT void JNICALL Java_com_drataza_mediaartist_BasicEdit__1init(JNIEnv *env, jobject thiz, jstring inputFile,
        jint fileType, jstring outputFile, jstring tempFile) {
    if (inputFile == NULL || outputFile == NULL || tempFile == NULL) {
        mp4_throw(env, "java/lang/IllegalArgumentException", "path is null");
        return;
    }
    /* An object initialised before gets a new context. */
    free_context(env, thiz);
    context *c = calloc(1, sizeof(context));
    c->input = copy_string(env, inputFile);
    c->output = copy_string(env, outputFile);
    c->temp = copy_string(env, tempFile);
    c->fileType = fileType;
    (*env)->SetIntField(env, thiz, context_field(env, thiz), handle_put(c));
}

JNIEXPORT void JNICALL Java_com_drataza_mediaartist_BasicEdit_release(JNIEnv *env, jobject thiz) {
    if (get_context(env, thiz) != NULL) {
        free_context(env, thiz);
    }
}

/* Copies the fields of obj into the encoding (or else the output) values, or throws as the setters do. */
static void keep_params(JNIEnv *env, jobject thiz, jobject obj, const char **names, int n, int encoding) {
    if (obj == NULL) {
        mp4_throw(env, "java/lang/IllegalArgumentException", "params are null");
        return;
    }
    context *c = get_context(env, thiz);
    if (c != NULL) {
        int *values = encoding ? c->encodingParams : c->outputParams;
        jclass cls = (*env)->GetObjectClass(env, obj);
        for (int i = 0; i < n; i++) {
            values[i] = (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, names[i], "I"));
        }
    }
}

JNIEXPORT void JNICALL Java_com_drataza_mediaartist_BasicEdit_setOutputParams(JNIEnv *env, jobject thiz,
        jobject params) {
    keep_params(env, thiz, params, OUTPUT_FIELDS, N_OUTPUT, 0);
}

JNIEXPORT void JNICALL Java_com_drataza_mediaartist_BasicEdit_setEncodingParams(JNIEnv *env, jobject thiz,
        jobject params) {
    keep_params(env, thiz, params, ENCODING_FIELDS, N_ENCODING, 1);
}

JNIEXPORT jobject JNICALL Java_com_drataza_mediaartist_BasicEdit_getEncodingParams(JNIEnv *env, jobject thiz) {
    context *c = get_context(env, thiz);
    if (c == NULL) {
        return NULL;
    }
    jclass cls = (*env)->FindClass(env, "com/drataza/mediaartist/BasicEdit$EncodingParams");
    jobject params = (*env)->AllocObject(env, cls);
    for (int i = 0; i < N_ENCODING; i++) {
        (*env)->SetIntField(env, params, (*env)->GetFieldID(env, cls, ENCODING_FIELDS[i], "I"),
                c->encodingParams[i]);
    }
    return params;
}

static void *encode(void *arg) {
    context *c = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    int error = 0;
    FILE *in = fopen(c->input, "rb");
    FILE *out = in != NULL ? fopen(c->output, "wb") : NULL;
    if (out == NULL) {
        error = errno == ENOSPC ? ERROR_DISK_FULL : ERROR_IO;
    } else {
        fseeko(in, 0, SEEK_END);
        long long size = ftello(in), done = 0;
        fseeko(in, 0, SEEK_SET);
        long long chunk = size / STEPS + 1;
        char *buf = malloc((size_t) chunk);
        int progress = -1;
        while (!c->stop && !error) {
            int percent = size > 0 ? (int) (done * 100 / size) : 100;
            if (percent != progress) {
                progress = percent;
                (*env)->CallVoidMethod(env, c->self, c->onProgress, TASK_ENCODING, progress);
            }
            size_t n = fread(buf, 1, (size_t) chunk, in);
            if (n == 0) {
                break;
            }
            if (fwrite(buf, 1, n, out) != n || fflush(out) != 0) {
                error = errno == ENOSPC ? ERROR_DISK_FULL : ERROR_IO;
            }
            done += (long long) n;
            /* Encoding takes time: the copy goes in steps. */
            usleep(40000);
        }
        free(buf);
        if (fclose(out) != 0 && !error) {
            error = errno == ENOSPC ? ERROR_DISK_FULL : ERROR_IO;
        }
        if (!error && !c->stop && progress != 100) {
            (*env)->CallVoidMethod(env, c->self, c->onProgress, TASK_ENCODING, 100);
        }
    }
    if (in != NULL) {
        fclose(in);
    }
    if (error) {
        (*env)->CallVoidMethod(env, c->self, c->onError, TASK_ENCODING, error);
    } else if (!c->stop) {
        (*env)->CallVoidMethod(env, c->self, c->onCompletion, TASK_ENCODING);
    }
    (*env)->ExceptionClear(env);
    (*env)->DeleteGlobalRef(env, c->self);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_drataza_mediaartist_BasicEdit_startEncoding(JNIEnv *env, jobject thiz) {
    context *c = get_context(env, thiz);
    if (c == NULL) {
        return;
    }
    if (c->started) {
        mp4_throw(env, "java/lang/IllegalStateException", "already encoding");
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, thiz);
    c->onProgress = (*env)->GetMethodID(env, cls, "onProgressUpdate", "(II)V");
    c->onCompletion = (*env)->GetMethodID(env, cls, "onCompletion", "(I)V");
    c->onError = (*env)->GetMethodID(env, cls, "onError", "(II)V");
    (*env)->GetJavaVM(env, &vm);
    c->self = (*env)->NewGlobalRef(env, thiz);
    c->stop = 0;
    if (pthread_create(&c->worker, NULL, encode, c) != 0) {
        (*env)->DeleteGlobalRef(env, c->self);
        mp4_throw(env, "java/lang/RuntimeException", "cannot start encoding");
        return;
    }
    c->started = 1;
}

JNIEXPORT void JNICALL Java_com_drataza_mediaartist_BasicEdit_stopEncoding(JNIEnv *env, jobject thiz) {
    context *c = get_context(env, thiz);
    if (c != NULL) {
        join_worker(c);
    }
}

JNIEXPORT jobject JNICALL Java_com_drataza_mediaartist_BasicEdit_getVersion(JNIEnv *env, jclass clazz) {
    jclass cls = (*env)->FindClass(env, "com/drataza/mediaartist/Version");
    jobject version = (*env)->AllocObject(env, cls);
    (*env)->SetIntField(env, version, (*env)->GetFieldID(env, cls, "major", "I"), 2);
    (*env)->SetIntField(env, version, (*env)->GetFieldID(env, cls, "minor", "I"), 0);
    (*env)->SetIntField(env, version, (*env)->GetFieldID(env, cls, "revision", "I"), 0);
    return version;
}
