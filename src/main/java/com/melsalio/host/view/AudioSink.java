/*
 * Declares what a receiver of audio chunks, display text, error states, traffic rates and pause
 * state must provide, including a way to stop it.
 */
package com.melsalio.host.view;

public interface AudioSink {
    void finish();
    void writeAudio(byte[] buffer, int offset, int size, int config);
    public void onErrorCode(String pendingText, int stateRes);
    public void onText(String text, boolean replace, boolean subText);
    public void setTrafficRates(int txRate, int rxRate);
    public void setPaused(boolean paused);
    public boolean isReady();
    public void stop();
}
