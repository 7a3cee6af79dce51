/*
 * Declares the native front-end calls as instance methods, so callers need a JNI object; until the
 * native library is loaded, any call throws UnsatisfiedLinkError.
 */
package com.baidu.voicerecognition.android;

/**
 * The native front end (libBDVoiceRecognitionClient_V1.so): endpoint detection over the recorded
 * PCM. Each call returns 0 on success unless it says otherwise.
 */
final class JNI {
    native int mfeSetParam(int param, int value);

    native int mfeInit(int sampleRate, int compress);

    /**
     * Java's byte is signed, so a value above 127 arrives negative: 200 cast to byte is -56.
     */
    native int mfePutCvn(byte cvn);

    native int mfeOpen();

    native int mfeStart();

    /** Takes length samples; null and 0 mark the end of the audio. */
    native int mfeSendData(short[] data, int length);

    /** 0 silence, 1 speech, 2 end of speech, 3 no speech in time, 5 end after the final send. */
    native int mfeDetect();

    /** Copies the audio taken since the last call into buffer; returns its length in bytes. */
    native int mfeGetCallbackData(byte[] buffer, int length);

    native int mfeStop();

    native int mfeClose();

    native int mfeExit();
}
