package com.baidu.voicerecognition.android;

import android.os.Handler;

import java.util.List;

/**
 * Engines report state changes through the handler, with the engine itself as the message object.
 */
public abstract class RecognitionEngine
{

    final void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    public abstract RecognitionResult getResult();

    public abstract void finish();

    public void onFinished()
    {
    }

    public abstract void feedAudio(byte buffer[], boolean hasFlag, boolean endFlag);

    /**
     * Requires setHandler to have been called first; until then handler is null.
     */
    protected final void sendMessage(int message)
    {
        handler.obtainMessage(message, this).sendToTarget();
    }

    int getStatus()
    {
        return 0;
    }

    List getPendingResults()
    {
        return null;
    }

    private Handler handler;
}
