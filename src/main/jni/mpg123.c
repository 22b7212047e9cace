/* JNI half of com.velraria.jni.Mpg123: decoding MP3 files to 16-bit signed PCM with libmpg123. */
#include <jni.h>
#include <string.h>
#include <stdint.h>
#include <mpg123.h>

#define MPG(ret, name) JNIEXPORT ret JNICALL Java_com_velraria_jni_Mpg123_##name

MPG(jlong, mpg123Init)(JNIEnv *env, jclass c) {
    int err;
    mpg123_init();
    return (jlong) (intptr_t) mpg123_new(NULL, &err);
}

MPG(jlong, mpg123Outblock)(JNIEnv *env, jclass c, jlong mh) {
    return (jlong) mpg123_outblock((mpg123_handle *) (intptr_t) mh);
}

/* Opens the file and fixes the output to 16-bit signed samples at the stream's rate and channels. */
MPG(jlong, mpg123Open)(JNIEnv *env, jclass c, jstring path, jlong handle) {
    mpg123_handle *mh = (mpg123_handle *) (intptr_t) handle;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int result = mpg123_open(mh, name);
    (*env)->ReleaseStringUTFChars(env, path, name);
    long rate;
    int channels, enc;
    if (result == MPG123_OK && mpg123_getformat(mh, &rate, &channels, &enc) == MPG123_OK) {
        mpg123_format_none(mh);
        mpg123_format(mh, rate, channels, MPG123_ENC_SIGNED_16);
    }
    return result;
}

MPG(void, getformat)(JNIEnv *env, jclass c, jlong handle, jobject format) {
    long rate = 0;
    int channels = 0, enc = 0;
    mpg123_getformat((mpg123_handle *) (intptr_t) handle, &rate, &channels, &enc);
    char *out = (*env)->GetDirectBufferAddress(env, format);
    jint ch = channels, en = enc;
    jlong r = rate;
    memcpy(out, &ch, 4);
    memcpy(out + 4, &en, 4);
    memcpy(out + 8, &r, 8);
}

MPG(jlong, mpg123Length)(JNIEnv *env, jclass c, jlong handle) {
    return (jlong) mpg123_length((mpg123_handle *) (intptr_t) handle);
}

/* Called as mpg123Read(size, buffer, handle): fills the buffer (the last block padded with
 * silence) and gives 0, or non-zero once the stream has ended. */
MPG(jint, mpg123Read)(JNIEnv *env, jclass c, jlong size, jobject buffer, jlong handle) {
    mpg123_handle *mh = (mpg123_handle *) (intptr_t) handle;
    unsigned char *out = (*env)->GetDirectBufferAddress(env, buffer);
    size_t filled = 0;
    while (filled < (size_t) size) {
        size_t done = 0;
        int result = mpg123_read(mh, out + filled, size - filled, &done);
        filled += done;
        if (result != MPG123_OK && result != MPG123_NEW_FORMAT) break;
    }
    if (filled == 0) return 1;
    memset(out + filled, 0, size - filled);
    return 0;
}

MPG(void, mpg123free)(JNIEnv *env, jclass c, jlong handle) {
    mpg123_handle *mh = (mpg123_handle *) (intptr_t) handle;
    mpg123_close(mh);
    mpg123_delete(mh);
}
