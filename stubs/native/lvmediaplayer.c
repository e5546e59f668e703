/*
 * Stand-in for the native side of the LV video engine (liblvmediaplayer.so).
 *
 * The real engine library is not part of this project and is not rebuilt. This small JNI library
 * implements the native methods of LVMediaPlayer, LVMediaMetadataRetriever and LVMemoryManager so
 * that their Java side runs. It decodes and renders nothing: it reads what it reports from the
 * file it is given (size, container, duration, picture size, audio codec tag of MP4 and AVI
 * files, read from a path, a descriptor or an http:// URL), "plays" by advancing a clock, and posts
 * the player's events back through LVMediaPlayer.postEventFromNative (prepared, video size, seek
 * complete, completion, errors).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/time.h>

/* "what" values of LVMediaPlayer.postEventFromNative */
enum { MEDIA_PREPARED = 1, MEDIA_PLAYBACK_COMPLETE = 2, MEDIA_SEEK_COMPLETE = 4, MEDIA_SET_VIDEO_SIZE = 5,
       MEDIA_ERROR = 100 };
enum { MEDIA_ERROR_UNKNOWN = 1, MEDIA_ERROR_IO = -1004 };

#define MAX_HANDLES 256

/* ---------------------------------------------------------------- memory accounting */

static pthread_mutex_t g_alloc_lock = PTHREAD_MUTEX_INITIALIZER;
static long g_alloc;

static void *counted_calloc(size_t size)
{
    size_t *block = calloc(1, sizeof(size_t) + size);
    if (block == NULL)
        return NULL;
    block[0] = size;
    pthread_mutex_lock(&g_alloc_lock);
    g_alloc += (long) size;
    pthread_mutex_unlock(&g_alloc_lock);
    return block + 1;
}

static void counted_free(void *ptr)
{
    if (ptr == NULL)
        return;
    size_t *block = (size_t *) ptr - 1;
    pthread_mutex_lock(&g_alloc_lock);
    g_alloc -= (long) block[0];
    pthread_mutex_unlock(&g_alloc_lock);
    free(block);
}

static char *counted_strdup(const char *s)
{
    char *copy = counted_calloc(strlen(s) + 1);
    if (copy != NULL)
        strcpy(copy, s);
    return copy;
}

/* ---------------------------------------------------------------- media probing */

typedef struct {
    long long size;
    int duration_ms;
    int width, height;
    char audio_codec[16];
} Media;

typedef struct {
    int fd;
    long long base, length;
} Source;

static int read_at(const Source *src, long long offset, void *buf, size_t n)
{
    if (offset < 0 || offset + (long long) n > src->length)
        return 0;
    return pread(src->fd, buf, n, src->base + offset) == (ssize_t) n;
}

