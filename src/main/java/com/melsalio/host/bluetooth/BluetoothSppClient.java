/*
 * Bridges a Bluetooth RFCOMM connection on the Serial Port Profile to the audio source interface.
 * Incoming bytes are fed to a BadgeDataThread, which also takes queued TTS audio, and reads go
 * through a BadgeRemoteRecorder stream wrapping that thread. Connection changes are mapped to an
 * integer state and pushed to the recorder stream. They are also posted to the main looper, where
 * the callback hears of status and of the connected device. setDevice starts the RFCOMM client
 * once, until stopSpp clears the started flag.
 */
package com.melsalio.host.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.melsalio.host.SettingsStore;
import com.melsalio.host.bluetooth.BluetoothRfcommClient.ConnectionState;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BluetoothSppClient extends AudioSource implements BluetoothRfcommClient.StateListener {

    private final Logger logger = LoggerFactory.getLogger("BadgeBluetoothSPPClientImpl");

    private final Context context;
    /**
     * Connection state code: 0 idle, 2 any other RFCOMM state, 3 connected, 4 disconnecting; only
     * 3 lets data be sent.
     */
    private final AtomicInteger state = new AtomicInteger(0);

    /**
     * The standard Serial Port Profile service UUID.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothRfcommClient sppClient;
    private final AtomicBoolean started = new AtomicBoolean(false);

    private BadgeDataThread sppThread;

    private final Handler handler;
    private final ClientCallback listener;

    private BadgeRemoteRecorder sppStream;

    private class StatusHandler extends Handler {

        StatusHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message m) {
            // Message codes: 1 carries the state in arg1, 2 carries the device name in its bundle,
            // 3 carries a toast text.
            switch (m.what) {
                case 1:
                    if (listener != null) {
                        listener.onStatus(m.arg1);
                    }
                    break;

                case 2:
                    if (listener != null) {
                        listener.onDeviceConnected(m.getData().getString("device_name"));
                    }
                    break;

                case 3:
                    Toast.makeText(context, m.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;

                default:
                    super.handleMessage(m);
            }
        }
    }

    public BluetoothSppClient(Context context, ClientCallback listener) {
        this.context = context;
        this.handler = new StatusHandler(context.getMainLooper());
        this.listener = listener;

        sppClient = new BluetoothRfcommClient(sppUuid, "DataState", true);
        sppClient.setDataListener((data, offset, count) ->
                processReceivedData(data, offset, count)
        );
        sppClient.setStateListener(this);
    }

    private void processReceivedData(byte[] data, int offset, int count) {
        // Read into a local once, so a concurrent release that nulls the field cannot leave a null
        // between the check and the feed.
        BadgeDataThread sppThread = this.sppThread;
        if (sppThread == null) {
            return;
        }
        long start = System.currentTimeMillis();
        sppThread.feed(data, offset, count);
        long duration = System.currentTimeMillis() - start;
        // Feeding that takes longer than 20 ms is logged, since it runs inside the RFCOMM data
        // callback.
        if (duration > 20) {
            logger.info("Process Data Duration: " + duration);
        }
    }

    private synchronized void notifyDeviceConnected(BluetoothDevice device) {
        logger.info("DeviceConnected: " + device.getName() + " " + device.getAddress());
        Message m = handler.obtainMessage(2);
        Bundle b = new Bundle();
        b.putString("device_name", device.getName());
        b.putString("device_address", device.getAddress());
        m.setData(b);
        m.sendToTarget();
    }

    private synchronized void notifyStateChanged() {
        logger.info("State: " + state.get());
        handler.obtainMessage(1, state.get(), 0).sendToTarget();
    }

    @Override
    public void onStateChanged(ConnectionState state, BluetoothDevice device) {
        // The passed state is not used; the client's current state is read instead and mapped to a
        // code, and the recorder stream, if any, is told whether the link is up.
        ConnectionState rfcommState = sppClient.getState();
        if (rfcommState == ConnectionState.IDLE) {
            this.state.set(0);
            if (sppStream != null) {
                sppStream.setConnected(false);
            }
        } else if (rfcommState == ConnectionState.CONNECTED) {
            this.state.set(3);
            if (device != null) {
                notifyDeviceConnected(device);
            }
            if (sppStream != null) {
                sppStream.setConnected(true);
            }
        } else if (rfcommState == ConnectionState.DISCONNECTING) {
            this.state.set(4);
            if (sppStream != null) {
                sppStream.setConnected(false);
            }
        } else {
            this.state.set(2);
            if (sppStream != null) {
                sppStream.setConnected(false);
            }
        }
        // Every transition posts the new code, even when it is unchanged.
        notifyStateChanged();
    }


    @Override
    public synchronized void sendCommand(String command) {
    }

    @Override
    public InputStream getInputStream() {
        // The data thread is created once and reused, and is reset on later calls. Each call
        // replaces the stream, which starts as connected only if the state is already 3.
        if (sppThread == null) {
            sppThread = new BadgeDataThread(this);
            sppThread.start();
        } else {
            sppThread.reset();
        }
        sppStream = new BadgeRemoteRecorder(sppThread, 3 == state.get(), SettingsStore.isPhoneMicMonitorEnabled(context));
        return sppStream;
    }

    @Override
    public synchronized boolean isConnected() {
        return 3 == state.get();
    }

    @Override
    public boolean hasSpeaker() {
        return true;
    }

    @Override
    public void queueTtsAudio(byte[] data, boolean begin, boolean end) {
        // TTS audio is dropped while no data thread exists.
        if (sppThread != null) {
            sppThread.offerTts(data, begin, end);
        }
    }

    @Override
    public void release() {
        // The link is stopped first, then the data thread is quit and forgotten, so the next
        // getInputStream builds a new one.
        stopSpp();
        if (sppThread != null) {
            sppThread.quit();
            sppThread = null;
        }
        // The stream leaves the phone mic too, which its disconnect had handed it.
        if (sppStream != null) {
            sppStream.setUsePhoneMic(false);
        }
    }

    @Override
    public void setLineListener(LineListener listener) {

    }

    @Override
    public synchronized void setDevice(BluetoothDevice device) {
        // Only the first call after construction or stopSpp starts the client; later devices are
        // ignored until then.
        if (started.compareAndSet(false, true)) {
            logger.info("SPP Start");
            sppClient.start(device);
        }
    }

    @Override
    public void applyPhoneMicSetting() {
        if (sppStream != null) {
            sppStream.setUsePhoneMic(SettingsStore.isPhoneMicMonitorEnabled(context));
        }
    }

    synchronized void sendData(byte[] data) {
        // Empty data, or any data while not connected, is dropped without error.
        if (data == null || data.length == 0) {
            return;
        }
        if (3 != state.get()) {
            return;
        }
        if (sppClient != null) {
            sppClient.write(data, 0, data.length);
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Forwards the low-rate flag, with this client's context, to the inherited sendLowRateStatus.
     */
    protected void setLowRate(boolean enable) {
        sendLowRateStatus(context, enable);
    }

    public synchronized void stopSpp() {
        // Stops the client only if it was started, so repeated calls do nothing.
        if (started.compareAndSet(true, false)) {
            logger.info("SPP Stop");
            sppClient.stop();
        }
    }
}
