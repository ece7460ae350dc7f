/* libHearBySee: com.melsalio.hearbysee.FlacDecoder, a FLAC stream written in pieces, decoded by libFLAC's
 * stream decoder. Bytes of a frame not yet whole wait in the Java inBuffer for the next write; each decoded
 * block goes to the static onDecodeData(ref, buffer) as 16-bit little-endian PCM (position 0, limit = bytes),
 * held in the Java outBuffer. */
#include <jni.h>
#include <string.h>
#include <FLAC/stream_decoder.h>

struct Decoder {
    FLAC__StreamDecoder *decoder;
    jobject ref;            // global ref to the WeakReference<FlacDecoder>
    jclass clazz;           // global ref to FlacDecoder
    jmethodID onDecodeData;
    JNIEnv *env;            // valid during nativeProcess
    unsigned char *in, *out;
    jlong inCapacity, outCapacity;
    size_t inLength;        // bytes waiting in in, from the end of the last decoded frame on
    size_t readPosition;    // bytes of in already handed to libFLAC
    bool decodedFrame;      // a frame was decoded since init: the stream header lies behind
    bool wroteFrame;        // the last process_single decoded a frame
    bool starved;           // libFLAC asked for bytes that have not arrived yet
};

static FLAC__StreamDecoderReadStatus readInput(const FLAC__StreamDecoder *, FLAC__byte buffer[], size_t *bytes,
                                               void *client) {
    Decoder *d = (Decoder *) client;
    size_t n = d->inLength - d->readPosition;
    if (n == 0) {
        // Aborts the frame in progress; nativeProcess rewinds to its start and waits for more bytes.
        d->starved = true;
        *bytes = 0;
        return FLAC__STREAM_DECODER_READ_STATUS_ABORT;
    }
    if (n > *bytes) {
        n = *bytes;
    }
    memcpy(buffer, d->in + d->readPosition, n);
    d->readPosition += n;
    *bytes = n;
    return FLAC__STREAM_DECODER_READ_STATUS_CONTINUE;
}

static FLAC__StreamDecoderTellStatus tellInput(const FLAC__StreamDecoder *, FLAC__uint64 *offset, void *client) {
    *offset = ((Decoder *) client)->readPosition;
    return FLAC__STREAM_DECODER_TELL_STATUS_OK;
}

static FLAC__StreamDecoderWriteStatus writeOutput(const FLAC__StreamDecoder *, const FLAC__Frame *frame,
                                                  const FLAC__int32 *const buffer[], void *client) {
    Decoder *d = (Decoder *) client;
    unsigned channels = frame->header.channels, samples = frame->header.blocksize;
    int shift = (int) frame->header.bits_per_sample - 16;
    size_t bytes = (size_t) samples * channels * 2;
    if ((jlong) bytes > d->outCapacity) {
        return FLAC__STREAM_DECODER_WRITE_STATUS_ABORT;
    }
    unsigned char *p = d->out;
    for (unsigned i = 0; i < samples; i++) {
        for (unsigned c = 0; c < channels; c++) {
            FLAC__int32 v = shift >= 0 ? buffer[c][i] >> shift : buffer[c][i] << -shift;
            *p++ = (unsigned char) (v & 0xff);
            *p++ = (unsigned char) ((v >> 8) & 0xff);
        }
    }
    d->wroteFrame = true;
    JNIEnv *env = d->env;
    jobject pcm = env->NewDirectByteBuffer(d->out, (jlong) bytes);
    env->CallStaticVoidMethod(d->clazz, d->onDecodeData, d->ref, pcm);
    env->DeleteLocalRef(pcm);
    return env->ExceptionCheck() ? FLAC__STREAM_DECODER_WRITE_STATUS_ABORT : FLAC__STREAM_DECODER_WRITE_STATUS_CONTINUE;
}