static unsigned be32(const unsigned char *p) { return (unsigned) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static unsigned long long be64(const unsigned char *p) { return (unsigned long long) be32(p) << 32 | be32(p + 4); }
static unsigned le16(const unsigned char *p) { return p[0] | p[1] << 8; }
static unsigned le32(const unsigned char *p) { return le16(p) | (unsigned) le16(p + 2) << 16; }

typedef struct {
    char handler[5];
    int width, height;
} Track;

/* Walks the ISO base media (MP4, MOV) boxes in [start, end). */
static void walk_mp4(const Source *src, long long start, long long end, Media *m, Track *trak)
{
    unsigned char h[16], b[96];
    long long pos = start;
    while (pos + 8 <= end && read_at(src, pos, h, 8)) {
        long long size = be32(h), header = 8;
        if (size == 1) {
            if (!read_at(src, pos + 8, h + 8, 8))
                return;
            size = (long long) be64(h + 8);
            header = 16;
        } else if (size == 0) {
            size = end - pos;
        }
        if (size < header || pos + size > end)
            return;
        long long body = pos + header, body_end = pos + size;
        long long n = body_end - body < (long long) sizeof b ? body_end - body : (long long) sizeof b;
        const char *type = (const char *) h + 4;
        if (!read_at(src, body, b, n))
            return;

        if (!memcmp(type, "moov", 4) || !memcmp(type, "mdia", 4) || !memcmp(type, "minf", 4)
                || !memcmp(type, "stbl", 4)) {
            walk_mp4(src, body, body_end, m, trak);
        } else if (!memcmp(type, "trak", 4)) {
            Track t;
            memset(&t, 0, sizeof t);
            walk_mp4(src, body, body_end, m, &t);
            if (!strcmp(t.handler, "vide") && m->width == 0) {
                m->width = t.width;
                m->height = t.height;
            }
        } else if (!memcmp(type, "mvhd", 4) && n >= 32) {
            unsigned long long scale = b[0] == 1 ? be32(b + 20) : be32(b + 12);
            unsigned long long duration = b[0] == 1 ? be64(b + 24) : be32(b + 16);
            if (scale > 0)
                m->duration_ms = (int) (duration * 1000 / scale);
        } else if (trak != NULL && !memcmp(type, "tkhd", 4) && n >= (b[0] == 1 ? 96 : 84)) {
            int at = b[0] == 1 ? 88 : 76;
            trak->width = (int) (be32(b + at) >> 16);
            trak->height = (int) (be32(b + at + 4) >> 16);
        } else if (trak != NULL && !memcmp(type, "hdlr", 4) && n >= 12) {
            memcpy(trak->handler, b + 8, 4);
        } else if (trak != NULL && !memcmp(type, "stsd", 4) && !strcmp(trak->handler, "soun")
                && m->audio_codec[0] == 0 && n >= 16) {
            memcpy(m->audio_codec, b + 12, 4);
        }
        pos += size;
    }
}

/* Walks the RIFF chunks of an AVI file in [start, end). */
static void walk_avi(const Source *src, long long start, long long end, Media *m, char *stream_type)
{
    unsigned char h[12], b[40];
    long long pos = start;
    while (pos + 8 <= end && read_at(src, pos, h, 8)) {
        long long size = le32(h + 4), body = pos + 8;
        if (!memcmp(h, "LIST", 4) && read_at(src, body, h + 8, 4)
                && (!memcmp(h + 8, "hdrl", 4) || !memcmp(h + 8, "strl", 4))) {
            walk_avi(src, body + 4, body + size, m, stream_type);
        } else if (!memcmp(h, "avih", 4) && read_at(src, body, b, 40)) {
            m->duration_ms = (int) ((unsigned long long) le32(b) * le32(b + 16) / 1000);
            m->width = (int) le32(b + 32);
            m->height = (int) le32(b + 36);
        } else if (!memcmp(h, "strh", 4) && read_at(src, body, b, 4)) {
            memcpy(stream_type, b, 4);
        } else if (!memcmp(h, "strf", 4) && !memcmp(stream_type, "auds", 4) && m->audio_codec[0] == 0
                && read_at(src, body, b, 2)) {
            unsigned tag = le16(b);
            if (tag == 0x2000)
                strcpy(m->audio_codec, "ac-3");
            else
                snprintf(m->audio_codec, sizeof m->audio_codec, "0x%04x", tag);
        }
        pos = body + size + (size & 1);
    }
}

/* Reads what the engine reports about the source. Returns 0 on success, an errno value otherwise. */
static int probe(const Source *src, Media *m)
{
    unsigned char h[12];
    memset(m, 0, sizeof *m);
    m->size = src->length;
    if (!read_at(src, 0, h, 12))
        return EIO;
    if (!memcmp(h + 4, "ftyp", 4)) {
        walk_mp4(src, 0, src->length, m, NULL);
    } else if (!memcmp(h, "RIFF", 4) && !memcmp(h + 8, "AVI ", 4)) {
        char stream_type[4] = {0};
        walk_avi(src, 12, src->length, m, stream_type);
    }
    return 0;
}

/* Fetches an http:// URL (HTTP/1.0 GET, waiting at most 10 s for each read) into an unlinked
 * temporary file. Returns its descriptor, or -1 with errno set. */
static int fetch_http(const char *url)
{
    char host[256], port[8] = "80", request[2400];
    const char *rest = url + 7, *slash = strchr(rest, '/'), *colon;
    size_t host_len = slash != NULL ? (size_t) (slash - rest) : strlen(rest);
    if (host_len == 0 || host_len >= sizeof host || strlen(url) > 2048) {
        errno = EINVAL;
        return -1;
    }
    memcpy(host, rest, host_len);
    host[host_len] = 0;
    if ((colon = strchr(host, ':')) != NULL) {
        snprintf(port, sizeof port, "%s", colon + 1);
        host[colon - host] = 0;
    }
    struct addrinfo hints, *addr;
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &addr) != 0) {
        errno = EHOSTUNREACH;
        return -1;
    }
    int sock = socket(addr->ai_family, addr->ai_socktype, addr->ai_protocol);
    if (sock < 0 || connect(sock, addr->ai_addr, addr->ai_addrlen) != 0) {
        int err = errno;
        freeaddrinfo(addr);
        if (sock >= 0)
            close(sock);
        errno = err;
        return -1;
    }
    freeaddrinfo(addr);
    struct timeval timeout = {10, 0};
    setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    int n = snprintf(request, sizeof request, "GET %s HTTP/1.0\r\nHost: %s\r\n\r\n", slash != NULL ? slash : "/", host);
    FILE *body = tmpfile();
    int ok = body != NULL && write(sock, request, n) == n;
    /* The status line must say 200; the body follows the first empty line. */
    char buf[8192], head[16] = {0};
    int state = 0, head_len = 0;
    ssize_t got;
    while (ok && (got = read(sock, buf, sizeof buf)) > 0) {
        for (ssize_t i = 0; i < got; i++) {
            if (state == 4) {
                ok = fwrite(buf + i, 1, got - i, body) == (size_t) (got - i);
                break;
            }
            if (head_len < 15)
                head[head_len++] = buf[i];
            if (buf[i] == '\n')
                state = state == 1 ? 4 : 1;
            else if (buf[i] != '\r')
                state = 0;
        }
    }
    close(sock);
    if (!ok || state != 4 || strncmp(head + 8, " 200", 4) != 0) {
        if (body != NULL)
            fclose(body);
        errno = EIO;
        return -1;
    }
    fflush(body);
    int fd = dup(fileno(body));
    fclose(body);
    return fd;
}

