/* libHearBySee: com.melsalio.hearbysee.AudioResample, 16-bit PCM through speexdsp's resampler.
 * Lengths and results count samples per channel. */
#include <jni.h>
#include <speex/speex_resampler.h>

/* Resamples fromLength samples (from == null: flushes) into to, from sample toOffset on; returns the samples
 * written. */
static jint resample(SpeexResamplerState *st, JNIEnv *env, jint channels, jbyteArray from, jint fromLength,
                     jbyteArray to, jint toOffset, jint toCapacity) {
    if (toCapacity > env->GetArrayLength(to) / 2 / channels - toOffset) {
        toCapacity = env->GetArrayLength(to) / 2 / channels - toOffset;
    }
    spx_uint32_t inLen, outLen = toCapacity > 0 ? toCapacity : 0;
    jbyte *in = nullptr;
    if (from != nullptr) {
        if (fromLength > env->GetArrayLength(from) / 2 / channels) {
            fromLength = env->GetArrayLength(from) / 2 / channels;
        }
        inLen = fromLength > 0 ? fromLength : 0;
        in = (jbyte *) env->GetPrimitiveArrayCritical(from, nullptr);
    } else {
        // Flush: zeros as long as the filter's delay push out the samples still held.
        inLen = speex_resampler_get_input_latency(st);
    }
    jbyte *out = (jbyte *) env->GetPrimitiveArrayCritical(to, nullptr);
    speex_resampler_process_interleaved_int(st, (const spx_int16_t *) in, &inLen,
                                            (spx_int16_t *) out + toOffset * channels, &outLen);
    env->ReleasePrimitiveArrayCritical(to, out, 0);
    if (in != nullptr) {
        env->ReleasePrimitiveArrayCritical(from, in, JNI_ABORT);
    }
    return (jint) outLen;
}

struct Resampler {
    SpeexResamplerState *st;
    jint channels;
};

extern "C" {

JNIEXPORT jlong JNICALL Java_com_melsalio_hearbysee_AudioResample_nativeInit(JNIEnv *env, jobject thiz, jint fromRate,
                                                                              jint toRate, jint channels) {
    int err = 0;
    SpeexResamplerState *st = speex_resampler_init(channels, fromRate, toRate, SPEEX_RESAMPLER_QUALITY_DEFAULT, &err);
    if (st == nullptr) {
        return 0;
    }
    speex_resampler_skip_zeros(st);
    return (jlong) new Resampler{st, channels};
}

JNIEXPORT jint JNICALL Java_com_melsalio_hearbysee_AudioResample_nativeProcess(JNIEnv *env, jobject thiz, jlong handle,
        jbyteArray from, jint fromLength, jbyteArray to, jint toCapacity) {
    Resampler *r = (Resampler *) handle;
    return resample(r->st, env, r->channels, from, fromLength, to, 0, toCapacity);
}

JNIEXPORT void JNICALL Java_com_melsalio_hearbysee_AudioResample_nativeRelease(JNIEnv *env, jobject thiz, jlong handle) {
    Resampler *r = (Resampler *) handle;
    speex_resampler_destroy(r->st);
    delete r;
}

JNIEXPORT jint JNICALL Java_com_melsalio_hearbysee_AudioResample_nativeOneshot(JNIEnv *env, jclass clazz, jint fromRate,
        jint toRate, jint channels, jbyteArray from, jint fromLength, jbyteArray to, jint toCapacity) {
    int err = 0;
    SpeexResamplerState *st = speex_resampler_init(channels, fromRate, toRate, SPEEX_RESAMPLER_QUALITY_DEFAULT, &err);
    if (st == nullptr) {
        return 0;
    }
    speex_resampler_skip_zeros(st);
    jint n = resample(st, env, channels, from, fromLength, to, 0, toCapacity);
    // The tail still in the filter goes after the samples written.
    n += resample(st, env, channels, nullptr, 0, to, n, toCapacity - n);
    speex_resampler_destroy(st);
    return n;
}

}
