/*
 * Stand-in for the native front end libBDVoiceRecognitionClient_V1.so: the natives of
 * com.baidu.voicerecognition.android.JNI. It detects speech by the energy of each 10 ms frame of
 * 16-bit PCM and hands out, as callback data, the PCM it took from the first speech on.
 * mfeDetect: 0 silence, 1 speech, 2 end of speech (single-sentence mode), back to 0 at each pause
 * (multi-sentence mode), 3 no speech in time, 5 end after the final empty send.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define SPEECH_RMS 1000   /* a frame this loud is speech */
#define PAUSE_MS 600      /* silence that ends an utterance */
#define NO_SPEECH_MS 3000 /* silence after which nobody is speaking */

static int mode;          /* parameter 10: 0 single sentence, 1 multiple sentences */
static int rate = 16000;
static int state;
static int heard;         /* speech seen since init */
static int ended;         /* the final empty send came */
static long silence;      /* samples of silence since the last speech frame */
static unsigned char *pending;
static int pending_len, pending_cap;

static void reset(void) {
    state = heard = ended = 0;
    silence = 0;
    pending_len = 0;
}

static void keep(const jshort *pcm, int count) {
    if (pending_len + count * 2 > pending_cap) {
        pending_cap = (pending_len + count * 2) * 2;
        pending = realloc(pending, pending_cap);
    }
    for (int i = 0; i < count; i++) {
        pending[pending_len++] = (unsigned char) (pcm[i] & 0xff);
        pending[pending_len++] = (unsigned char) ((pcm[i] >> 8) & 0xff);
    }
}

static void listen_frame(const jshort *pcm, int count) {
    long long sum = 0;
    for (int i = 0; i < count; i++) {
        sum += (long long) pcm[i] * pcm[i];
    }
    if (sum >= (long long) SPEECH_RMS * SPEECH_RMS * count) {
        heard = 1;
        silence = 0;
        state = 1;
        return;
    }
    silence += count;
    if (state == 1 && silence >= (long) rate * PAUSE_MS / 1000) {
        state = mode == 0 ? 2 : 0;
    } else if (state == 0 && silence >= (long) rate * NO_SPEECH_MS / 1000) {
        state = 3;
    }
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfeSetParam(
        JNIEnv *env, jobject self, jint param, jint value) {
    if (param == 10) {
        mode = value;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfeInit(
        JNIEnv *env, jobject self, jint sample_rate, jint compress) {
    if (sample_rate != 8000 && sample_rate != 16000) {
        return -1;
    }
    rate = sample_rate;
    reset();
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfePutCvn(
        JNIEnv *env, jobject self, jbyte cvn) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfeOpen(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfeStart(JNIEnv *env, jobject self) {
    reset();
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfeSendData(
        JNIEnv *env, jobject self, jshortArray data, jint length) {
    if (data == NULL || length <= 0) {
        ended = 1;
        return 0;
    }
    if (length > (*env)->GetArrayLength(env, data)) {
        return -1;
    }
    jshort *pcm = (*env)->GetShortArrayElements(env, data, NULL);
    int frame = rate / 100;
    for (int at = 0; at < length && state != 2 && state != 3; at += frame) {
        int count = length - at < frame ? length - at : frame;
        int before = heard;
        listen_frame(pcm + at, count);
        if (before || heard) {
            keep(pcm + at, count);
        }
    }
    (*env)->ReleaseShortArrayElements(env, data, pcm, JNI_ABORT);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfeDetect(JNIEnv *env, jobject self) {
    return ended ? 5 : state;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfeGetCallbackData(
        JNIEnv *env, jobject self, jbyteArray buffer, jint length) {
    int n = pending_len < length ? pending_len : length;
    if (n > 0) {
        (*env)->SetByteArrayRegion(env, buffer, 0, n, (const jbyte *) pending);
        memmove(pending, pending + n, pending_len - n);
        pending_len -= n;
    }
    return n;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfeStop(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfeClose(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfeExit(JNIEnv *env, jobject self) {
    reset();
    return 0;
}