/* Opens a path, dups a descriptor, or fetches an http:// URL, and probes it. */
static int probe_path(const char *path, Media *m)
{
    Source src;
    if (strncmp(path, "file://", 7) == 0)
        path += 7;
    src.fd = strncmp(path, "http://", 7) == 0 ? fetch_http(path) : open(path, O_RDONLY);
    if (src.fd < 0)
        return errno;
    src.base = 0;
    src.length = lseek(src.fd, 0, SEEK_END);
    int err = probe(&src, m);
    close(src.fd);
    return err;
}

/* ---------------------------------------------------------------- handles */

typedef struct {
    /* data source */
    char *path;
    int fd;
    long long fd_offset, fd_length;
    Media media;
    /* player state, under lock */
    jobject weak_ref;
    int prepared, playing, looping, quit;
    int position_ms;                 /* position when the clock was last set */
    struct timespec clock_start;     /* when it was set, while playing */
    int video_experience_mode, display_mode;
    pthread_mutex_t lock;
    pthread_cond_t cond;
    pthread_t clock_thread;
    int has_thread;
} Handle;

static pthread_mutex_t g_handles_lock = PTHREAD_MUTEX_INITIALIZER;
static Handle *g_handles[MAX_HANDLES + 1];

static JavaVM *g_vm;
static jclass g_player_class;
static jmethodID g_post_event;

static jint handle_new(Handle *h)
{
    pthread_mutex_lock(&g_handles_lock);
    for (jint i = 1; i <= MAX_HANDLES; i++) {
        if (g_handles[i] == NULL) {
            g_handles[i] = h;
            pthread_mutex_unlock(&g_handles_lock);
            return i;
        }
    }
    pthread_mutex_unlock(&g_handles_lock);
    return 0;
}

static jfieldID context_field(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (*env)->GetFieldID(env, cls, "mNativeContext", "I");
}

static Handle *get_handle(JNIEnv *env, jobject thiz)
{
    jint id = (*env)->GetIntField(env, thiz, context_field(env, thiz));
    Handle *h = NULL;
    pthread_mutex_lock(&g_handles_lock);
    if (id > 0 && id <= MAX_HANDLES)
        h = g_handles[id];
    pthread_mutex_unlock(&g_handles_lock);
    return h;
}

static void throw_new(JNIEnv *env, const char *class_name, const char *message)
{
    jclass cls = (*env)->FindClass(env, class_name);
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, message);
}

/* Returns the handle, or throws IllegalStateException when the object has none. */
static Handle *require_handle(JNIEnv *env, jobject thiz)
{
    Handle *h = get_handle(env, thiz);
    if (h == NULL)
        throw_new(env, "java/lang/IllegalStateException", "no native player");
    return h;
}

static void clear_source(Handle *h)
{
    counted_free(h->path);
    h->path = NULL;
    if (h->fd >= 0)
        close(h->fd);
    h->fd = -1;
}

/* ---------------------------------------------------------------- the playback clock */

static long long now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (long long) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static int current_position(Handle *h)
{
    long long pos = h->position_ms;
    if (h->playing)
        pos += now_ms() - ((long long) h->clock_start.tv_sec * 1000 + h->clock_start.tv_nsec / 1000000);
    if (h->media.duration_ms > 0 && pos > h->media.duration_ms)
        pos = h->media.duration_ms;
    return (int) pos;
}

static void set_clock(Handle *h, int position_ms)
{
    h->position_ms = position_ms;
    clock_gettime(CLOCK_MONOTONIC, &h->clock_start);
    pthread_cond_broadcast(&h->cond);
}

static void post_event(JNIEnv *env, Handle *h, int what, int arg1, int arg2)
{
    if (h->weak_ref != NULL)
        (*env)->CallStaticVoidMethod(env, g_player_class, g_post_event, h->weak_ref, what, arg1, arg2, NULL);
}

/* Waits for the end of the media while playing, then loops or posts the completion. */
static void *clock_main(void *arg)
{
    Handle *h = arg;
    JNIEnv *env;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL);
    pthread_mutex_lock(&h->lock);
    while (!h->quit) {
        if (!h->playing || h->media.duration_ms <= 0) {
            pthread_cond_wait(&h->cond, &h->lock);
            continue;
        }
        int left = h->media.duration_ms - current_position(h);
        if (left > 0) {
            struct timespec until;
            clock_gettime(CLOCK_REALTIME, &until);
            until.tv_sec += left / 1000;
            until.tv_nsec += (left % 1000) * 1000000L;
            if (until.tv_nsec >= 1000000000L) {
                until.tv_sec++;
                until.tv_nsec -= 1000000000L;
            }
            pthread_cond_timedwait(&h->cond, &h->lock, &until);
            continue;
        }
        if (h->looping) {
            set_clock(h, 0);
        } else {
            h->playing = 0;
            h->position_ms = h->media.duration_ms;
            pthread_mutex_unlock(&h->lock);
            post_event(env, h, MEDIA_PLAYBACK_COMPLETE, 0, 0);
            pthread_mutex_lock(&h->lock);
        }
    }
    pthread_mutex_unlock(&h->lock);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* ---------------------------------------------------------------- LVMediaPlayer */

#define PLAYER(name) Java_com_drataza_lvmediaplayer_LVMediaPlayer_##name

