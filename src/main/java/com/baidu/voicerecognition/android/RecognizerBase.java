/*
 * Base for recognizers that report to a Handler. Every status or message is sent with the
 * recognizer itself as the payload, so setHandler must be called before any status is sent.
 */
package com.baidu.voicerecognition.android;

import android.os.Handler;

import java.util.List;

public abstract class RecognizerBase {

  protected Handler handler;

  void setHandler(Handler handler) {
    this.handler = handler;
  }

  protected void sendStatus(int status) {
    this.handler.obtainMessage(status, this).sendToTarget();
  }

  abstract public void feedAudio(byte[] data, boolean starting,
      boolean endOfSpeech, boolean endOfSession);

  abstract public void finish();

  abstract public boolean isLocal();

  abstract public List<List<Candidate>> getCandidates();

  abstract public RecognitionResult getResult();
  
  /**
   * These defaults return -1, null and 0 for subclasses that do not override them.
   */
  int getVtln() {
    return -1;
  }

  public void onFinished() {
  }

  protected final void sendMessage(int message) {
    handler.obtainMessage(message, this).sendToTarget();
  }

  int getStatus() {
    return 0;
  }

  List getPendingResults() {
    return null;
  }
  
  // 重传
  abstract public void retry();
}
