/*
 * Stand-in for the native media engine (not the real engine): reads the ISO base media boxes of
 * an MP4 or 3GP file (ftyp, moov/mvhd, and per track mdhd, hdlr, stsd and stts).
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "mp4box.h"

typedef struct {
    unsigned int handler;
    unsigned int format;
    unsigned int timescale;
    unsigned long long duration;
    unsigned int samples;
    int width, height, channels, rate;
} track;

static unsigned long long be(const unsigned char *p, int n) {
    unsigned long long v = 0;
    for (int i = 0; i < n; i++) {
        v = (v << 8) | p[i];
    }
    return v;
}

#define FOURCC(s) ((unsigned int) be((const unsigned char *) (s), 4))

static int read_at(FILE *f, long long pos, unsigned char *buf, size_t n) {
    return fseeko(f, pos, SEEK_SET) == 0 && fread(buf, 1, n, f) == n;
}

static int to_ms(unsigned long long d, unsigned int timescale) {
    return timescale ? (int) (d * 1000 / timescale) : 0;
}

static void commit(const track *t, mp4_info *info) {
    if (t->handler == FOURCC("vide") && info->width == 0) {
        info->width = t->width;
        info->height = t->height;
        info->videoDuration = to_ms(t->duration, t->timescale);
        info->videoFrameCount = (int) t->samples;
        if (t->format == FOURCC("s263") || t->format == FOURCC("h263")) {
            info->videoFormat = 1;
        } else if (t->format == FOURCC("mp4v")) {
            info->videoFormat = 2;
        } else if (t->format == FOURCC("avc1") || t->format == FOURCC("avc3")) {
            info->videoFormat = 3;
        }
    } else if (t->handler == FOURCC("soun") && info->audioChannels == 0) {
        info->audioChannels = t->channels;
        info->audioSamplingFrequency = t->rate;
        if (t->format == FOURCC("samr")) {
            info->audioFormat = 1;
        } else if (t->format == FOURCC("mp4a")) {
            info->audioFormat = 2;
        } else if (t->format == FOURCC("sawb")) {
            info->audioFormat = 3;
        }
    }
}

/* Walks the boxes between start and end; returns 1 once the movie header was read. */
static int walk(FILE *f, long long start, long long end, mp4_info *info, track *t) {
    int found = 0;
    unsigned char b[96];
    long long pos = start;
    while (pos + 8 <= end && read_at(f, pos, b, 8)) {
        long long size = (long long) be(b, 4);
        unsigned int type = (unsigned int) be(b + 4, 4);
        long long body = pos + 8;
        if (size == 1 && read_at(f, pos + 8, b, 8)) {
            size = (long long) be(b, 8);
            body += 8;
        } else if (size == 0) {
            size = end - pos;
        }
        if (size < body - pos || pos + size > end) {
            break;
        }
        memset(b, 0, sizeof(b));
        size_t n = (size_t) (pos + size - body) < sizeof(b) ? (size_t) (pos + size - body) : sizeof(b);
        read_at(f, body, b, n);
        if (type == FOURCC("moov") || type == FOURCC("mdia") || type == FOURCC("minf")
                || type == FOURCC("stbl")) {
            found |= walk(f, body, pos + size, info, t);
        } else if (type == FOURCC("trak")) {
            track tr;
            memset(&tr, 0, sizeof(tr));
            walk(f, body, pos + size, info, &tr);
            commit(&tr, info);
        } else if (type == FOURCC("mvhd")) {
            int v1 = b[0] == 1;
            info->duration = to_ms(be(b + (v1 ? 24 : 16), v1 ? 8 : 4), (unsigned int) be(b + (v1 ? 20 : 12), 4));
            found = 1;
        } else if (t != NULL && type == FOURCC("mdhd")) {
            int v1 = b[0] == 1;
            t->timescale = (unsigned int) be(b + (v1 ? 20 : 12), 4);
            t->duration = be(b + (v1 ? 24 : 16), v1 ? 8 : 4);
        } else if (t != NULL && type == FOURCC("hdlr")) {
            t->handler = (unsigned int) be(b + 8, 4);
        } else if (t != NULL && type == FOURCC("stsd")) {
            /* The first sample entry: its format, then the visual or audio fields. */
            t->format = (unsigned int) be(b + 12, 4);
            t->width = (int) be(b + 8 + 32, 2);
            t->height = (int) be(b + 8 + 34, 2);
            t->channels = (int) be(b + 8 + 24, 2);
            t->rate = (int) be(b + 8 + 32, 2);
        } else if (t != NULL && type == FOURCC("stts")) {
            unsigned int entries = (unsigned int) be(b + 4, 4);
            for (unsigned int i = 0; i < entries; i++) {
                unsigned char e[4];
                if (!read_at(f, body + 8 + 8 * (long long) i, e, 4)) {
                    break;
                }
                t->samples += (unsigned int) be(e, 4);
            }
        }
        pos += size;
    }
    return found;
}

int mp4_read(const char *path, mp4_info *info) {
    unsigned char b[12];
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return -1;
    }
    memset(info, 0, sizeof(*info));
    int ret = -2;
    if (read_at(f, 0, b, 12) && be(b + 4, 4) == FOURCC("ftyp") && fseeko(f, 0, SEEK_END) == 0) {
        info->fileType = memcmp(b + 8, "3gp", 3) == 0 || memcmp(b + 8, "3g2", 3) == 0 ? 0 : 1;
        if (walk(f, 0, ftello(f), info, NULL)) {
            ret = 0;
        }
    }
    fclose(f);
    return ret;
}

void mp4_throw(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) {
        (*env)->ThrowNew(env, c, msg);
    }
}

static void **objects;
static int count;
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;

int handle_put(void *object) {
    pthread_mutex_lock(&table_lock);
    int i = 0;
    while (i < count && objects[i] != NULL) {
        i++;
    }
    if (i == count) {
        count = count ? count * 2 : 16;
        objects = realloc(objects, count * sizeof(void *));
        memset(objects + i, 0, (count - i) * sizeof(void *));
    }
    objects[i] = object;
    pthread_mutex_unlock(&table_lock);
    return i + 1;
}

void *handle_get(int handle) {
    pthread_mutex_lock(&table_lock);
    void *object = handle >= 1 && handle <= count ? objects[handle - 1] : NULL;
    pthread_mutex_unlock(&table_lock);
    return object;
}

void handle_remove(int handle) {
    pthread_mutex_lock(&table_lock);
    if (handle >= 1 && handle <= count) {
        objects[handle - 1] = NULL;
    }
    pthread_mutex_unlock(&table_lock);
}