JNIEXPORT void JNICALL PLAYER(native_1init)(JNIEnv *env, jclass clazz)
{
    (*env)->GetJavaVM(env, &g_vm);
    g_player_class = (*env)->NewGlobalRef(env, clazz);
    g_post_event = (*env)->GetStaticMethodID(env, clazz, "postEventFromNative",
            "(Ljava/lang/Object;IIILjava/lang/Object;)V");
}

JNIEXPORT void JNICALL PLAYER(native_1setup)(JNIEnv *env, jobject thiz, jobject weak_ref)
{
    Handle *h = counted_calloc(sizeof(Handle));
    jint id = h != NULL ? handle_new(h) : 0;
    if (id == 0) {
        counted_free(h);
        throw_new(env, "java/lang/IllegalStateException", "too many players");
        return;
    }
    h->fd = -1;
    h->weak_ref = (*env)->NewGlobalRef(env, weak_ref);
    pthread_mutex_init(&h->lock, NULL);
    pthread_cond_init(&h->cond, NULL);
    h->has_thread = pthread_create(&h->clock_thread, NULL, clock_main, h) == 0;
    (*env)->SetIntField(env, thiz, context_field(env, thiz), id);
}

static void release_player(JNIEnv *env, jobject thiz)
{
    jfieldID field = context_field(env, thiz);
    jint id = (*env)->GetIntField(env, thiz, field);
    Handle *h = NULL;
    pthread_mutex_lock(&g_handles_lock);
    if (id > 0 && id <= MAX_HANDLES) {
        h = g_handles[id];
        g_handles[id] = NULL;
    }
    pthread_mutex_unlock(&g_handles_lock);
    (*env)->SetIntField(env, thiz, field, 0);
    if (h == NULL)
        return;
    pthread_mutex_lock(&h->lock);
    h->quit = 1;
    pthread_cond_broadcast(&h->cond);
    pthread_mutex_unlock(&h->lock);
    if (h->has_thread)
        pthread_join(h->clock_thread, NULL);
    clear_source(h);
    (*env)->DeleteGlobalRef(env, h->weak_ref);
    pthread_mutex_destroy(&h->lock);
    pthread_cond_destroy(&h->cond);
    counted_free(h);
}

JNIEXPORT void JNICALL PLAYER(_1release)(JNIEnv *env, jobject thiz) { release_player(env, thiz); }
JNIEXPORT void JNICALL PLAYER(native_1finalize)(JNIEnv *env, jobject thiz) { release_player(env, thiz); }

