/*
 * Replaces the device recorder with reads from the shared AudioPipe. Start and stop do nothing,
 * and each read pulls bytes from the pipe and converts them to shorts in the caller's array.
 */
package com.baidu.voicerecognition.android;

/**
 * A BufferedAudioRecord whose audio comes from the app through AudioPipe
 * (VoiceRecognitionClient.feedAudioBuffer) instead of the microphone.
 */
class VoiceAudioRecord extends BufferedAudioRecord {
    /**
     * Reused across reads and enlarged only when a larger read is requested, so reads of a steady
     * size allocate nothing.
     */
    private byte[] bytes = new byte[0];

    public VoiceAudioRecord(VoiceRecorder.VoiceRecorderListener listener, int audioSource,
            int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes,
            int bufferByteWidth, VoiceRecorder recorder) throws IllegalArgumentException {
        super(listener, audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes,
                bufferByteWidth, recorder);
    }

    @Override
    protected void startRecordingInternal() {
    }

    @Override
    protected void stopInternal() {
    }

    /** Little-endian 16-bit PCM from the pipe; 0 or less once the pipe is finished. */
    @Override
    protected int readInternal(short[] audioData, int offsetInShorts, int sizeInShorts) {
        if (bytes.length < sizeInShorts * 2) {
            bytes = new byte[sizeInShorts * 2];
        }
        // Asks for two bytes per requested sample.
        int read = AudioPipe.getInstance().read(bytes, 0, sizeInShorts * 2);
        for (int i = 0; i < read / 2; i++) {
            // The low byte is masked to 0..255 and the high byte keeps its sign, so bytes 0x34,
            // 0x12 give 0x1234, and 0x00, 0xFF give -256.
            audioData[offsetInShorts + i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
        }
        return read / 2;
    }
}
