package com.melsalio.host.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import java.io.InputStream;

/**
 * Audio Source
 */
public abstract class AudioSource {

    /**
     * Send a command line to the device.
     * @param command command line
     */
    public void sendCommand(String command) {
    }

    /**
     * Clear the device's screen.
     */
    public void clearScreen() {
    }

    /**
     * Set Line Listener
     * @param listener Line Listener
     */
    public abstract void setLineListener(LineListener listener);

    /**
     * Set device info.
     * @param device bluetooth device
     */
    public abstract void setDevice(BluetoothDevice device);

    /**
     * Shut the source down.
     */
    public abstract void release();

    /**
     * Get audio source
     * @return input stream
     */
    public abstract InputStream getInputStream();

    /**
     * Apply the current phone-mic setting.
     */
    public abstract void applyPhoneMicSetting();

    /**
     * Is connected.
     * @return true is connected, or false
     */
    public abstract boolean isConnected();

    /**
     * Has a speaker.
     * @return true if the device has a speaker
     */
    public boolean hasSpeaker() {
        // Defaults to no speaker; subclasses override.
        return false;
    }

    /**
     * Broadcast low rate status.
     * @param context Context
     * @param lowRate low rate
     */
    protected void sendLowRateStatus(Context context, boolean lowRate) {
        // Broadcast with status 1 for low rate and 0 otherwise. NEW_TASK is added to the intent
        // flags as well.
        Intent intent = new Intent("com.melsalio.host.RecognitionService.ACTION_LOW_RATE_BLUETOOTH");
        intent.putExtra("status", lowRate? 1 : 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    /**
     * Send final text to the device.
     * @param text final text
     * @param subText sub text
     */
    public void sendFinalText(String text, String subText) {
    }

    /**
     * Send partial or final text to the device.
     */
    public void sendText(String text, boolean sub, boolean incoming, boolean partial, boolean end) {
    }

    /**
     * Queue TTS audio for the device.
     * @param data audio data
     */
    public void queueTtsAudio(byte[] data, boolean begin, boolean end) {
    }
}
