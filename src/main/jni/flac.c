/* JNI half of com.velraria.jni.Flac: libFLAC encoding of 16-bit PCM into a file, and decoding
 * that hands each sample of the first channel to the client's flacWriterCallback. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <FLAC/stream_decoder.h>
#include <FLAC/stream_encoder.h>
#include <FLAC/metadata.h>

#define FLAC(ret, name) JNIEXPORT ret JNICALL Java_com_velraria_jni_Flac_##name

typedef struct {
    FLAC__StreamDecoder *decoder;
    JNIEnv *env;
    jobject client;
    jlong position;
    unsigned channels, bitsPerSample, sampleRate, maxBlockSize;
    FLAC__uint64 totalSamples;
} Decoding;

/* Block sizes of the decoder used last: getMaxBlockSize and getCurrentBlockSize take no handle. */
static unsigned maxBlockSize = 0;
static unsigned currentBlockSize = 0;

static FLAC__StreamDecoderWriteStatus onFrame(const FLAC__StreamDecoder *d, const FLAC__Frame *frame,
                                              const FLAC__int32 *const buffer[], void *data) {
    Decoding *dec = data;
    JNIEnv *env = dec->env;
    currentBlockSize = frame->header.blocksize;
    jclass cls = (*env)->GetObjectClass(env, dec->client);
    jmethodID callback = (*env)->GetMethodID(env, cls, "flacWriterCallback", "(IJ)V");
    for (unsigned i = 0; i < frame->header.blocksize; i++) {
        (*env)->CallVoidMethod(env, dec->client, callback, (jint) buffer[0][i], dec->position++);
        if ((*env)->ExceptionCheck(env)) return FLAC__STREAM_DECODER_WRITE_STATUS_ABORT;
    }
    (*env)->DeleteLocalRef(env, cls);
    return FLAC__STREAM_DECODER_WRITE_STATUS_CONTINUE;
}

static void onMetadata(const FLAC__StreamDecoder *d, const FLAC__StreamMetadata *m, void *data) {
    Decoding *dec = data;
    if (m->type == FLAC__METADATA_TYPE_STREAMINFO) {
        dec->channels = m->data.stream_info.channels;
        dec->bitsPerSample = m->data.stream_info.bits_per_sample;
        dec->sampleRate = m->data.stream_info.sample_rate;
        dec->totalSamples = m->data.stream_info.total_samples;
        dec->maxBlockSize = maxBlockSize = m->data.stream_info.max_blocksize;
    }
}

static void onError(const FLAC__StreamDecoder *d, FLAC__StreamDecoderErrorStatus status, void *data) {
}

FLAC(jlong, streamDecoderNew)(JNIEnv *env, jclass c) {
    Decoding *dec = calloc(1, sizeof(Decoding));
    dec->decoder = FLAC__stream_decoder_new();
    return (jlong) (intptr_t) dec;
}

FLAC(void, streamDecoderInitFile)(JNIEnv *env, jclass c, jobject client, jlong handle, jstring path) {
    Decoding *dec = (Decoding *) (intptr_t) handle;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    dec->env = env;
    dec->client = client;
    FLAC__stream_decoder_init_file(dec->decoder, name, onFrame, onMetadata, onError, dec);
    (*env)->ReleaseStringUTFChars(env, path, name);
}

/* Reads the metadata and fills format as the callers read it: channels, encoding, sample rate. */
FLAC(void, getMetaDecoderProcessFile)(JNIEnv *env, jclass c, jlong handle, jobject format) {
    Decoding *dec = (Decoding *) (intptr_t) handle;
    dec->env = env;
    FLAC__stream_decoder_process_until_end_of_metadata(dec->decoder);
    maxBlockSize = dec->maxBlockSize;
    char *out = (*env)->GetDirectBufferAddress(env, format);
    jint channels = dec->channels, encoding = dec->bitsPerSample;
    jlong rate = dec->sampleRate;
    memcpy(out, &channels, 4);
    memcpy(out + 4, &encoding, 4);
    memcpy(out + 8, &rate, 8);
}

