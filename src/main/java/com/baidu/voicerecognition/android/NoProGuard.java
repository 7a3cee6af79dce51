package com.baidu.voicerecognition.android;

/**
 * Marker for the public classes whose names must survive obfuscation.
 */
public interface NoProGuard {
}
