/* JNI half of com.velraria.jni.Lame: LAME MP3 encoding of 16-bit little-endian PCM into a file. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <lame/lame.h>

#define LAME(ret, name) JNIEXPORT ret JNICALL Java_com_velraria_jni_Lame_##name

/* The file the encoder last wrote to: lameEncodeFlush is given none, yet its frames belong there. */
static FILE *encoderFile = NULL;

static short *toShorts(JNIEnv *env, jbyteArray bytes, int count) {
    short *out = malloc(sizeof(short) * (count > 0 ? count : 1));
    jbyte *in = (*env)->GetByteArrayElements(env, bytes, NULL);
    for (int i = 0; i < count; i++) {
        out[i] = (short) ((uint8_t) in[2 * i] | ((uint8_t) in[2 * i + 1] << 8));
    }
    (*env)->ReleaseByteArrayElements(env, bytes, in, JNI_ABORT);
    return out;
}

/* Hands the encoded bytes back in mp3buf and appends them to the file. */
static void writeOut(JNIEnv *env, jbyteArray mp3buf, unsigned char *out, int n, jlong file) {
    encoderFile = (FILE *) (intptr_t) file;
    if (n > 0) {
        (*env)->SetByteArrayRegion(env, mp3buf, 0, n, (jbyte *) out);
        fwrite(out, 1, n, encoderFile);
    }
}

LAME(jlong, lameInit)(JNIEnv *env, jclass c) { return (jlong) (intptr_t) lame_init(); }
LAME(void, setMode)(JNIEnv *env, jclass c, jlong gfp, jint mode) { lame_set_mode((lame_t) (intptr_t) gfp, (MPEG_mode) mode); }
LAME(void, setQuality)(JNIEnv *env, jclass c, jlong gfp, jint q) { lame_set_quality((lame_t) (intptr_t) gfp, q); }
LAME(void, setNumChannels)(JNIEnv *env, jclass c, jlong gfp, jint n) { lame_set_num_channels((lame_t) (intptr_t) gfp, n); }
LAME(void, setSampleRate)(JNIEnv *env, jclass c, jlong gfp, jint rate) { lame_set_in_samplerate((lame_t) (intptr_t) gfp, rate); }
LAME(jint, lameInitParams)(JNIEnv *env, jclass c, jlong gfp) { return lame_init_params((lame_t) (intptr_t) gfp); }

LAME(jlong, openMp3File)(JNIEnv *env, jclass c, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "w+b");
    (*env)->ReleaseStringUTFChars(env, path, name);
    return (jlong) (intptr_t) file;
}

LAME(jint, lameEncodeBuffer)(JNIEnv *env, jclass c, jlong gfp, jbyteArray left, jbyteArray right,
                             jint frames, jbyteArray mp3buf, jint size, jlong file) {
    short *l = toShorts(env, left, frames), *r = toShorts(env, right, frames);
    unsigned char *out = malloc(size);
    int n = lame_encode_buffer((lame_t) (intptr_t) gfp, l, r, frames, out, size);
    writeOut(env, mp3buf, out, n, file);
    free(l); free(r); free(out);
    return n;
}

LAME(jint, lameEncodeBufferInterleaved)(JNIEnv *env, jclass c, jlong gfp, jbyteArray pcm, jint frames,
                                        jbyteArray mp3buf, jint size, jlong file) {
    short *s = toShorts(env, pcm, frames * 2);
    unsigned char *out = malloc(size);
    int n = lame_encode_buffer_interleaved((lame_t) (intptr_t) gfp, s, frames, out, size);
    writeOut(env, mp3buf, out, n, file);
    free(s); free(out);
    return n;
}

LAME(jint, lameEncodeFlush)(JNIEnv *env, jclass c, jlong gfp, jbyteArray mp3buf, jint size) {
    unsigned char *out = malloc(size > 7200 ? size : 7200);
    int n = lame_encode_flush((lame_t) (intptr_t) gfp, out, size > 7200 ? size : 7200);
    if (n > 0 && encoderFile != NULL) fwrite(out, 1, n, encoderFile);
    free(out);
    return n;
}

LAME(void, lameMp3TagsFid)(JNIEnv *env, jclass c, jlong gfp, jlong file) {
    fflush((FILE *) (intptr_t) file);
    lame_mp3_tags_fid((lame_t) (intptr_t) gfp, (FILE *) (intptr_t) file);
}

LAME(void, lameClose)(JNIEnv *env, jclass c, jlong gfp) { lame_close((lame_t) (intptr_t) gfp); }

LAME(void, closeFile)(JNIEnv *env, jclass c, jlong file) {
    if (file != 0) fclose((FILE *) (intptr_t) file);
    if ((FILE *) (intptr_t) file == encoderFile) encoderFile = NULL;
}
