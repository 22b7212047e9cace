/* JNI half of com.velraria.jni.Vorbis: Ogg Vorbis encoding of 16-bit little-endian PCM into a
 * file, and decoding to 16-bit PCM. One encoder and one decoder at a time: their state lives here. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <time.h>
#include <vorbis/vorbisenc.h>
#include <vorbis/vorbisfile.h>

#define VORBIS(ret, name) JNIEXPORT ret JNICALL Java_com_velraria_jni_Vorbis_##name

static ogg_stream_state os;
static vorbis_info vi;
static vorbis_comment vc;
static vorbis_dsp_state vd;
static vorbis_block vb;
static FILE *encoderFile = NULL;
static int encoding = 0;

static OggVorbis_File vf;

static void writePages(int flush) {
    ogg_page og;
    while (flush ? ogg_stream_flush(&os, &og) : ogg_stream_pageout(&os, &og)) {
        fwrite(og.header, 1, og.header_len, encoderFile);
        fwrite(og.body, 1, og.body_len, encoderFile);
    }
}

/* Encodes what the analysis has buffered and writes the full pages. */
static void drain(void) {
    ogg_packet op;
    while (vorbis_analysis_blockout(&vd, &vb) == 1) {
        vorbis_analysis(&vb, NULL);
        vorbis_bitrate_addblock(&vb);
        while (vorbis_bitrate_flushpacket(&vd, &op)) {
            ogg_stream_packetin(&os, &op);
            writePages(0);
        }
    }
}

VORBIS(jlong, openOggFile)(JNIEnv *env, jclass c, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "wb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    return (jlong) (intptr_t) file;
}

VORBIS(void, closeFile)(JNIEnv *env, jclass c, jlong file) {
    if (file != 0) fclose((FILE *) (intptr_t) file);
}

/* Called as initEncoding(sampleRate, channels, quality, file, configBuffer): writes the headers. */
VORBIS(jlong, initEncoding)(JNIEnv *env, jclass c, jlong sampleRate, jlong channels, jfloat quality,
                            jlong file, jobject config) {
    ogg_packet header, comments, codebooks;
    encoderFile = (FILE *) (intptr_t) file;
    vorbis_info_init(&vi);
    if (vorbis_encode_init_vbr(&vi, (long) channels, (long) sampleRate, quality) != 0) return -1;
    vorbis_comment_init(&vc);
    vorbis_analysis_init(&vd, &vi);
    vorbis_block_init(&vd, &vb);
    ogg_stream_init(&os, (int) time(NULL));
    vorbis_analysis_headerout(&vd, &vc, &header, &comments, &codebooks);
    ogg_stream_packetin(&os, &header);
    ogg_stream_packetin(&os, &comments);
    ogg_stream_packetin(&os, &codebooks);
    writePages(1);
    encoding = 1;
    return 0;
}

/* Called as vorbisEncodeBufferInterleaved(pcm, bytes, outbuf, outsize, file, channels). */
VORBIS(void, vorbisEncodeBufferInterleaved)(JNIEnv *env, jclass c, jbyteArray pcm, jint bytes,
                                            jbyteArray outbuf, jint outsize, jlong file, jint channels) {
    if (!encoding || bytes <= 0) return;
    encoderFile = (FILE *) (intptr_t) file;
    int frames = bytes / (2 * channels);
    jbyte *in = (*env)->GetByteArrayElements(env, pcm, NULL);
    float **buffer = vorbis_analysis_buffer(&vd, frames);
    for (int i = 0; i < frames; i++) {
        for (int ch = 0; ch < channels; ch++) {
            int k = 2 * (i * channels + ch);
            int16_t s = (int16_t) ((uint8_t) in[k] | ((uint8_t) in[k + 1] << 8));
            buffer[ch][i] = s / 32768.f;
        }
    }
    (*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
    vorbis_analysis_wrote(&vd, frames);
    drain();
}

/* Ends the stream: the last packets and pages go to the file, and the encoder is freed. */
VORBIS(void, cleanupVorbis)(JNIEnv *env, jclass c) {
    if (!encoding) return;
    vorbis_analysis_wrote(&vd, 0);
    drain();
    writePages(1);
    fflush(encoderFile);
    ogg_stream_clear(&os);
    vorbis_block_clear(&vb);
    vorbis_dsp_clear(&vd);
    vorbis_comment_clear(&vc);
    vorbis_info_clear(&vi);
    encoding = 0;
}

VORBIS(jint, openOggFileForReading)(JNIEnv *env, jclass c, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int result = ov_fopen(name, &vf);
    (*env)->ReleaseStringUTFChars(env, path, name);
    return result;
}

VORBIS(void, getformat)(JNIEnv *env, jclass c, jobject format) {
    vorbis_info *info = ov_info(&vf, -1);
    char *out = (*env)->GetDirectBufferAddress(env, format);
    jint channels = info->channels, bits = 16;
    jlong rate = info->rate;
    memcpy(out, &channels, 4);
    memcpy(out + 4, &bits, 4);
    memcpy(out + 8, &rate, 8);
}

VORBIS(jint, getVorbisLength)(JNIEnv *env, jclass c) { return (jint) ov_pcm_total(&vf, -1); }

/* Called as readPcm(maxBytes, buffer): 16-bit little-endian PCM, the bytes read, 0 at the end. */
VORBIS(jint, readPcm)(JNIEnv *env, jclass c, jlong maxBytes, jobject buffer) {
    char *out = (*env)->GetDirectBufferAddress(env, buffer);
    int bitstream, n;
    do {
        n = ov_read(&vf, out, (int) maxBytes, 0, 2, 1, &bitstream);
    } while (n == OV_HOLE);
    return n < 0 ? 0 : n;
}

VORBIS(void, vorbisfree)(JNIEnv *env, jclass c) { ov_clear(&vf); }