static void set_path(JNIEnv *env, jobject thiz, jstring path)
{
    Handle *h = require_handle(env, thiz);
    if (h == NULL)
        return;
    if (path == NULL) {
        throw_new(env, "java/lang/IllegalArgumentException", "null path");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&h->lock);
    clear_source(h);
    h->path = counted_strdup(chars);
    h->prepared = h->playing = 0;
    pthread_mutex_unlock(&h->lock);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT void JNICALL PLAYER(setDataSource__Ljava_lang_String_2)(JNIEnv *env, jobject thiz, jstring path)
{
    set_path(env, thiz, path);
}

JNIEXPORT void JNICALL PLAYER(setDataSource_12)(JNIEnv *env, jobject thiz, jstring path, jobject headers)
{
    set_path(env, thiz, path);
}

JNIEXPORT void JNICALL PLAYER(setDataSource__Ljava_io_FileDescriptor_2JJ)(JNIEnv *env, jobject thiz, jobject fd,
        jlong offset, jlong length)
{
    Handle *h = require_handle(env, thiz);
    if (h == NULL)
        return;
    if (fd == NULL) {
        throw_new(env, "java/lang/IllegalArgumentException", "null file descriptor");
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, fd);
    int raw = (*env)->GetIntField(env, fd, (*env)->GetFieldID(env, cls, "fd", "I"));
    int copy = dup(raw);
    if (copy < 0) {
        throw_new(env, "java/io/IOException", strerror(errno));
        return;
    }
    pthread_mutex_lock(&h->lock);
    clear_source(h);
    h->fd = copy;
    h->fd_offset = offset;
    h->fd_length = length;
    h->prepared = h->playing = 0;
    pthread_mutex_unlock(&h->lock);
}

/* Probes the data source. Returns 0 on success, an errno value otherwise. */
static int prepare_source(Handle *h)
{
    Media m;
    int err;
    if (h->path != NULL) {
        err = probe_path(h->path, &m);
    } else if (h->fd >= 0) {
        Source src;
        long long end = lseek(h->fd, 0, SEEK_END);
        src.fd = h->fd;
        src.base = h->fd_offset;
        src.length = end - h->fd_offset < h->fd_length ? end - h->fd_offset : h->fd_length;
        err = probe(&src, &m);
    } else {
        err = ENOENT;
    }
    pthread_mutex_lock(&h->lock);
    if (err == 0) {
        h->media = m;
        h->prepared = 1;
        h->playing = 0;
        set_clock(h, 0);
    }
    pthread_mutex_unlock(&h->lock);
    return err;
}

static void post_prepared(JNIEnv *env, Handle *h)
{
    if (h->media.width > 0 && h->media.height > 0)
        post_event(env, h, MEDIA_SET_VIDEO_SIZE, h->media.width, h->media.height);
    post_event(env, h, MEDIA_PREPARED, 0, 0);
}

JNIEXPORT void JNICALL PLAYER(_1prepare)(JNIEnv *env, jobject thiz)
{
    Handle *h = require_handle(env, thiz);
    if (h == NULL)
        return;
    int err = prepare_source(h);
    if (err != 0) {
        char message[128];
        snprintf(message, sizeof message, "Prepare failed: %s", strerror(err));
        throw_new(env, "java/io/IOException", message);
        return;
    }
    post_prepared(env, h);
}

JNIEXPORT void JNICALL PLAYER(_1prepareAsync)(JNIEnv *env, jobject thiz)
{
    Handle *h = require_handle(env, thiz);
    if (h == NULL)
        return;
    if (prepare_source(h) != 0)
        post_event(env, h, MEDIA_ERROR, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
    else
        post_prepared(env, h);
}

static void start_at(JNIEnv *env, jobject thiz, int position_ms, int keep_position)
{
    Handle *h = require_handle(env, thiz);
    if (h == NULL)
        return;
    pthread_mutex_lock(&h->lock);
    if (!h->prepared) {
        pthread_mutex_unlock(&h->lock);
        throw_new(env, "java/lang/IllegalStateException", "start called before prepare");
        return;
    }
    if (!h->playing) {
        int position = keep_position ? current_position(h) : position_ms;
        if (h->media.duration_ms > 0 && position >= h->media.duration_ms)
            position = 0;
        h->playing = 1;
        set_clock(h, position);
    }
    pthread_mutex_unlock(&h->lock);
}

JNIEXPORT void JNICALL PLAYER(_1start)(JNIEnv *env, jobject thiz) { start_at(env, thiz, 0, 1); }

JNIEXPORT void JNICALL PLAYER(_1startAt)(JNIEnv *env, jobject thiz, jdouble seconds)
{
    start_at(env, thiz, (int) (seconds * 1000), 0);
}

static void halt(JNIEnv *env, jobject thiz, int unprepare)
{
    Handle *h = require_handle(env, thiz);
    if (h == NULL)
        return;
    pthread_mutex_lock(&h->lock);
    int position = unprepare ? 0 : current_position(h);
    h->playing = 0;
    if (unprepare)
        h->prepared = 0;
    set_clock(h, position);
    pthread_mutex_unlock(&h->lock);
}

JNIEXPORT void JNICALL PLAYER(_1pause)(JNIEnv *env, jobject thiz) { halt(env, thiz, 0); }
JNIEXPORT void JNICALL PLAYER(_1stop)(JNIEnv *env, jobject thiz) { halt(env, thiz, 1); }

JNIEXPORT void JNICALL PLAYER(_1reset)(JNIEnv *env, jobject thiz)
{
    Handle *h = get_handle(env, thiz);
    if (h == NULL)
        return;
    pthread_mutex_lock(&h->lock);
    clear_source(h);
    memset(&h->media, 0, sizeof h->media);
    h->prepared = h->playing = h->looping = 0;
    set_clock(h, 0);
    pthread_mutex_unlock(&h->lock);
}

JNIEXPORT void JNICALL PLAYER(seekTo)(JNIEnv *env, jobject thiz, jint msec)
{
    Handle *h = require_handle(env, thiz);
    if (h == NULL)
        return;
    pthread_mutex_lock(&h->lock);
    if (msec < 0)
        msec = 0;
    if (h->media.duration_ms > 0 && msec > h->media.duration_ms)
        msec = h->media.duration_ms;
    set_clock(h, msec);
    pthread_mutex_unlock(&h->lock);
    post_event(env, h, MEDIA_SEEK_COMPLETE, 0, 0);
}

JNIEXPORT jint JNICALL PLAYER(getCurrentPosition)(JNIEnv *env, jobject thiz)
{
    Handle *h = get_handle(env, thiz);
    if (h == NULL)
        return 0;
    pthread_mutex_lock(&h->lock);
    jint position = current_position(h);
    pthread_mutex_unlock(&h->lock);
    return position;
}

JNIEXPORT jint JNICALL PLAYER(getDuration)(JNIEnv *env, jobject thiz)
{
    Handle *h = get_handle(env, thiz);
    return h != NULL && h->prepared ? h->media.duration_ms : 0;
}

JNIEXPORT jboolean JNICALL PLAYER(isPlaying)(JNIEnv *env, jobject thiz)
{
    Handle *h = get_handle(env, thiz);
    return h != NULL && h->playing;
}

JNIEXPORT jboolean JNICALL PLAYER(isLooping)(JNIEnv *env, jobject thiz)
{
    Handle *h = get_handle(env, thiz);
    return h != NULL && h->looping;
}

JNIEXPORT void JNICALL PLAYER(setLooping)(JNIEnv *env, jobject thiz, jboolean looping)
{
    Handle *h = get_handle(env, thiz);
    if (h != NULL) {
        pthread_mutex_lock(&h->lock);
        h->looping = looping;
        pthread_cond_broadcast(&h->cond);
        pthread_mutex_unlock(&h->lock);
    }
}

JNIEXPORT jint JNICALL PLAYER(native_1getVideoWidth)(JNIEnv *env, jobject thiz)
{
    Handle *h = get_handle(env, thiz);
    return h != NULL ? h->media.width : 0;
}

JNIEXPORT jint JNICALL PLAYER(native_1getVideoHeight)(JNIEnv *env, jobject thiz)
{
    Handle *h = get_handle(env, thiz);
    return h != NULL ? h->media.height : 0;
}

/* Nothing is decoded: a frame is plain mid-grey, in RGB_565 (2 bytes a pixel) or ARGB_8888 (4). */
static void fill_grey(JNIEnv *env, jobject buffer, jint width, jint height, int bytes_per_pixel)
{
    unsigned char *pixels = (*env)->GetDirectBufferAddress(env, buffer);
    jlong size = (jlong) width * height * bytes_per_pixel;
    if (pixels == NULL || (*env)->GetDirectBufferCapacity(env, buffer) * bytes_per_pixel < size)
        return;
    for (jlong i = 0; i < size; i += bytes_per_pixel) {
        if (bytes_per_pixel == 2) {
            unsigned short grey = 0x8410;
            memcpy(pixels + i, &grey, 2);
        } else {
            memset(pixels + i, 0x80, 3);
            pixels[i + 3] = 0xff;
        }
    }
}

JNIEXPORT void JNICALL PLAYER(native_1getFrameAt)(JNIEnv *env, jobject thiz, jobject frame, jint width, jint height,
        jint msec)
{
    if (require_handle(env, thiz) != NULL)
        fill_grey(env, frame, width, height, 2);
}

/* What the engine was last told by any player, which a device shows on screen: display mode, video
 * experience mode and config, position of the frame decoded. EngineStandIn.told() reads it. */
static jint g_told[4];

JNIEXPORT jintArray JNICALL Java_com_drataza_lvmediaplayer_EngineStandIn_told(JNIEnv *env, jclass clazz)
{
    jintArray told = (*env)->NewIntArray(env, 4);
    if (told != NULL)
        (*env)->SetIntArrayRegion(env, told, 0, 4, g_told);
    return told;
}

JNIEXPORT jint JNICALL PLAYER(decodeFrame)(JNIEnv *env, jobject thiz, jint position)
{
    if (require_handle(env, thiz) == NULL)
        return -1;
    g_told[3] = position;
    return 0;
}

JNIEXPORT void JNICALL PLAYER(_1changeDisplayMode)(JNIEnv *env, jobject thiz, jint mode)
{
    Handle *h = get_handle(env, thiz);
    if (h != NULL)
        h->display_mode = g_told[0] = mode;
}

JNIEXPORT jint JNICALL PLAYER(_1getVideoExperienceMode)(JNIEnv *env, jobject thiz)
{
    Handle *h = require_handle(env, thiz);
    return h != NULL ? h->video_experience_mode : 0;
}

JNIEXPORT void JNICALL PLAYER(_1setVideoExperienceMode)(JNIEnv *env, jobject thiz, jint mode)
{
    Handle *h = require_handle(env, thiz);
    if (h != NULL)
        h->video_experience_mode = g_told[1] = mode;
}

/* The stand-in has no video enhancement. */
JNIEXPORT jboolean JNICALL PLAYER(_1canVideoExperienceBeEnabled)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL PLAYER(_1isVideoExperienceAutomaticMode)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
JNIEXPORT void JNICALL PLAYER(_1setVideoExperienceConfig)(JNIEnv *env, jobject thiz, jint config)
{
    if (require_handle(env, thiz) != NULL)
        g_told[2] = config;
}

/* Files carry no DRM here: the infos keep the unprotected values the Java side built. */
JNIEXPORT jboolean JNICALL PLAYER(_1getDRMInfos)(JNIEnv *env, jobject thiz, jobject infos) { return JNI_TRUE; }

static jbyteArray empty_bytes(JNIEnv *env) { return (*env)->NewByteArray(env, 0); }
JNIEXPORT jbyteArray JNICALL PLAYER(_1getDRMLicenseAcquisitionURL)(JNIEnv *env, jobject thiz) { return empty_bytes(env); }
JNIEXPORT jbyteArray JNICALL PLAYER(_1getDRMProvisionningURL)(JNIEnv *env, jobject thiz) { return empty_bytes(env); }

/* No embedded subtitle or alternative audio track is read: tracks are absent and cannot be chosen. */
JNIEXPORT jobjectArray JNICALL PLAYER(_1getAudioTracks)(JNIEnv *env, jobject thiz) { return NULL; }
JNIEXPORT jobjectArray JNICALL PLAYER(_1getSubtitleTracks)(JNIEnv *env, jobject thiz) { return NULL; }
JNIEXPORT jint JNICALL PLAYER(_1setAudioTrack)(JNIEnv *env, jobject thiz, jstring name) { return -1; }
JNIEXPORT jint JNICALL PLAYER(_1setSubtitleTrack)(JNIEnv *env, jobject thiz, jstring name, jint type) { return -1; }
JNIEXPORT jboolean JNICALL PLAYER(_1getSubtitle)(JNIEnv *env, jobject thiz, jobject subtitle) { return JNI_FALSE; }

JNIEXPORT void JNICALL PLAYER(_1openSubtitleFile)(JNIEnv *env, jobject thiz, jstring path)
{
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(chars, O_RDONLY);
    if (fd < 0)
        throw_new(env, "java/io/IOException", strerror(errno));
    else
        close(fd);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

/* Nothing is streamed over HTTP here, so there is no bitrate, time shift or ID3 data to report. */
JNIEXPORT jint JNICALL PLAYER(_1getHttpStreamingCurrentBitrate)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL PLAYER(_1getHttpStreamingAlternateBitrate)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jintArray JNICALL PLAYER(_1getHttpStreamingTimeShift)(JNIEnv *env, jobject thiz) { return (*env)->NewIntArray(env, 2); }
JNIEXPORT jint JNICALL PLAYER(_1getHttpStreamingMetadataId3Size)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jboolean JNICALL PLAYER(_1isHttpStreamingAlternateAudioOnly)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL PLAYER(_1getFlagEnabled)(JNIEnv *env, jobject thiz, jint id) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL PLAYER(isHWCodecsEnabled)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }

JNIEXPORT jstring JNICALL PLAYER(_1getSdkVersion)(JNIEnv *env, jclass clazz)
{
    return (*env)->NewStringUTF(env, "LV engine stand-in 1.0");
}

/* The benchmark measures nothing; it succeeds when its results directory is writable. */
JNIEXPORT jboolean JNICALL PLAYER(_1runPlatformBenchmark)(JNIEnv *env, jclass clazz, jstring library, jstring dir,
        jint width, jint height)
{
    const char *chars = (*env)->GetStringUTFChars(env, dir, NULL);
    jboolean ok = access(chars, W_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, dir, chars);
    return ok;
}

/* Settings that only the real decoder, network and DRM layers use: accepted and ignored. */
JNIEXPORT void JNICALL PLAYER(_1setVideoSurface)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL PLAYER(forceMultithreadDecoding)(JNIEnv *env, jobject thiz, jboolean on) {}
JNIEXPORT void JNICALL PLAYER(setAudioStreamType)(JNIEnv *env, jobject thiz, jint type) {}
JNIEXPORT void JNICALL PLAYER(setHttpStreamingEventPlaylistEnabled)(JNIEnv *env, jobject thiz, jboolean on) {}
JNIEXPORT void JNICALL PLAYER(setHttpStreamingMetadataId3Enabled)(JNIEnv *env, jobject thiz, jboolean on) {}
JNIEXPORT void JNICALL PLAYER(_1setApplicationPath)(JNIEnv *env, jobject thiz, jstring path) {}
JNIEXPORT void JNICALL PLAYER(_1setHwCodecsLibraryName)(JNIEnv *env, jobject thiz, jstring name) {}
JNIEXPORT void JNICALL PLAYER(_1setDeviceAdaptationSwAndHWMaxBitrates)(JNIEnv *env, jobject thiz, jint sw, jint hw) {}
JNIEXPORT void JNICALL PLAYER(_1setVerimatrixUniqueIdentifier)(JNIEnv *env, jobject thiz, jstring id) {}
JNIEXPORT void JNICALL PLAYER(_1setVerimatrixBootAddress)(JNIEnv *env, jobject thiz, jstring address) {}
JNIEXPORT void JNICALL PLAYER(_1setVerimatrixCompanyName)(JNIEnv *env, jobject thiz, jstring name) {}
JNIEXPORT void JNICALL PLAYER(_1setUserAgent)(JNIEnv *env, jobject thiz, jstring agent) {}
JNIEXPORT void JNICALL PLAYER(_1setSubtitleVisibility)(JNIEnv *env, jobject thiz, jboolean show) {}
JNIEXPORT void JNICALL PLAYER(_1setSSLCACert)(JNIEnv *env, jobject thiz, jstring data, jint format) {}
JNIEXPORT void JNICALL PLAYER(_1setSSLClientCert)(JNIEnv *env, jobject thiz, jstring cert, jint cf, jstring key, jint kf) {}
JNIEXPORT void JNICALL PLAYER(_1setProxyUrl)(JNIEnv *env, jobject thiz, jstring url) {}
JNIEXPORT void JNICALL PLAYER(_1setProxyType)(JNIEnv *env, jobject thiz, jint type) {}
JNIEXPORT void JNICALL PLAYER(_1setProxyPort)(JNIEnv *env, jobject thiz, jint port) {}
JNIEXPORT void JNICALL PLAYER(_1setHttpAuthentication)(JNIEnv *env, jobject thiz, jstring user, jstring password) {}
JNIEXPORT void JNICALL PLAYER(_1setHttpCustomHeader)(JNIEnv *env, jobject thiz, jstring header) {}
JNIEXPORT void JNICALL PLAYER(_1setCookie)(JNIEnv *env, jobject thiz, jstring cookie) {}
JNIEXPORT void JNICALL PLAYER(_1getHttpStreamingMetadataId3)(JNIEnv *env, jobject thiz, jobject buffer, jint size) {}
JNIEXPORT void JNICALL PLAYER(_1setHttpStreamingMinimumBitrate)(JNIEnv *env, jobject thiz, jint rate) {}
JNIEXPORT void JNICALL PLAYER(_1setHttpStreamingTypicalBitrate)(JNIEnv *env, jobject thiz, jint rate) {}
JNIEXPORT void JNICALL PLAYER(_1setHttpStreamingMaximumBitrate)(JNIEnv *env, jobject thiz, jint rate) {}
JNIEXPORT void JNICALL PLAYER(_1setDRMLicenseAcquisitionURL)(JNIEnv *env, jobject thiz, jstring url) {}
JNIEXPORT void JNICALL PLAYER(_1triggerDRMLicense)(JNIEnv *env, jobject thiz, jobject buffer) {}
JNIEXPORT void JNICALL PLAYER(_1setDRMCustomData)(JNIEnv *env, jobject thiz, jstring data) {}
JNIEXPORT void JNICALL PLAYER(_1closeSubtitleFile)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL PLAYER(_1setNetworkEmulator)(JNIEnv *env, jobject thiz, jint number) {}
JNIEXPORT void JNICALL PLAYER(native_1setPlaybackSpeed)(JNIEnv *env, jobject thiz, jstring speed) {}

/* ---------------------------------------------------------------- LVMediaMetadataRetriever */

#define RETRIEVER(name) Java_com_drataza_lvmediaplayer_LVMediaMetadataRetriever_##name

JNIEXPORT void JNICALL RETRIEVER(close)(JNIEnv *env, jobject thiz)
{
    jfieldID field = context_field(env, thiz);
    jint id = (*env)->GetIntField(env, thiz, field);
    pthread_mutex_lock(&g_handles_lock);
    if (id > 0 && id <= MAX_HANDLES) {
        counted_free(g_handles[id]);
        g_handles[id] = NULL;
    }
    pthread_mutex_unlock(&g_handles_lock);
    (*env)->SetIntField(env, thiz, field, 0);
}

JNIEXPORT void JNICALL RETRIEVER(open)(JNIEnv *env, jobject thiz, jstring path)
{
    RETRIEVER(close)(env, thiz);
    if (path == NULL) {
        throw_new(env, "java/lang/IllegalArgumentException", "null path");
        return;
    }
    Handle *h = counted_calloc(sizeof(Handle));
    if (h == NULL) {
        throw_new(env, "java/lang/IllegalStateException", "out of memory");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    int err = probe_path(chars, &h->media);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    jint id = err == 0 ? handle_new(h) : 0;
    if (id == 0) {
        counted_free(h);
        throw_new(env, "java/io/IOException", err != 0 ? strerror(err) : "too many open files");
        return;
    }
    (*env)->SetIntField(env, thiz, context_field(env, thiz), id);
}

JNIEXPORT jint JNICALL RETRIEVER(getDuration)(JNIEnv *env, jobject thiz)
{
    Handle *h = get_handle(env, thiz);
    return h != NULL ? h->media.duration_ms : 0;
}

JNIEXPORT jint JNICALL RETRIEVER(_1getVideoWidth)(JNIEnv *env, jobject thiz)
{
    Handle *h = get_handle(env, thiz);
    return h != NULL ? h->media.width : 0;
}

JNIEXPORT jint JNICALL RETRIEVER(_1getVideoHeight)(JNIEnv *env, jobject thiz)
{
    Handle *h = get_handle(env, thiz);
    return h != NULL ? h->media.height : 0;
}

JNIEXPORT jstring JNICALL RETRIEVER(_1getAudioCodec)(JNIEnv *env, jobject thiz)
{
    Handle *h = get_handle(env, thiz);
    return h != NULL && h->media.audio_codec[0] ? (*env)->NewStringUTF(env, h->media.audio_codec) : NULL;
}

JNIEXPORT void JNICALL RETRIEVER(_1getFrame)(JNIEnv *env, jobject thiz, jobject frame, jint width, jint height)
{
    fill_grey(env, frame, width, height, 4);
}

JNIEXPORT jboolean JNICALL RETRIEVER(_1getDRMInfos)(JNIEnv *env, jobject thiz, jobject infos)
{
    return get_handle(env, thiz) != NULL;
}

/* ---------------------------------------------------------------- LVMemoryManager */

#define MEMORY(name) Java_com_drataza_lvmediaplayer_LVMemoryManager_##name

static char g_module[64];

JNIEXPORT void JNICALL MEMORY(native_1start)(JNIEnv *env, jclass clazz, jstring module)
{
    const char *chars = (*env)->GetStringUTFChars(env, module, NULL);
    snprintf(g_module, sizeof g_module, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, module, chars);
}

JNIEXPORT void JNICALL MEMORY(native_1dump)(JNIEnv *env, jclass clazz)
{
    pthread_mutex_lock(&g_alloc_lock);
    fprintf(stderr, "LVMemoryManager %s: %ld bytes allocated\n", g_module, g_alloc);
    pthread_mutex_unlock(&g_alloc_lock);
}

JNIEXPORT void JNICALL MEMORY(native_1cleanup)(JNIEnv *env, jclass clazz) { g_module[0] = 0; }

JNIEXPORT jint JNICALL MEMORY(native_1getCurrentAlloc)(JNIEnv *env, jclass clazz)
{
    pthread_mutex_lock(&g_alloc_lock);
    jint alloc = (jint) g_alloc;
    pthread_mutex_unlock(&g_alloc_lock);
    return alloc;
}
