package com.melsalio.host.view;

/**
 * Receives audio and recognition output; writeAudio takes a slice of the buffer given by offset
 * and size.
 */
public interface AudioSink {
    void finish();
    void writeAudio(byte[] buffer, int offset, int size, int flags);
    public void onErrorCode(String error,int type);
    public void onText(String text,boolean skipCpu,boolean format);
    public void setSize(int channel, int width);
    public void setPaused(boolean paused);
    public boolean isReady();
    public void stop();
}
