/*
 * Package-private holder with no behavior; the uploader's getResult fills both fields.
 */
package com.baidu.voicerecognition.android;

import java.util.List;

/**
 * What a recognition session returned: the result strings and the server's corpus number.
 */
final class RecognitionResult {
    List<String> items;
    String corpusNo;
}
