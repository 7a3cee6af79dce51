/*
 * Wraps Context file calls for the statistics files, all named relative to the app's private files
 * directory; the methods keep no state and can be called in any order.
 */
package com.baidu.android.speech;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The statistics files, kept in the app's private files directory.
 */
public final class StatisticFiles {
    private StatisticFiles() {
    }

    public static long getFileSize(Context context, String name) {
        // File.length() gives 0 for a file that does not exist.
        return context.getFileStreamPath(name).length();
    }

    public static boolean fileExists(Context context, String name) {
        return context.getFileStreamPath(name).exists();
    }

    public static void deleteFile(Context context, String name) {
        context.deleteFile(name);
    }

    public static void moveFile(Context context, String from, String to) {
        // renameTo's boolean result is discarded, so the caller cannot tell whether the move
        // happened.
        context.getFileStreamPath(from).renameTo(context.getFileStreamPath(to));
    }

    /** The file's text as UTF-8, or null when it cannot be read. */
    public static String readFile(Context context, String name) {
        try (FileInputStream in = context.openFileInput(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A missing file (FileNotFoundException) and an unsupported charset
            // (UnsupportedEncodingException) are both IOExceptions and end up here.
            return null;
        }
    }
}
