package com.baidu.voicerecognition.android;

/**
 * Receives the result of a {@link DataUploader} upload.
 */
public interface DataUploaderListener extends NoProGuard {
    /**
     * @param uploader the uploader that ran the upload
     * @param code the server's err_no, or ERROR_NETWORK_CONNECT_ERROR / ERROR_RESPONSE_PARSE_ERROR
     */
    void onCompleted(DataUploader uploader, int code);
}
