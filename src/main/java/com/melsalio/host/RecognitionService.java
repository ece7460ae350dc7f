package com.melsalio.host;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.melsalio.host.bluetooth.AudioSource;
import com.melsalio.host.bluetooth.BluetoothSppClient;
import com.melsalio.host.bluetooth.BluetoothSppClient2;
import com.melsalio.host.bluetooth.ClientCallback;
import com.melsalio.host.bluetooth.FakeBluetoothSppClient;
import com.melsalio.host.model.Bounds;
import com.melsalio.host.model.SpeechCallback;
import com.melsalio.host.model.SpeechService;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Live captions in the background: reads the audio source chosen by the accessory type, feeds it
 * to the speech engine and the display, and hands results to UiManager and the accessory.
 * UiManager keeps the foreground notification and the wake lock.
 */
public class RecognitionService extends Service implements ClientCallback, UiManager.InputListener, SpeechCallback {
    private final Logger logger = LoggerFactory.getLogger("RecognitionService");
    /**
     * Callbacks are posted through this main-looper handler so UiManager and the source are
     * touched only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private UiManager uiManager;
    private AudioSource source;
    /**
     * The reader thread stops once this field no longer points at it. It is volatile so the reader
     * sees the change made by the service's lifecycle calls.
     */
    private volatile Thread reader;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        uiManager = UiManager.getOrCreate(this);
        uiManager.start(this);
        uiManager.setInputListener(this);
    }

    /**
     * The first start, and every ACTION_CONNECTED_DEVICE_CHANGED, opens the source for the stored
     * accessory type and starts recognition; the repeated starts from the main screen do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // && binds tighter than ||. A source is opened when none exists yet, or on the
        // device-changed action. A null intent opens one only when no source exists.
        if (source == null || intent != null && "com.melsalio.host.RecognitionService.ACTION_CONNECTED_DEVICE_CHANGED".equals(intent.getAction())) {
            openSource();
            onInputChanged(UiManager.createBounds(this));
        }
        // START_STICKY lets the system recreate the service with a null intent. The new instance
        // has no source and so opens one.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The listener is cleared first so no input change starts recognition during teardown.
        uiManager.setInputListener(null);
        closeSource();
        SpeechService.getInstance().stopRecognition();
        uiManager.stop(this);
        super.onDestroy();
    }

    private void openSource() {
        // Closing first retires the old reader and releases the old source before a new one takes
        // its place.
        closeSource();
        int type = SettingsStore.getAccessoryType(this);
        logger.info("Open source for accessory type " + type);
        if (type == 4) {
            source = new BluetoothSppClient(this, this);
        } else if (type == 1 || type == 2) {
            source = new BluetoothSppClient2(this, this);
        } else {
            source = new FakeBluetoothSppClient();
        }
        source.setLineListener(uiManager);
        String address = SettingsStore.getLastDevice(this);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A missing or malformed stored address, or no adapter, leaves the device null instead of
        // making getRemoteDevice throw.
        BluetoothDevice device = adapter != null && BluetoothAdapter.checkBluetoothAddress(address)
                ? adapter.getRemoteDevice(address) : null;
        source.setDevice(device);
        uiManager.setTransport(source);
        UsageReporter.init(this, source);
        InputStream in = source.getInputStream();
        // The lambda captures this source's stream, so a later openSource cannot switch the old
        // thread to a new stream.
        reader = new Thread(() -> readAudio(in), "RecognitionReader");
        reader.start();
    }

    /**
     * AudioSource.release shuts the source down (see the subclasses).
     */
    private void closeSource() {
        // The old reader is not joined. It leaves its loop at its next check.
        reader = null;
        if (source != null) {
            source.release();
            source = null;
        }
    }

    /**
     * 16 kHz 16-bit mono PCM; the streams return 0 when nothing is queued, never -1. Audio that
     * UiManager takes for hold-to-talk input is not recognized here.
     */
    private void readAudio(InputStream in) {
        byte[] buffer = new byte[3200];
        // Ends as soon as closeSource or a newer openSource replaces the reader field.
        while (reader == Thread.currentThread()) {
            int n;
            try {
                n = in.read(buffer, 0, buffer.length);
            } catch (IOException e) {
                logger.error(e);
                break;
            }
            if (n <= 0) {
                // Nothing is queued, so a 20 ms pause keeps the loop from spinning.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            } else if (!uiManager.onAudioData(buffer, 0, n, 1)) {
                SpeechService.getInstance().feedAudio(buffer, 0, n);
            }
        }
    }

    @Override
    public void onInputChanged(Bounds bounds) {
        SpeechService.getInstance().startRecognition(bounds, this);
    }

    @Override
    public void onStatus(int status) {
        uiManager.onStateChanged(status);
        sendBroadcast(new Intent("com.melsalio.host.RecognitionService.ACTION_DEVICE_STATE_CHANGED"));
    }

    @Override
    public void onDeviceConnected(String deviceName) {
        logger.info("Connected to " + deviceName);
    }

    /**
     * Partial hypothesis; in translation text is the translation and sourceText the speech. Runs
     * on the main thread, after UiManager's posted setPaused.
     */
    @Override
    public void onPartialResult(String text, String sourceText) {
        handler.post(() -> {
            uiManager.updatePartial(text, sourceText);
            // Checked inside the posted task, since closeSource may clear source before the task
            // runs.
            if (source != null) {
                source.sendText(text, false, true, true, false);
            }
        });
    }

    @Override
    public void onFinalResult(String text, String sourceText) {
        handler.post(() -> {
            uiManager.finishResult(text, sourceText);
            // Same check as in onPartialResult, for the same reason.
            if (source != null) {
                source.sendFinalText(text, sourceText);
            }
        });
    }
}
