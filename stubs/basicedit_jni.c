/*
 * Stand-in for libbasicedit_jni.so of the native media engine (not the real engine): it keeps the
 * parameters it is given, and hands the cut to FFmpeg's libavformat on a worker thread: the input's
 * streams are copied, not re-encoded, from the key frame at or before beginCutTime to endCutTime
 * into a 3GP or MP4 output, with progress, completion and error callbacks as the engine's.
 */
#include <errno.h>
#include <libavformat/avformat.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "mp4box.h"

#define TASK_ENCODING 1
#define ERROR_DISK_FULL 136
#define ERROR_IO 1
/* The progress goes in steps of this many percent, and each step takes 40 ms. */
#define STEP_PERCENT 5
/* What the muxer's index, written at the end, is taken to need: a fixed part and a part per packet. */
#define INDEX_BYTES 2048
#define INDEX_BYTES_PER_PACKET 16
/* Indexes into outputParams and encodingParams. */
#define FILE_TYPE 0
#define BEGIN_CUT 2
#define END_CUT 3
#define FILE_SIZE 4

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

static const AVRational MS = { 1, 1000 };

/* The packet's time in ms, by its presentation time when it has one, else by its decoding time. */
static int64_t packet_ms(AVFormatContext *in, AVPacket *pkt, int presentation) {
    int64_t t = presentation && pkt->pts != AV_NOPTS_VALUE ? pkt->pts : pkt->dts;
    return t == AV_NOPTS_VALUE ? 0 : av_rescale_q(t, in->streams[pkt->stream_index]->time_base, MS);
}

/* Writes the cut into the output; answers 0, or an FFmpeg error. */
static int cut(context *c, JNIEnv *env) {
    AVFormatContext *in = NULL, *out = NULL;
    AVPacket *pkt = av_packet_alloc();
    int *map = NULL;
    int ret = avformat_open_input(&in, c->input, NULL, NULL);
    if (ret < 0 || (ret = avformat_find_stream_info(in, NULL)) < 0 || (ret = avformat_alloc_output_context2(&out,
            NULL, c->outputParams[FILE_TYPE] == 0 ? "3gp" : "mp4", c->output)) < 0) {
        goto done;
    }
    /* Video and audio streams are copied; map holds each one's output index, or -1. */
    map = av_calloc(in->nb_streams, sizeof(int));
    int streams = 0;
    for (unsigned int i = 0; i < in->nb_streams; i++) {
        AVStream *ist = in->streams[i];
        enum AVMediaType type = ist->codecpar->codec_type;
        map[i] = -1;
        if ((type == AVMEDIA_TYPE_VIDEO || type == AVMEDIA_TYPE_AUDIO)
                && !(ist->disposition & AV_DISPOSITION_ATTACHED_PIC)) {
            AVStream *ost = avformat_new_stream(out, NULL);
            if ((ret = avcodec_parameters_copy(ost->codecpar, ist->codecpar)) < 0) {
                goto done;
            }
            ost->codecpar->codec_tag = 0;
            ost->time_base = ist->time_base;
            map[i] = streams++;
        }
    }
    if ((ret = avio_open(&out->pb, c->output, AVIO_FLAG_WRITE)) < 0
            || (ret = avformat_write_header(out, NULL)) < 0) {
        goto done;
    }
    /* The cut starts at the video key frame at or before beginCutTime: the first video packet
       after a backward seek. Until it is read, the other streams' packets come before it. */
    int video = av_find_best_stream(in, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    int64_t begin = c->encodingParams[BEGIN_CUT], start = video >= 0 ? -1 : begin;
    if (begin > 0) {
        av_seek_frame(in, video, video >= 0 ? av_rescale_q(begin, MS, in->streams[video]->time_base)
                : begin * (AV_TIME_BASE / 1000), AVSEEK_FLAG_BACKWARD);
    }
    int64_t end = c->encodingParams[END_CUT] > 0 ? c->encodingParams[END_CUT] : in->duration / (AV_TIME_BASE / 1000);
    int64_t size = c->encodingParams[FILE_SIZE], bytes = avio_tell(out->pb), packets = 0;
    int ended = 0, progress = 0;
    (*env)->CallVoidMethod(env, c->self, c->onProgress, TASK_ENCODING, 0);
    while (!c->stop && ended < streams && (ret = av_read_frame(in, pkt)) >= 0) {
        int index = map[pkt->stream_index];
        if (start < 0 && pkt->stream_index == video) {
            start = packet_ms(in, pkt, 1);
        }
        if (index < 0 || start < 0 || packet_ms(in, pkt, 1) < start) {
            av_packet_unref(pkt);
            continue;
        }
        /* A stream ends at its first packet decoded at or after the end of the cut. */
        int64_t t = packet_ms(in, pkt, 0);
        if (c->encodingParams[END_CUT] > 0 && t >= end) {
            map[pkt->stream_index] = -1;
            ended++;
            av_packet_unref(pkt);
            continue;
        }
        /* The output stops before it would pass the size asked for, index included. */
        if (size > 0 && bytes + pkt->size + INDEX_BYTES + INDEX_BYTES_PER_PACKET * (packets + 1) > size) {
            av_packet_unref(pkt);
            break;
        }
        AVRational time_base = in->streams[pkt->stream_index]->time_base;
        int64_t shift = av_rescale_q(start, MS, time_base);
        pkt->pts = pkt->pts == AV_NOPTS_VALUE ? pkt->pts : pkt->pts - shift;
        pkt->dts = pkt->dts == AV_NOPTS_VALUE ? pkt->dts : pkt->dts - shift;
        pkt->stream_index = index;
        pkt->pos = -1;
        bytes += pkt->size;
        packets++;
        av_packet_rescale_ts(pkt, time_base, out->streams[index]->time_base);
        if ((ret = av_interleaved_write_frame(out, pkt)) < 0) {
            goto done;
        }
        /* Progress follows the written time over the cut's length, from where it starts. */
        int percent = end > start ? (int) ((t - start) * 100 / (end - start)) : 100;
        percent = percent > 100 ? 100 : percent;
        if (percent > progress) {
            if (percent / STEP_PERCENT > progress / STEP_PERCENT) {
                /* Encoding takes time: the cut goes in steps. */
                usleep(40000);
            }
            progress = percent;
            (*env)->CallVoidMethod(env, c->self, c->onProgress, TASK_ENCODING, progress);
        }
    }
    ret = ret == AVERROR_EOF ? 0 : ret;
    if (ret >= 0 && !c->stop) {
        ret = av_write_trailer(out);
        if (ret >= 0 && progress != 100) {
            (*env)->CallVoidMethod(env, c->self, c->onProgress, TASK_ENCODING, 100);
        }
    }
done:
    if (out != NULL) {
        avio_closep(&out->pb);
        avformat_free_context(out);
    }
    avformat_close_input(&in);
    av_packet_free(&pkt);
    av_free(map);
    return ret;
}

static void *encode(void *arg) {
    context *c = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    int ret = cut(c, env);
    if (ret < 0) {
        (*env)->CallVoidMethod(env, c->self, c->onError, TASK_ENCODING,
                ret == AVERROR(ENOSPC) ? ERROR_DISK_FULL : ERROR_IO);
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