static void onError(const FLAC__StreamDecoder *, FLAC__StreamDecoderErrorStatus, void *) {
    // Lost sync and bad frames are skipped by libFLAC itself.
}

extern "C" {

JNIEXPORT jlong JNICALL Java_com_melsalio_hearbysee_FlacDecoder_nativeInit(JNIEnv *env, jobject thiz, jobject inBuffer,
                                                                            jobject outBuffer, jobject ref) {
    Decoder *d = new Decoder();
    d->in = (unsigned char *) env->GetDirectBufferAddress(inBuffer);
    d->out = (unsigned char *) env->GetDirectBufferAddress(outBuffer);
    d->inCapacity = env->GetDirectBufferCapacity(inBuffer);
    d->outCapacity = env->GetDirectBufferCapacity(outBuffer);
    d->decoder = FLAC__stream_decoder_new();
    if (d->in == nullptr || d->out == nullptr || d->decoder == nullptr
        || FLAC__stream_decoder_init_stream(d->decoder, readInput, nullptr, tellInput, nullptr, nullptr, writeOutput,
                                            nullptr, onError, d) != FLAC__STREAM_DECODER_INIT_STATUS_OK) {
        if (d->decoder != nullptr) {
            FLAC__stream_decoder_delete(d->decoder);
        }
        delete d;
        return 0;
    }
    jclass clazz = env->GetObjectClass(thiz);
    d->clazz = (jclass) env->NewGlobalRef(clazz);
    d->onDecodeData = env->GetStaticMethodID(clazz, "onDecodeData", "(Ljava/lang/Object;Ljava/nio/ByteBuffer;)V");
    d->ref = env->NewGlobalRef(ref);
    return (jlong) d;
}

JNIEXPORT jboolean JNICALL Java_com_melsalio_hearbysee_FlacDecoder_nativeProcess(JNIEnv *env, jobject thiz,
        jlong handle, jbyteArray buffer, jint offset, jint length) {
    Decoder *d = (Decoder *) handle;
    if (length < 0 || offset < 0 || offset + length > env->GetArrayLength(buffer)
        || (jlong) (d->inLength + length) > d->inCapacity) {
        return JNI_FALSE;
    }
    env->GetByteArrayRegion(buffer, offset, length, (jbyte *) d->in + d->inLength);
    d->inLength += length;
    d->env = env;
    d->starved = false;
    // Out of bytes, process_single fails in a frame but succeeds in the search for one: the flag tells both.
    for (d->wroteFrame = false; FLAC__stream_decoder_process_single(d->decoder) && !d->starved;
         d->wroteFrame = false) {
        FLAC__uint64 end;
        if (d->wroteFrame && FLAC__stream_decoder_get_decode_position(d->decoder, &end)) {
            // A frame is whole: drop its bytes, keep those after it (some may sit in libFLAC's reader).
            d->decodedFrame = true;
            memmove(d->in, d->in + end, d->inLength - end);
            d->inLength -= end;
            d->readPosition -= end;
        }
    }
    if (!d->starved) {
        return JNI_FALSE;
    }
    // Out of bytes in the middle of a frame (or of the stream header): start it again on the next write.
    d->readPosition = 0;
    if (d->decodedFrame) {
        FLAC__stream_decoder_flush(d->decoder);
    } else {
        FLAC__stream_decoder_reset(d->decoder);
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_melsalio_hearbysee_FlacDecoder_nativeRelease(JNIEnv *env, jobject thiz, jlong handle) {
    Decoder *d = (Decoder *) handle;
    FLAC__stream_decoder_delete(d->decoder);
    env->DeleteGlobalRef(d->ref);
    env->DeleteGlobalRef(d->clazz);
    delete d;
}

JNIEXPORT jint JNICALL Java_com_melsalio_hearbysee_FlacDecoder_nativeGetState(JNIEnv *env, jobject thiz, jlong handle) {
    return FLAC__stream_decoder_get_state(((Decoder *) handle)->decoder);
}

}
