/* libHearBySee: com.melsalio.hearbysee.FlacEncoder, interleaved 32-bit samples encoded by libFLAC's stream
 * encoder. Every piece of the stream (header at init, frames, the last frame at release) goes to the static
 * onEncodeData(ref, buffer). */
#include <jni.h>
#include <FLAC/stream_encoder.h>

struct Encoder {
    FLAC__StreamEncoder *encoder;
    jobject ref;            // global ref to the WeakReference<FlacEncoder>
    jclass clazz;           // global ref to FlacEncoder
    jmethodID onEncodeData;
    JNIEnv *env;            // valid during the native call that makes libFLAC write
};

static FLAC__StreamEncoderWriteStatus writeOutput(const FLAC__StreamEncoder *, const FLAC__byte buffer[],
                                                  size_t bytes, uint32_t, uint32_t, void *client) {
    Encoder *e = (Encoder *) client;
    JNIEnv *env = e->env;
    jobject data = env->NewDirectByteBuffer((void *) buffer, (jlong) bytes);
    env->CallStaticVoidMethod(e->clazz, e->onEncodeData, e->ref, data);
    env->DeleteLocalRef(data);
    return env->ExceptionCheck() ? FLAC__STREAM_ENCODER_WRITE_STATUS_FATAL_ERROR : FLAC__STREAM_ENCODER_WRITE_STATUS_OK;
}

extern "C" {

JNIEXPORT jlong JNICALL Java_com_melsalio_hearbysee_FlacEncoder_nativeInit(JNIEnv *env, jobject thiz, jint channels,
        jint bitsPerSample, jint sampleRate, jint compressionLevel, jobject ref) {
    FLAC__StreamEncoder *encoder = FLAC__stream_encoder_new();
    if (encoder == nullptr) {
        return 0;
    }
    Encoder *e = new Encoder();
    e->encoder = encoder;
    e->env = env;
    jclass clazz = env->GetObjectClass(thiz);
    e->clazz = (jclass) env->NewGlobalRef(clazz);
    e->onEncodeData = env->GetStaticMethodID(clazz, "onEncodeData", "(Ljava/lang/Object;Ljava/nio/ByteBuffer;)V");
    e->ref = env->NewGlobalRef(ref);
    FLAC__stream_encoder_set_channels(encoder, channels);
    FLAC__stream_encoder_set_bits_per_sample(encoder, bitsPerSample);
    FLAC__stream_encoder_set_sample_rate(encoder, sampleRate);
    FLAC__stream_encoder_set_compression_level(encoder, compressionLevel);
    if (FLAC__stream_encoder_init_stream(encoder, writeOutput, nullptr, nullptr, nullptr, e)
        != FLAC__STREAM_ENCODER_INIT_STATUS_OK) {
        FLAC__stream_encoder_delete(encoder);
        env->DeleteGlobalRef(e->ref);
        env->DeleteGlobalRef(e->clazz);
        delete e;
        return 0;
    }
    return (jlong) e;
}

JNIEXPORT jboolean JNICALL Java_com_melsalio_hearbysee_FlacEncoder_nativeProcess(JNIEnv *env, jobject thiz,
        jlong handle, jobject buffer, jint nsamples) {
    Encoder *e = (Encoder *) handle;
    FLAC__int32 *samples = (FLAC__int32 *) env->GetDirectBufferAddress(buffer);
    jlong count = (jlong) nsamples * FLAC__stream_encoder_get_channels(e->encoder);
    if (samples == nullptr || nsamples < 0 || count * 4 > env->GetDirectBufferCapacity(buffer)) {
        return JNI_FALSE;
    }
    e->env = env;
    return FLAC__stream_encoder_process_interleaved(e->encoder, samples, nsamples) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_melsalio_hearbysee_FlacEncoder_nativeRelease(JNIEnv *env, jobject thiz, jlong handle) {
    Encoder *e = (Encoder *) handle;
    e->env = env;
    // Encodes the samples still held and hands on the last frame.
    FLAC__stream_encoder_finish(e->encoder);
    FLAC__stream_encoder_delete(e->encoder);
    env->DeleteGlobalRef(e->ref);
    env->DeleteGlobalRef(e->clazz);
    delete e;
}

JNIEXPORT jint JNICALL Java_com_melsalio_hearbysee_FlacEncoder_nativeGetState(JNIEnv *env, jobject thiz, jlong handle) {
    return FLAC__stream_encoder_get_state(((Encoder *) handle)->encoder);
}

}
