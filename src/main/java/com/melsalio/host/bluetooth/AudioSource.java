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
     * Handle remote device name.
     * @param name remote device name
     */
    public void onRemoteName(String name) {
    }

    /**
     * On start.
     */
    public void onStart() {
    }

    /**
     * Set Line Listener
     * @param listener Line Listener
     */
    public abstract void setOptions(LineListener listener);

    /**
     * Set device info.
     * @param device bluetooth device
     */
    public abstract void setDevice(BluetoothDevice device);

    /**
     * Start Capture.
     */
    public abstract void startCapture();

    /**
     * Get audio source
     * @return input stream
     */
    public abstract InputStream getInputStream();

    /**
     * Stop Capture.
     */
    public abstract void stopCapture();

    /**
     * Is connected.
     * @return true is connected, or false
     */
    public abstract boolean isConnected();

    /**
     * Is low rate.
     * @return Is low rate
     */
    public boolean isLowRate() {
        // Defaults to not low rate; subclasses override.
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
     * On info changed.
     * @param key info key
     * @param value info value
     */
    public void onInfo(String key, String value) {
    }

    /**
     * On config changed.
     */
    public void onConfig(String uuid, boolean vad, boolean llm, boolean standby, boolean debug) {
    }

    /**
     * On audio data.
     * @param data audio data
     */
    public void onAudioData(byte[] data, boolean voice, boolean full) {
    }
}
