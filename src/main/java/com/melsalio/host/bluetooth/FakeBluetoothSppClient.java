/*
 * Provides an AudioSource whose audio comes from BuiltinAudioRecorder rather than a Bluetooth
 * device. An AudioBufferInputStream built with 16000 and 1 is registered as a recorder consumer
 * when setDevice is called and removed on release. It always reports itself connected, and its
 * listener and mic-setting calls do nothing.
 */
package com.melsalio.host.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.melsalio.host.audio.AudioBufferInputStream;
import com.melsalio.host.audio.BatchInputStream;
import com.melsalio.host.audio.BuiltinAudioRecorder;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.io.InputStream;

public class FakeBluetoothSppClient extends AudioSource {

    private final Logger log = LoggerFactory.getLogger("FakeBluetoothSPPClientImpl");
    private BatchInputStream fakeStream;

    public FakeBluetoothSppClient() {
        this.log.info("Create");
        this.fakeStream = new AudioBufferInputStream(16000, 1);
    }

    @Override
    public void setLineListener(LineListener listener) {
    }

    @Override
    public synchronized void setDevice(BluetoothDevice device) {
        // The device argument is ignored; each call registers the same stream.
        BuiltinAudioRecorder.getInstance().addConsumer(this.fakeStream);
    }

    @Override
    public void release() {
        this.log.info("Release");
        if (fakeStream != null) {
            BuiltinAudioRecorder.getInstance().removeConsumer(this.fakeStream);
            fakeStream = null;
        }
    }

    @Override
    public void applyPhoneMicSetting() {
    }

    @Override
    public InputStream getInputStream() {
        // Returns null after release().
        return this.fakeStream;
    }

    @Override
    public synchronized boolean isConnected() {
        return true;
    }
}
