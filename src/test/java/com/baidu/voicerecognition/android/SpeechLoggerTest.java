/*
 * Checks that SpeechLogger drops messages below the level set with setLogLevel. At WARN, only the
 * warn and error lines reach Robolectric's ShadowLog.
 */
package com.baidu.voicerecognition.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SpeechLoggerTest {

    @Test
    public void passesOnlyAtOrAboveTheSetLevel() {
        ShadowLog.clear();
        SpeechLogger.setLogLevel(SpeechLogger.SPEECH_LOG_LEVEL_WARN);
        try {
            SpeechLogger.logD("debug");
            SpeechLogger.logI("info");
            SpeechLogger.logW("warn");
            SpeechLogger.logE("error");
        } finally {
            // The level is static, so it is reset to OFF in finally to keep it from reaching other
            // tests.
            SpeechLogger.setLogLevel(SpeechLogger.SPEECH_LOG_LEVEL_OFF);
        }
        StringBuilder seen = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only tags that start with LOG_TAG followed by a bar are counted, so other log output
            // is ignored.
            if (item.tag.startsWith(SpeechLogger.LOG_TAG + "|")) {
                seen.append(item.msg).append(' ');
            }
        }
        assertEquals("warn error ", seen.toString());
    }
}
