/*
 * Compresses a byte array with gzip in memory and returns the compressed bytes in one call,
 * keeping no state.
 */
package com.baidu.voicerecognition.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Gzips the request parameters before they are posted.
 */
final class PayloadEncoder {
    private PayloadEncoder() {
    }

    static byte[] encode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data);
            // close writes the gzip trailer; calling toByteArray before it would give an
            // incomplete stream.
            gzip.close();
        } catch (IOException e) {
            // Writing to memory does not fail.
        }
        return out.toByteArray();
    }
}
