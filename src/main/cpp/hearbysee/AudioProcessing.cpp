/* libHearBySee: com.melsalio.hearbysee.AudioProcessing, 16-bit PCM in 10 ms frames through
 * webrtc-audio-processing: gain control, noise suppression, voice detection and the level estimator.
 * Options with no counterpart there (compatible mode, AEC without a far-end signal, JSP, NNS, minSNR,
 * eogThreshold, the VAD's intermediate frames) are accepted and unused. */
#include <jni.h>
#include <string.h>
#include <webrtc/modules/audio_processing/include/audio_processing.h>
#include <webrtc/modules/interface/module_common_types.h>

// The rate and channels reach webrtc with each frame: ProcessStream sets itself up for them.
struct Processing {
    webrtc::AudioProcessing *apm;
    int sampleRate, channels;
    int rms;                // level of the last nativeProcess: 0 (full scale) .. 127 (silence)
};

extern "C" {

JNIEXPORT jlong JNICALL Java_com_melsalio_hearbysee_AudioProcessing_nativeInit(JNIEnv *env, jobject thiz,
        jint sampleRate, jint channelCount, jint frameDuration, jboolean enableCompatibleWebRTC, jboolean enableAEC,
        jboolean enableAGC, jboolean enableNS, jint nsLevel, jboolean enableVAD, jint vadMode,
        jint vadIntermediateFrame, jboolean enableJSP, jboolean enableNNS, jfloat minSNR, jfloat eogThreshold) {
    webrtc::AudioProcessing *apm = webrtc::AudioProcessing::Create();
    if (apm == nullptr) {
        return 0;
    }
    apm->gain_control()->set_mode(webrtc::GainControl::kAdaptiveDigital);
    apm->gain_control()->Enable(enableAGC);
    apm->noise_suppression()->set_level(
        (webrtc::NoiseSuppression::Level) (nsLevel < 0 ? 0 : nsLevel > 3 ? 3 : nsLevel));
    apm->noise_suppression()->Enable(enableNS);
    // vadMode is the WebRTC VAD's aggressiveness (3 the most), the reverse of the likelihood of voice.
    apm->voice_detection()->set_likelihood(
        (webrtc::VoiceDetection::Likelihood) (3 - (vadMode < 0 ? 0 : vadMode > 3 ? 3 : vadMode)));
    apm->voice_detection()->Enable(enableVAD);
    apm->level_estimator()->Enable(true);
    return (jlong) new Processing{apm, sampleRate, channelCount, 127};
}

JNIEXPORT jint JNICALL Java_com_melsalio_hearbysee_AudioProcessing_nativeProcess(JNIEnv *env, jobject thiz,
        jlong handle, jbyteArray data, jint offset, jint length, jobject output, jintArray stateInfo) {
    Processing *p = (Processing *) handle;
    int samplesPerChannel = p->sampleRate / 100, frameBytes = samplesPerChannel * p->channels * 2;
    if (offset < 0 || length < 0 || offset + length > env->GetArrayLength(data)) {
        return 0;
    }
    int frames = length / frameBytes;
    unsigned char *out = (unsigned char *) env->GetDirectBufferAddress(output);
    if (out == nullptr) {
        return 0;
    }
    if ((jlong) frames * frameBytes > env->GetDirectBufferCapacity(output)) {
        frames = (int) (env->GetDirectBufferCapacity(output) / frameBytes);
    }
    webrtc::AudioFrame frame;
    int voiced = 0;
    for (int i = 0; i < frames; i++) {
        frame.UpdateFrame(0, 0, nullptr, samplesPerChannel, p->sampleRate, webrtc::AudioFrame::kNormalSpeech,
                          webrtc::AudioFrame::kVadUnknown, p->channels);
        env->GetByteArrayRegion(data, offset + i * frameBytes, frameBytes, (jbyte *) frame.data_);
        if (p->apm->ProcessStream(&frame) != webrtc::AudioProcessing::kNoError) {
            frames = i;
            break;
        }
        if (p->apm->voice_detection()->is_enabled() && p->apm->voice_detection()->stream_has_voice()) {
            voiced++;
        }
        memcpy(out + i * frameBytes, frame.data_, frameBytes);
    }
    if (frames > 0) {
        p->rms = p->apm->level_estimator()->RMS();
    }
    jint state[2] = {p->rms, voiced};
    env->SetIntArrayRegion(stateInfo, 0, 2, state);
    return frames;
}

JNIEXPORT void JNICALL Java_com_melsalio_hearbysee_AudioProcessing_nativeRelease(JNIEnv *env, jobject thiz,
                                                                                 jlong handle) {
    Processing *p = (Processing *) handle;
    delete p->apm;
    delete p;
}

JNIEXPORT jint JNICALL Java_com_melsalio_hearbysee_AudioProcessing_nativeGetRMS(JNIEnv *env, jobject thiz,
                                                                                jlong handle) {
    return ((Processing *) handle)->rms;
}

}
