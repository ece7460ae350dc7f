/*
 * Keeps one process-wide hub between an accessory transport, a display sink and the speech
 * pipeline. Raw audio chunks from the transport arrive in onAudioData. They go either to a batch
 * input stream, while audio input mode is on, or to whichever display is attached. Recognition
 * partials and finals flow back to that display, to local history and to the transport. Transport
 * lines, connection-state changes and preference changes turn into "#@!~"-prefixed text commands
 * or into fresh language bounds for the input listener. The static display is shared under
 * displayLock, the input mode under lock. getOrCreate must run before getInstance returns
 * non-null, and start must precede stop.
 */
package com.melsalio.host;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.melsalio.host.audio.BatchInputStream;
import com.melsalio.host.bluetooth.AudioSource;
import com.melsalio.host.bluetooth.LineListener;
import com.melsalio.host.datamodel.RecognizedRecord;
import com.melsalio.host.model.Bounds;
import com.melsalio.host.model.SpeechFacade;
import com.melsalio.host.view.AudioSink;
import com.melsalio.host.view.NormalSeeView;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UiManager implements SharedPreferences.OnSharedPreferenceChangeListener, LineListener {
    /**
     * Guards the static display across the static attach/detach methods and the instance methods;
     * attachDisplay and detachDisplay also work while no instance exists yet.
     */
    private static final Object displayLock = new Object();
    @SuppressLint("StaticFieldLeak")
    private static UiManager instance;

    /**
     * Volatile because updateTrafficRate and updateWakeLock read it without taking displayLock.
     */
    private static volatile AudioSink display;
    private final Logger logger = LoggerFactory.getLogger("UIManager");
    private final Context context;
    private final Handler handler;
    /**
     * True from the first display-bound chunk of an utterance until finishResult or attachDisplay
     * clears it; compareAndSet lets just that first chunk post setPaused.
     */
    private final AtomicBoolean recognizing = new AtomicBoolean(false);
    private final AtomicInteger startCount;
    /**
     * Reset to 0 by start and set to 2 on every chunk routed to the display.
     */
    private final AtomicInteger resultState;
    /**
     * Guards audioInputMode and audioInputStream, so onAudioData sees the pair change together
     * with enableAudioInput and disableAudioInput.
     */
    private final Object lock = new Object();
    private final ConnectivityManager connectivity;
    /**
     * Holds only the latest partial result; each updatePartial replaces it, and finishResult
     * empties it.
     */
    private final StringBuilder partialBuffer = new StringBuilder();
    /**
     * Collects final results joined by newlines, to be sent and spoken when the transport reports
     * STOP.A.I.; it is emptied only by the next START.A.I.
     */
    private final StringBuilder finalBuffer = new StringBuilder();
    /**
     * When non-null, onAudioData appends every raw chunk, including ones taken by audio input
     * mode; stop closes and clears it.
     */
    private FileOutputStream recordStream;
    /**
     * Makes startForegroundNotice run once per start/stop cycle, and gates updateWakeLock so no
     * wake lock is taken outside the foreground.
     */
    private boolean foregroundStarted;
    private PowerManager.WakeLock wakeLock;
    private FailureSoundPlayer failureSound;
    private boolean audioInputMode;
    private BatchInputStream audioInputStream;
    private AudioSource transport;
    private String pendingText;
    private Disposable rateSubscription;
    /**
     * A zero in either byte counter means there is no baseline yet, so updateTrafficRate only
     * records a sample.
     */
    private long lastRxBytes;
    private long lastTxBytes;
    private long lastTime;
    /**
     * Driven by onStateChanged, not by the transport itself: state 3 sets it, and states 0, 2 and
     * 4 clear it.
     */
    private boolean connected;
    private boolean speechReady;
    private ListListener listListener;
    private InputListener inputListener;
    private boolean remoteAudioMode;
    private boolean keepHistory = false;

    /**
     * Turns Bluetooth on if an adapter exists but is off. keepHistory is read once here and
     * afterwards only through the preference callback.
     */
    private UiManager(Context context) {
        this.context = context;
        this.handler = new Handler(context.getMainLooper());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
        }
        keepHistory = SettingsStore.isKeepRecognizedHistory(context);
        startCount = new AtomicInteger(0);
        resultState = new AtomicInteger(0);
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        failureSound = new FailureSoundPlayer(context);
    }

    /**
     * Finishes the current display only if it reports ready, but always drops the reference. The
     * wake lock is then recomputed, because its kind depends on the display type.
     */
    public static void detachDisplay() {
        synchronized (displayLock) {
            if (display != null && display.isReady()) {
                display.finish();
            }
            display = null;
            UiManager inst = getInstance();
            if (inst != null) {
                inst.updateWakeLock();
            }
        }
    }

    /**
     * A null argument is ignored. Re-attaching the same display returns before the wake lock is
     * touched. A ready previous display is finished before being replaced.
     */
    public static void attachDisplay(AudioSink newDisplay) {
        if (newDisplay != null) {
            synchronized (displayLock) {
                if (display == newDisplay) {
                    return;
                }
                if (display != null && display.isReady()) {
                    display.finish();
                }
                display = newDisplay;
            }
            UiManager inst = getInstance();
            if (inst != null) {
                // The next chunk then starts the new display's live row, as the first chunk of an
                // utterance does.
                inst.recognizing.set(false);
                inst.updateWakeLock();
            }
        }
    }

    /**
     * Posts the ongoing notification once. On API 26 and up it first creates a channel whose id is
     * derived from the package name. The number 666 serves both as the notification id and as the
     * PendingIntent request code. Once foregroundStarted is true, updateWakeLock can take a lock.
     */
    @SuppressLint("WakelockTimeout")
    private void startForegroundNotice(Service service) {
        if (!foregroundStarted) {
            foregroundStarted = true;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = context.getPackageName() + ".NOTIFICATION_CHANNEL_SERVICE_RUNNING";
                String CHANNEL_NAME = context.getString(R.string.service_is_running);
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
                builder = new NotificationCompat.Builder(context, channel.getId());
            } else {
                builder = new NotificationCompat.Builder(context);
            }
            builder.setTicker(context.getString(R.string.service_is_running));
            builder.setContentText(context.getString(R.string.service_is_running));
            // 长图标
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.recognition_128));

            builder.setSmallIcon(R.drawable.recognition_48);
            builder.setSound(Uri.EMPTY);//通知铃声
            builder.setOngoing(true);
            builder.setShowWhen(false);
            builder.setAutoCancel(true);
            // Tapping the notification brings MainActivity forward as a launcher intent, with
            // CLEAR_TOP removing activities stacked above it.
            Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.setComponent(new ComponentName(context, MainActivity.class));
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pending = PendingIntent.getActivity(
                    context, 666, notificationIntent, 0
            );
            builder.setContentIntent(pending);
            service.startForeground(666, builder.build());
            updateWakeLock();
        }
    }

    /**
     * Builds fontSize, showArrow and, for accessory types 1 and 2 only, a margin array from the
     * type-specific settings in left, top, right, bottom order. Margins of 10, 20, 30, 40 become
     * "margin":[10,20,30,40] inside the JSON object after "#@!~UICFG:". Without a transport the
     * JSON is built and then dropped.
     */
    private void pushUiConfig() {
        try {
            JSONObject json = new JSONObject();
            json.put("fontSize", SettingsStore.getAccessoryFontSize(context));
            json.put("showArrow", SettingsStore.isAccessoryShowArrow(context));
            Rect margin = null;
            int type = SettingsStore.getAccessoryType(context);
            if (1 == type) {
                margin = SettingsStore.getAccessorySonyDisplayMargins(context);
            } else if (2 == type) {
                margin = SettingsStore.getAccessoryDisplayMargins(context);
            }
            if (margin != null) {
                JSONArray array = new JSONArray();
                array.put(margin.left);
                array.put(margin.top);
                array.put(margin.right);
                array.put(margin.bottom);
                json.put("margin", array);
            }
            if (transport != null) {
                String cmd = "#@!~UICFG:" + json.toString() + "\n";
                transport.sendCommand(cmd);
            }
        } catch (JSONException e) {
            logger.info("UI Config JSON format error", e);
        }
    }

    /**
     * An empty value or "default" gives the system locale. A two-character value is the language
     * itself. A value longer than three characters splits into the first two characters and
     * everything after index 3, skipping the separator. "fr-CA" yields "fr" and "CA", giving
     * CANADA_FRENCH. Lengths 1 and 3 leave the language empty, which matches no case.
     */
    public static Locale localeFor(String lang) {
        if (!TextUtils.isEmpty(lang) && !TextUtils.equals("default", lang)) {
            String fixedLang = "";
            String country = "";
            if (!TextUtils.isEmpty(lang)) {
                if (lang.length() != 2) {
                    if (lang.length() > 3) {
                        fixedLang = lang.substring(0, 2);
                        country = lang.substring(3);
                    }
                } else {
                    fixedLang = lang;
                }
            }

            // Only "en", "fr", "jp" and "zh" are recognized. Any other language, such as "de",
            // falls through to the system locale, and so does an unmatched country such as
            // "zh-TW", which returns plain CHINESE.
            switch (fixedLang) {
                case "en":
                    if ("US".equals(country)) {
                        return Locale.US;
                    }
                    if ("CA".equals(country)) {
                        return Locale.CANADA;
                    }
                    return Locale.ENGLISH;
                case "fr":
                    if ("FR".equals(country)) {
                        return Locale.FRANCE;
                    }
                    if ("CA".equals(country)) {
                        return Locale.CANADA_FRENCH;
                    }
                    return Locale.FRENCH;
                case "jp":
                    if ("JP".equals(country)) {
                        return Locale.JAPAN;
                    }
                    return Locale.JAPANESE;
                case "zh":
                    if ("CN".equals(country)) {
                        return Locale.SIMPLIFIED_CHINESE;
                    }
                    return Locale.CHINESE;
            }
        }
        // Uses the system resources' configuration, not the app's own, so an app-level locale
        // override is not reflected here.
        return Resources.getSystem().getConfiguration().locale;
    }

    /**
     * Returns null until getOrCreate has run once.
     */
    public static UiManager getInstance() {
        return instance;
    }

    /**
     * The first caller's application context is kept; later calls return the same instance
     * whatever context they pass.
     */
    public static UiManager getOrCreate(Context context) {
        if (instance == null) {
            instance = new UiManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Static counterpart of the bounds the instance pushes, built from the speech recognition and
     * translation language settings.
     */
    public static Bounds createBounds(Context context) {
        return new Bounds(SettingsStore.getSpeechRecognitionLanguage(context),
                SettingsStore.getSpeechTranslationLanguage(context));
    }

    /**
     * Posted one second after the speech config preference changes, then hands fresh bounds to the
     * input listener if one is set.
     */
    private void pushBoundsForConfig() {
        if (inputListener != null) {
            Bounds bounds = new Bounds(SettingsStore.getSpeechRecognitionLanguage(context),
                    SettingsStore.getSpeechTranslationLanguage(context));
            inputListener.onInputChanged(bounds);
        }
    }

    /**
     * Posted 100 ms after the service valid-time preference drops to zero or below, with the same
     * effect as pushBoundsForConfig.
     */
    private void pushBoundsDelayed() {
        if (inputListener != null) {
            Bounds bounds = new Bounds(SettingsStore.getSpeechRecognitionLanguage(context),
                    SettingsStore.getSpeechTranslationLanguage(context));
            inputListener.onInputChanged(bounds);
        }
    }

    /**
     * Runs two seconds after state 3 and replays the device settings in order: language,
     * brightness, beam former, mic mute, OTG, UI config, then clock. Focus mode sends 90;
     * otherwise Integer.MIN_VALUE goes out as "-2147483648". The time command carries the zone ID
     * and epoch millis separated by ';'.
     */
    private void syncDeviceState() {
        if (transport != null) {
            syncLanguage();
            int brightness = SettingsStore.getGlassesBrightness(context);
            String cmd = "#@!~BRIGHTNESS:" + brightness + "\n";
            transport.sendCommand(cmd);
            int channel = Integer.MIN_VALUE;
            if (SettingsStore.isFocusMode(context)) {
                channel = 90;
            }
            cmd = "#@!~BEAM.FORMER:" + channel + "\n";
            transport.sendCommand(cmd);
            boolean muteMic = SettingsStore.isVoipMuteMic(context);
            cmd = "#@!~VOIP.MUTE:" + muteMic + "\n";
            transport.sendCommand(cmd);
            cmd = "#@!~OTG:" + (SettingsStore.isDebugDisableOtg(context) ? "0" : "1") + "\n";
            transport.sendCommand(cmd);
            pushUiConfig();
            Calendar calendar = Calendar.getInstance();
            cmd = "#@!~SYNC.TIME:" + calendar.getTimeZone().getID() + ";" + calendar.getTimeInMillis() + "\n";
            transport.sendCommand(cmd);
        }
    }

    // Reports this app's upload/download rate in KB/s to the display.
    private void updateTrafficRate(Long tick) {
        // The "4G" label is only used in the SecurityException log message; any mobile network
        // keeps it.
        String network = "4G";
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        if (activeNetwork != null) {
            boolean isWifi = ConnectivityManager.TYPE_WIFI == activeNetwork.getType();
            boolean isMobile = ConnectivityManager.TYPE_MOBILE == activeNetwork.getType();
            if (isWifi || isMobile) {
                if (isWifi) {
                    network = "WiFi";
                }
                try {
                    int uid = android.os.Process.myUid();
                    long tx = TrafficStats.getUidTxBytes(uid);
                    long rx = TrafficStats.getUidRxBytes(uid);
                    // The first tick after start, or any tick while a counter still reads zero,
                    // only records a baseline, so no rate is shown until both directions have
                    // counted bytes.
                    if (lastTxBytes == 0 || lastRxBytes == 0) {
                        lastTxBytes = tx;
                        lastRxBytes = rx;
                        lastTime = System.currentTimeMillis();
                    } else {
                        // Bytes times 1000 over elapsed milliseconds gives bytes per second,
                        // divided by 1024 for KB/s. 51200 bytes sent over 500 ms gives
                        // 51200*1000/500/1024 = 100, truncated to an int below.
                        float txRate = (tx - lastTxBytes) * 1000.0f / (System.currentTimeMillis() - lastTime) / 1024.0f;
                        float rxRate = (rx - lastRxBytes) * 1000.0f / (System.currentTimeMillis() - lastTime) / 1024.0f;
                        if (display != null) {
                            display.setTrafficRates((int) txRate, (int) rxRate);
                        }
                        lastTxBytes = tx;
                        lastRxBytes = rx;
                        lastTime = System.currentTimeMillis();
                    }
                } catch (SecurityException e) {
                    logger.error("SecurityException: Get " + network + " network usage");
                } catch (Exception e) {
                    logger.error("Check Network Rate", e);
                }
            } else {
                logger.warn("Unknown network type");
            }
        } else {
            logger.warn("No active network");
        }
    }

    /**
     * While set, onAudioData writes each chunk to this stream and returns true, so nothing reaches
     * the display.
     */
    public void enableAudioInput(BatchInputStream stream) {
        synchronized (lock) {
            audioInputMode = true;
            audioInputStream = stream;
        }
    }

    public void disableAudioInput() {
        synchronized (lock) {
            audioInputMode = false;
            audioInputStream = null;
        }
    }

    /**
     * The text shown alongside state codes by showState; onStateChanged clears it when the state
     * becomes idle.
     */
    public void setPendingText(String pendingText) {
        this.pendingText = pendingText;
    }

    public void sendPlayAudio(long id) {
        if (transport != null) {
            transport.sendCommand("#@!~PLAY.AUDIO:" + id + "\n");
        }
    }

    /**
     * Hands TTS audio to the transport's queue, with begin and end marking the first and last
     * buffer of one clip.
     */
    public void sendAudioData(byte[] buffer, boolean begin, boolean end) {
        if (transport != null) {
            transport.queueTtsAudio(buffer, begin, end);
        }
    }

    public void sendPlayVideo(long id) {
        if (transport != null) {
            transport.sendCommand("#@!~PLAY.VIDEO:" + id + "\n");
        }
    }

    /**
     * Records history with the flag false, where finishResult records with true. It then sends the
     * text to the transport without touching the display.
     */
    public void reportResult(String result, String sourceText) {
        if (keepHistory) {
            RecognizedRecord.addRecordWithSubText(System.currentTimeMillis(), false, result, sourceText);
        }
        if (transport != null) {
            transport.sendFinalText(result, sourceText);
        }
    }

    /**
     * One of the three conditions isReady checks, alongside a non-null and connected transport.
     */
    public void setSpeechReady(boolean ready) {
        speechReady = ready;
    }

    public void setListListener(ListListener listener) {
        this.listListener = listener;
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void startDataTransfer() {
        if (transport != null) {
            transport.sendCommand("#@!~START.DT:" + "\n");
        }
    }

    /**
     * Requires a connected transport; otherwise it only shows a toast on the given activity.
     */
    public void startWfd(Activity activity) {
        if (transport != null && transport.isConnected()) {
            transport.sendCommand("#@!~START.WFD:" + "\n");
        } else {
            Toast.makeText(activity, R.string.accessory_not_connected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Zeroing the byte counters makes the first rate tick re-baseline instead of spanning time
     * while stopped. The foreground notice goes up before the preference listener is registered,
     * so the first wake-lock check already sees foregroundStarted.
     */
    public void start(Service service) {
        // stop() releases the failure sound, and this instance outlives a service restart.
        if (failureSound == null) {
            failureSound = new FailureSoundPlayer(context);
        }
        startForegroundNotice(service);
        SettingsStore.registerPreferenceListener(context, this);
        lastRxBytes = lastTxBytes = 0;
        startCount.set(0);
        resultState.set(0);
        // Polls the traffic rate every 500 ms on Schedulers.io().
        rateSubscription = Observable.interval(500, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe(this::updateTrafficRate);
    }

    public void stopDataTransfer() {
        if (transport != null) {
            transport.sendCommand("#@!~STOP.DT:" + "\n");
        }
    }

    public void stopWfd(Activity activity) {
        if (transport != null && transport.isConnected()) {
            transport.sendCommand("#@!~STOP.WFD:" + "\n");
        } else {
            Toast.makeText(activity, R.string.accessory_not_connected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Teardown order: stop preference callbacks first so no commands are queued, then finish the
     * display, stop the rate timer, and release the player. The wake lock is released only when
     * the foreground was started and while it is still held. The record stream is closed last.
     */
    public void stop(Service service) {
        SettingsStore.unregisterPreferenceListener(context, this);
        synchronized (displayLock) {
            if (display != null) {
                display.finish();
            }
        }
        if (rateSubscription != null) {
            rateSubscription.dispose();
            rateSubscription = null;
        }
        if (failureSound != null) {
            failureSound.release();
            failureSound = null;
        }

        // stopForeground(true) also removes the notification, and clearing foregroundStarted lets
        // the next start post it again.
        if (foregroundStarted) {
            logger.info("Stop foreground");
            service.stopForeground(true);
            foregroundStarted = false;
            if (wakeLock != null && wakeLock.isHeld()) {
                logger.info("***Critical*** WakeLock(P) release");
                wakeLock.release();
                wakeLock = null;
            }
        }
        if (recordStream != null) {
            try {
                recordStream.close();
            } catch (IOException e) {
                logger.error(e);
            }
            recordStream = null;
        }

    }

    public void stopVoice() {
        if (transport != null) {
            transport.sendCommand("#@!~V.STOP:" + "\n");
        }
    }

    /**
     * Sends only the language part of the resolved locale. "fr-CA" becomes CANADA_FRENCH and goes
     * out as "#@!~LANGUAGE:fr".
     */
    public void syncLanguage() {
        if (transport != null) {
            Locale locale = localeFor(SettingsStore.getDisplayLanguage(context));
            logger.info("Sync Language: " + locale.getLanguage());
            transport.sendCommand("#@!~LANGUAGE:" + locale.getLanguage() + "\n");
        }
    }

    /**
     * May be null; every sender checks for that, so commands issued without a transport are
     * dropped silently.
     */
    public void setTransport(AudioSource transport) {
        this.transport = transport;
    }

    /**
     * Substitutes an empty string for a null pendingText, then passes it with the resource id to
     * the display under displayLock.
     */
    void showState(int stateRes) {
        if (pendingText == null) {
            pendingText = "";
        }
        synchronized (displayLock) {
            if (display != null) {
                display.onErrorCode(pendingText, stateRes);
            }
        }
    }

    /**
     * Releases any held lock first, so each call leaves at most one wake lock held. Then, under
     * the conditions below, it takes a new timed lock whose kind depends on the display type and
     * connection.
     */
    public void updateWakeLock() {
        int type = SettingsStore.getAccessoryType(context);
        logger.info("updateWakeLock type = " + type + ", connected = " + connected);
        if (wakeLock != null && wakeLock.isHeld()) {
            logger.info("***Critical*** WakeLock(P) release");
            wakeLock.release();
        }
        // Only accessory types 4, 1 and 2 get a wake lock, and only while the service is in the
        // foreground; otherwise the method releases and acquires nothing.
        if (foregroundStarted && (4 == type ||
                1 == type ||
                2 == type)) {
            boolean screen = false;
            if (display != null && display instanceof NormalSeeView) {
                screen = true;
            }
            // A screen-bright lock is taken only when the display is a NormalSeeView and either
            // the type is 4 or the accessory is disconnected. Type 1 with a NormalSeeView while
            // connected therefore gets a partial lock.
            if (screen && (4 == type || !connected)) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                            context.getPackageName() + ":RecognitionService");
                    // 24 hours while connected, otherwise 30 minutes. A disconnect through
                    // onStateChanged calls this method again, so the timeout shortens at once.
                    long millis = connected ? 1000L * 60 * 60 * 24 : 1000L * 60 * 30;
                    logger.info("***Critical*** WakeLock(P) acquire " + millis);
                    wakeLock.acquire(millis);
                }
            } else {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            context.getPackageName() + ":RecognitionService");
                    long millis = connected ? 1000L * 60 * 60 * 24 : 1000L * 60 * 30;
                    logger.info("***Critical*** WakeLock(P) acquire " + millis);
                    wakeLock.acquire(millis);
                }
            }
        }
    }

    /**
     * Exact matches handle the restart, start-input and stop-input commands; prefixed lines carry
     * a payload after the prefix. Lines that match nothing are ignored.
     */
    @Override
    public void onLine(String line) {
        if ("#@!~RE.REC:".equals(line)) {
            logger.info("Restart recognition");
            if (inputListener != null) {
                Bounds bounds = new Bounds(SettingsStore.getSpeechRecognitionLanguage(context),
                        SettingsStore.getSpeechTranslationLanguage(context));
                inputListener.onInputChanged(bounds);
            }
        } else if ("#@!~START.A.I:".equals(line)) {
            logger.info("Enter remote audio input mode");
            remoteAudioMode = true;
            partialBuffer.setLength(0);
            finalBuffer.setLength(0);
            if (inputListener != null) {
                // Remote audio input switches the listener to the text-input and text-translation
                // languages, until STOP.A.I. or a disconnect restores the speech languages.
                Bounds bounds = new Bounds(SettingsStore.getTextInputLanguage(context),
                        SettingsStore.getTextTranslationLanguage(context));
                inputListener.onInputChanged(bounds);
            }
        } else if ("#@!~STOP.A.I:".equals(line)) {
            logger.info("Exit remote audio input mode");
            remoteAudioMode = false;
            // A pending partial is folded into the finals before sending. Finals "hi" and partial
            // "there" give "hi\nthere", which goes to the transport and is spoken.
            if (partialBuffer.length() > 0) {
                if (finalBuffer.length() > 0) {
                    finalBuffer.append("\n");
                }
                finalBuffer.append(partialBuffer.toString());
            }
            if (finalBuffer.length() > 0) {
                String text = finalBuffer.toString();
                if (transport != null) {
                    transport.sendFinalText(text, null);
                }
                SpeechFacade.speak(text);
            }
            if (inputListener != null) {
                Bounds bounds = new Bounds(SettingsStore.getSpeechRecognitionLanguage(context),
                        SettingsStore.getSpeechTranslationLanguage(context));
                inputListener.onInputChanged(bounds);
            }
        } else if (line.startsWith("#@!~ANGLE:")) {
            // 10 is the length of "#@!~ANGLE:", so the payload is everything after the colon. The
            // angle is only logged.
            String angle = line.substring(10);
            logger.info("Angle change: " + angle);
        } else if (line.startsWith("#@!~AUDIO.LIST:")) {
            // 15 is the length of both "#@!~AUDIO.LIST:" and "#@!~VIDEO.LIST:"; the raw remainder
            // goes to the list listener unparsed.
            String list = line.substring(15);
            if (listListener != null) {
                listListener.onAudioList(list);
            }
        } else if (line.startsWith("#@!~VIDEO.LIST:")) {
            String list = line.substring(15);
            if (listListener != null) {
                listListener.onVideoList(list);
            }
        }
    }

    /**
     * Only clears the accessory screen; the connected flag is left for onStateChanged to change.
     */
    public void disconnect() {
        if (transport != null) {
            transport.clearScreen();
        }
    }

    /**
     * Acts only when the stored setting changes. The setting is saved even without a transport, in
     * which case no command is sent.
     */
    public void enableMtp() {
        if (!SettingsStore.isMtpEnabled(context)) {
            SettingsStore.setEnableMtp(context, true);
            if (transport != null) {
                transport.sendCommand("#@!~MTP:1" + "\n");
            }
        }
    }

    public void disableMtp() {
        if (SettingsStore.isMtpEnabled(context)) {
            SettingsStore.setEnableMtp(context, false);
            if (transport != null) {
                transport.sendCommand("#@!~MTP:0" + "\n");
                // Turning MTP off also resends the OTG state, the same command syncDeviceState
                // sends.
                transport.sendCommand("#@!~OTG:" + (SettingsStore.isDebugDisableOtg(context) ? "0" : "1") + "\n");
            }
        }
    }

    public void requestAudioList() {
        if (transport != null) {
            transport.sendCommand("#@!~LIST.AUDIO:" + "\n");
        }
    }

    public void requestVideoList() {
        if (transport != null) {
            transport.sendCommand("#@!~LIST.VIDEO:" + "\n");
        }
    }

    public boolean isReady() {
        return transport != null && transport.isConnected() && speechReady;
    }

    /**
     * Reflects the last state passed to onStateChanged, not a live query of the transport.
     */
    public boolean isConnected() {
        return connected;
    }

    public boolean hasConnectedSpeaker() {
        return transport != null && transport.isConnected()
                && transport.hasSpeaker();
    }

    /**
     * Registered in start and unregistered in stop. Each key group either re-sends one device
     * command, rebuilds the UI config, or hands new bounds to the input listener. Delayed work
     * runs on the main looper through handler.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("key_speech_engine".equals(key)
                || "key_speech_recognition_language".equals(key) || "key_speech_translation_language".equals(key)
                || "key_speech_recognition_dictation_mode".equals(key)
                || "key_speech_recognition_profanity".equals(key)
                || "key_iflytek_recognition_language".equals(key)
                || "key_iflytek_accent_language".equals(key)
        ) {
            if (inputListener != null) {
                Bounds bounds = new Bounds(SettingsStore.getSpeechRecognitionLanguage(context),
                        SettingsStore.getSpeechTranslationLanguage(context));
                inputListener.onInputChanged(bounds);
            }
        } else if ("key_accessory_font_size".equals(key)
                || "key_accessory_show_arrow".equals(key)
                || "key_accessory_display_margin_left".equals(key)
                || "key_accessory_display_margin_top".equals(key)
                || "key_accessory_display_margin_right".equals(key)
                || "key_accessory_display_margin_bottom".equals(key)
                || "key_accessory_sony_display_margin_left".equals(key)
                || "key_accessory_sony_display_margin_top".equals(key)
                || "key_accessory_sony_display_margin_right".equals(key)
                || "key_accessory_sony_display_margin_bottom".equals(key)) {
            pushUiConfig();
        } else if ("key_glasses_brightness".equals(key)) {
            if (transport != null) {
                String cmd = "#@!~BRIGHTNESS:" + SettingsStore.getGlassesBrightness(context) + "\n";
                transport.sendCommand(cmd);
            }
        } else if ("key_voip_mute_mic".equals(key)) {
            if (transport != null) {
                String cmd = "#@!~VOIP.MUTE:" + SettingsStore.isVoipMuteMic(context) + "\n";
                transport.sendCommand(cmd);
            }
        } else if ("key_focus_mode".equals(key)) {
            if (transport != null) {
                int channel = Integer.MIN_VALUE;
                if (SettingsStore.isFocusMode(context)) {
                    channel = 90;
                }
                String cmd = "#@!~BEAM.FORMER:" + channel + "\n";
                transport.sendCommand(cmd);
            }
        } else if ("key_use_phone_mic".equals(key)
                || "key_show_result_monitor".equals(key)) {
            // A mic or monitor change reapplies the phone-mic setting, and restarts recognition
            // only for accessory type 0.
            if (transport != null) {
                transport.applyPhoneMicSetting();
            }
            if (SettingsStore.getAccessoryType(context) == 0) {
                if (inputListener != null) {
                    Bounds bounds = new Bounds(SettingsStore.getSpeechRecognitionLanguage(context),
                            SettingsStore.getSpeechTranslationLanguage(context));
                    inputListener.onInputChanged(bounds);
                }
            }
        } else if ("key_azure_speech_config".equals(key)) {
            handler.postDelayed(this::pushBoundsForConfig, 1000);
        } else if ("key_azure_service_valid_time".equals(key)) {
            // A missing value reads as 0, so removing the key also schedules the 100 ms bounds
            // push.
            long tokenValidTime = sharedPreferences.getLong(key, 0L);
            if (tokenValidTime <= 0) {
                handler.postDelayed(this::pushBoundsDelayed, 100);
            }
        } else if ("key_keep_recognized_history_locally".equals(key)) {
            keepHistory = SettingsStore.isKeepRecognizedHistory(context);
        }
    }

    /**
     * Every chunk is first appended to the record stream. In audio input mode the chunk goes to
     * the input stream and the method returns true, even with no stream set; a config other than 1
     * throws only when a stream is set. Otherwise the first chunk of an utterance posts
     * setPaused(true) to the main thread, the chunk goes to the display, and false is returned.
     */
    public boolean onAudioData(byte[] buffer, int offset, int size, int config) {
        if (recordStream != null) {
            try {
                recordStream.write(buffer, 0, size);
            } catch (IOException e) {
                logger.error(e);
            }
        }
        synchronized (lock) {
            if (audioInputMode) {
                if (audioInputStream != null) {
                    if (config != 1) {
                        throw new RuntimeException("Not support audio config");
                    }
                    audioInputStream.write(buffer, offset, size);
                }
                return true;
            }
        }
        if (recognizing.compareAndSet(false, true)) {
            handler.post(() -> {
                synchronized (displayLock) {
                    if (display != null) {
                        display.setPaused(true);
                    }
                }
            });
        }
        synchronized (displayLock) {
            if (display != null) {
                display.writeAudio(buffer, offset, size, config);
            }
        }
        resultState.set(2);
        return false;
    }

    /**
     * Clears the partial, then appends a non-empty result to the finals. On the display the source
     * text, if any, comes first, then the result, and finally stop. Clearing recognizing lets the
     * next audio chunk begin a new utterance.
     */
    public void finishResult(String result, String sourceText) {
        partialBuffer.setLength(0);
        if (!TextUtils.isEmpty(result)) {
            if (finalBuffer.length() > 0) {
                finalBuffer.append("\n");
            }
            finalBuffer.append(result);
        }
        synchronized (displayLock) {
            if (display != null) {
                if (!TextUtils.isEmpty(sourceText)) {
                    display.onText(sourceText, true, true);
                }
                display.onText(result, true, false);
                display.stop();
            }
        }
        if (keepHistory) {
            // History stores the source text with the text when one is given; otherwise it stores
            // the result only if that is non-empty.
            if (!TextUtils.isEmpty(sourceText)) {
                RecognizedRecord.addRecordWithSubText(System.currentTimeMillis(), true, result, sourceText);
            } else if (!TextUtils.isEmpty(result)) {
                RecognizedRecord.addRecord(System.currentTimeMillis(), true, result);
            }
        }
        recognizing.set(false);
    }

    /**
     * Replaces the partial instead of appending to it, and updates the display without calling
     * stop, so the live row stays open.
     */
    public void updatePartial(String result, String sourceText) {
        partialBuffer.setLength(0);
        if (!TextUtils.isEmpty(result)) {
            partialBuffer.append(result);
        }
        synchronized (displayLock) {
            if (display != null) {
                if (!TextUtils.isEmpty(sourceText)) {
                    display.onText(sourceText, true, true);
                }
                display.onText(result, true, false);
            }
        }
    }

    /**
     * States 2 and 4 report connecting, 0 reports idle and clears pendingText, and 3 reports
     * connected. Any other value is ignored. The failure sound plays only on a transition from
     * connected, so states 3, 2, 4 play it once.
     */
    public void onStateChanged(int state) {
        int resId;
        switch (state) {
            case 2:
            case 4:
                if (connected) {
                    connected = false;
                    if (failureSound != null) {
                        failureSound.playFailureSound();
                    }
                    updateWakeLock();
                }
                if (remoteAudioMode) {
                    remoteAudioMode = false;
                    if (inputListener != null) {
                        Bounds bounds = new Bounds(SettingsStore.getSpeechRecognitionLanguage(context),
                                SettingsStore.getSpeechTranslationLanguage(context));
                        inputListener.onInputChanged(bounds);
                    }
                }
                resId = R.string.state_connecting;
                break;

            // Connected returns early after showing its state, and schedules syncDeviceState two
            // seconds later instead of falling through to showState below.
            case 3:
                if (!connected) {
                    connected = true;
                    updateWakeLock();
                }
                showState(R.string.state_connected);
                handler.postDelayed(this::syncDeviceState, 2000);
                return;
            case 0:
                if (connected) {
                    connected = false;
                    if (failureSound != null) {
                        failureSound.playFailureSound();
                    }
                    updateWakeLock();
                }
                if (remoteAudioMode) {
                    remoteAudioMode = false;
                    if (inputListener != null) {
                        Bounds bounds = new Bounds(SettingsStore.getSpeechRecognitionLanguage(context),
                                SettingsStore.getSpeechTranslationLanguage(context));
                        inputListener.onInputChanged(bounds);
                    }
                }
                resId = R.string.state_idle;
                pendingText = null;
                break;
            default:
                return;
        }
        showState(resId);
    }

    /**
     * Receives the raw text after the list prefix; any parsing is left to the implementation.
     */
    public interface ListListener {
        void onAudioList(String list);

        void onVideoList(String list);
    }

    /**
     * Called with new bounds whenever recognition must restart or switch language, from transport
     * lines, preference changes or a disconnect.
     */
    public interface InputListener {
        void onInputChanged(Bounds bounds);
    }
}