FLAC(jlong, getTotalSamples)(JNIEnv *env, jclass c, jlong handle) {
    return (jlong) ((Decoding *) (intptr_t) handle)->totalSamples;
}

FLAC(void, streamDecoderProcessFile)(JNIEnv *env, jclass c, jobject client, jlong handle) {
    Decoding *dec = (Decoding *) (intptr_t) handle;
    dec->env = env;
    dec->client = client;
    FLAC__stream_decoder_process_until_end_of_stream(dec->decoder);
}

FLAC(jint, streamDecoderProcessSingle)(JNIEnv *env, jclass c, jobject client, jlong handle) {
    Decoding *dec = (Decoding *) (intptr_t) handle;
    dec->env = env;
    dec->client = client;
    currentBlockSize = 0;
    return FLAC__stream_decoder_process_single(dec->decoder);
}

FLAC(jint, getMaxBlockSize)(JNIEnv *env, jclass c) { return maxBlockSize; }
FLAC(jint, getCurrentBlockSize)(JNIEnv *env, jclass c) { return currentBlockSize; }

FLAC(void, streamDecoderDelete)(JNIEnv *env, jclass c, jlong handle) {
    Decoding *dec = (Decoding *) (intptr_t) handle;
    FLAC__stream_decoder_finish(dec->decoder);
    FLAC__stream_decoder_delete(dec->decoder);
    free(dec);
}

FLAC(jlong, streamEncoderNew)(JNIEnv *env, jclass c) { return (jlong) (intptr_t) FLAC__stream_encoder_new(); }

FLAC(void, setEncoderOptions)(JNIEnv *env, jclass c, jlong enc, jint sampleRate, jint channels, jint bitsPerSample) {
    FLAC__StreamEncoder *e = (FLAC__StreamEncoder *) (intptr_t) enc;
    FLAC__stream_encoder_set_sample_rate(e, sampleRate);
    FLAC__stream_encoder_set_channels(e, channels);
    FLAC__stream_encoder_set_bits_per_sample(e, bitsPerSample);
    FLAC__stream_encoder_set_compression_level(e, 5);
}

/* Leaves room after STREAMINFO for tags added later. */
FLAC(void, encoderSetMetadata)(JNIEnv *env, jclass c, jlong enc) {
    static FLAC__StreamMetadata *metadata[1];
    metadata[0] = FLAC__metadata_object_new(FLAC__METADATA_TYPE_PADDING);
    metadata[0]->length = 1024;
    FLAC__stream_encoder_set_metadata((FLAC__StreamEncoder *) (intptr_t) enc, metadata, 1);
}

FLAC(void, encoderInitFile)(JNIEnv *env, jclass c, jlong enc, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FLAC__stream_encoder_init_file((FLAC__StreamEncoder *) (intptr_t) enc, name, NULL, NULL);
    (*env)->ReleaseStringUTFChars(env, path, name);
}

FLAC(jint, encoderProcessInterleaved)(JNIEnv *env, jclass c, jlong enc, jshortArray data, jint frames, jint channels) {
    FLAC__StreamEncoder *e = (FLAC__StreamEncoder *) (intptr_t) enc;
    jshort *in = (*env)->GetShortArrayElements(env, data, NULL);
    FLAC__int32 *samples = malloc(sizeof(FLAC__int32) * (frames * channels + 1));
    for (int i = 0; i < frames * channels; i++) samples[i] = in[i];
    (*env)->ReleaseShortArrayElements(env, data, in, JNI_ABORT);
    FLAC__bool ok = FLAC__stream_encoder_process_interleaved(e, samples, frames);
    free(samples);
    return ok ? 0 : FLAC__stream_encoder_get_state(e);
}

FLAC(void, encoderFinish)(JNIEnv *env, jclass c, jlong enc) {
    FLAC__StreamEncoder *e = (FLAC__StreamEncoder *) (intptr_t) enc;
    FLAC__stream_encoder_finish(e);
    FLAC__stream_encoder_delete(e);
}
