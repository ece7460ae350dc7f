/*
 * Records speech, translation and text-to-speech usage on an Android host and sends it to a server
 * through LogUploader. Static report methods feed a single instance. Each event becomes an
 * encrypted line appended to a timestamp-named ".log" file under an "iLog" folder. STT character
 * counts are instead summed into one pending record, which is saved to disk and sent directly once
 * its key changes or it ages out. A scan timer uploads one finished log file per run and deletes
 * it when the matching upload callback reports success. A refresh timer sends a status record,
 * expires the pending record and flushes the log stream, while the pendingFile and logDir objects
 * serve as the locks for the pending record and the log stream.
 */
package com.melsalio.host;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonArray;

import com.melsalio.host.bluetooth.AudioSource;
import com.melsalio.host.util.AESUtils;
import com.melsalio.host.upload.LogUploader;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Built once through init; every public entry point is static and does nothing until then.
 */
public class UsageReporter implements LogUploader.UploadListener {
    private final Logger logger = LoggerFactory.getLogger("UsageLogger");
    private final Context appContext;
    /**
     * Starts as NONE and is refreshed in the constructor and on every refresh tick; it is stamped
     * on each record built.
     */
    private Usage.UsageRecord.NET_TYPE networkType = Usage.UsageRecord.NET_TYPE.NET_TYPE_NONE;
    /**
     * May be null, in which case every record stores false for glasses-on.
     */
    private AudioSource glassesState;
    private Timer refreshTimer;
    private Timer scanTimer;
    /**
     * Open stream for the current log file, guarded by the logDir monitor; stays null if opening
     * failed.
     */
    private BufferedOutputStream logStream;
    /**
     * Characters written to the current file, checked against the 2 MB rotation limit.
     */
    private long bytesWritten;
    private final File logDir;
    /**
     * Creation time of the current log file, which is also its name, so the scan can skip the file
     * still being written.
     */
    private long fileStartMillis;

    /**
     * 60,000 ms; a non-empty log file older than this is closed and replaced on the next write.
     */
    private static final int rotateIntervalMillis = minutesToMillis(1);
    /**
     * Running STT character total keyed by engine, language and translate target, guarded by the
     * pendingFile monitor; null when nothing is being summed.
     */
    private Usage.UsageRecord pendingRecord;
    private final String deviceId;
    /**
     * Holds the serialized pending record so a running total survives a restart.
     */
    private final File pendingFile;
    /**
     * 60,000 ms after its creation time, the refresh task sends the pending record (if non-zero)
     * and drops it.
     */
    private static final int recordExpiryMillis = minutesToMillis(1);
    /**
     * True from the moment a file upload starts until its callback arrives; the scan task skips
     * its whole run while it is set.
     */
    private volatile boolean uploading;
    private static UsageReporter instance;
    private final LogUploader uploader;
    /**
     * 30,000 ms between refresh ticks.
     */
    private static final int refreshPeriodMillis = secondsToMillis(30);
    /**
     * File whose contents are in flight, deleted when the callback reports success.
     */
    private volatile File uploadingFile;
    /**
     * The uploader's index of the file upload in flight: direct uploads share the callback.
     */
    private int uploadingIndex = -1;
    /**
     * 10,000 ms between scans of the log folder.
     */
    private static final int scanPeriodMillis = secondsToMillis(10);

    private static int secondsToMillis(int seconds) {
        return seconds * 1000;
    }

    private static int minutesToMillis(int minutes) {
        return minutes * 60 * 1000;
    }

    @SuppressLint("HardwareIds")
    private UsageReporter(Context context, AudioSource device) {
        // Only the application context is kept, so the instance does not hold on to a
        // shorter-lived context passed in.
        this.appContext = context.getApplicationContext();
        this.glassesState = device;
        // Device identifier stamped into every record and handed to the uploader.
        this.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.logDir = new File(context.getExternalFilesDir(null), "iLog");
        if (!this.logDir.exists()) {
            if (!this.logDir.mkdirs()) {
                this.logger.error("Create log dir failed");
            }
        }
        this.pendingFile = new File(this.logDir, "data.tmp");
        // The saved total is restored before the timers start, so the first refresh tick can
        // expire or keep it.
        this.loadPending();
        // Opens a fresh log file named after the current time; earlier files are left for the scan
        // to upload.
        this.ensureLogFile();
        this.updateNetworkType();
        this.logger.info("Start Logger");
        // The uploader must exist before the timers start, since both timer tasks reach it.
        this.uploader = new LogUploader(this.deviceId, this);
        this.scanTimer = new Timer("ValidLog");
        // Both timers first fire one full period after scheduling, not immediately.
        this.scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Only one file upload runs at a time; this run ends until onUploadComplete clears
                // the flag.
                if (UsageReporter.this.uploading) {
                    UsageReporter.this.logger.debug("Still uploading");
                    return;
                }
                if (!UsageReporter.this.logDir.exists()) {
                    UsageReporter.this.logger.error("Log dir not exist");
                    return;
                }
                // Only ".log" files are candidates, so the pending ".tmp" file is never uploaded
                // here.
                File[] list = UsageReporter.this.logDir.listFiles((d, s) -> s.endsWith(".log"));
                if (list == null || list.length == 0) {
                    UsageReporter.this.logger.info("No log file");
                    return;
                }
                List<File> files = new ArrayList<>(Arrays.asList(list));
                // Names are millisecond timestamps of equal length, so name order is creation
                // order, oldest first.
                Collections.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
                // Keeps the 50 newest files; with 53 files the three oldest are deleted before
                // anything is uploaded.
                while (files.size() > 50) {
                    File file = files.remove(0);
                    UsageReporter.this.logger.info("Drop " + file.getName());
                    file.delete();
                }
                // Only the first finished log file with parseable lines is uploaded per run
                for (File f : files) {
                    // The file matching the current fileStartMillis is still open for writing and
                    // is left alone.
                    if (f.getName().equals(UsageReporter.this.fileStartMillis + ".log")) {
                        continue;
                    }
                    if (f.length() == 0L) {
                        UsageReporter.this.logger.info("Drop empty " + f.getName());
                        f.delete();
                    } else {
                        UsageReporter.this.logger.info("Process " + f.getName());
                        UsageReporter.this.uploadingFile = f;
                        JsonArray items = new JsonArray();
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
                            // Each line holds "time type engine payload" as written by
                            // writeRecord. Lines with another field count are skipped without a
                            // log entry, and a number that fails to parse is logged and its line
                            // skipped.
                            for (String line = in.readLine(); line != null; line = in.readLine()) {
                                try {
                                    String[] fields = line.split(" ");
                                    if (fields.length == 4) {
                                        // createItem takes type, engine, time and payload, so the
                                        // fields are passed in that order rather than in file
                                        // order.
                                        items.add(UsageReporter.this.uploader.createItem(Integer.parseInt(fields[1]),
                                                Integer.parseInt(fields[2]),
                                                Long.parseLong(fields[0]), fields[3]));
                                    }
                                } catch (Exception e) {
                                    UsageReporter.this.logger.error(e);
                                }
                            }
                            in.close();
                            if (items.size() > 0) {
                                // The flag and the returned index are set while holding the
                                // instance monitor, which onUploadComplete also takes, so a
                                // callback from another thread waits until the index is stored.
                                synchronized (UsageReporter.this) {
                                    UsageReporter.this.uploading = true;
                                    UsageReporter.this.uploadingIndex = UsageReporter.this.uploader.upload(items);
                                }
                                // Stop after the first finished file with items, so each run
                                // uploads only one file.
                                break;
                            }
                            // A file with no parseable line would block every later scan.
                            UsageReporter.this.logger.info("Drop unreadable " + f.getName());
                            f.delete();
                        } catch (Exception ex) {
                            UsageReporter.this.logger.error(ex);
                            break;
                        }
                    }
                }
            }
        }, scanPeriodMillis, scanPeriodMillis);
        this.refreshTimer = new Timer("RefreshLog");
        this.refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The network type is refreshed first so the status record carries the current
                // value.
                UsageReporter.this.updateNetworkType();
                UsageReporter.this.reportStatus();
                // Expiry and saving happen under one lock, so accumulateStt cannot change the
                // record between the age check and the save.
                synchronized (UsageReporter.this.pendingFile) {
                    if (UsageReporter.this.pendingRecord != null) {
                        // The record keeps its first creation time while counts are added. A
                        // record created at T is therefore sent at the first tick at or after T
                        // plus 60 seconds, however much was added since.
                        if ((System.currentTimeMillis() - UsageReporter.this.pendingRecord.getTime()) >= recordExpiryMillis) {
                            // A total of zero is dropped without being sent.
                            if (UsageReporter.this.pendingRecord.getExtra1() > 0) {
                                UsageReporter.this.uploadRecord(UsageReporter.this.pendingRecord);
                            }
                            UsageReporter.this.pendingRecord = null;
                        }
                    }
                    // Runs on every tick, so the file either mirrors the current total or is
                    // removed when there is none.
                    UsageReporter.this.savePending();
                }
                // Same lock as writeRecord, so a flush never overlaps a write or a rotation.
                synchronized (UsageReporter.this.logDir) {
                    try {
                        if (UsageReporter.this.logStream != null) {
                            // Pushes buffered lines to the file every 30 seconds, limiting what is
                            // lost if the process ends before the stream is closed.
                            UsageReporter.this.logStream.flush();
                        }
                    } catch (IOException ex) {
                        UsageReporter.this.logger.error(ex);
                    }
                }
            }
        }, refreshPeriodMillis, refreshPeriodMillis);
    }

    /**
     * Overwrites the temp file with the full serialized pending record, or removes the file when
     * there is none. Callers that already hold the pendingFile monitor simply re-enter it.
     */
    private void savePending() {
        synchronized (this.pendingFile) {
            if (this.pendingRecord != null) {
                try {
                    FileOutputStream out = new FileOutputStream(this.pendingFile);
                    out.write(this.pendingRecord.toByteArray());
                    out.close();
                } catch (IOException ex) {
                    this.logger.error(ex);
                }
            } else if (this.pendingFile.exists()) {
                this.pendingFile.delete();
            }
        }
    }

    /**
     * The first call builds the instance and starts its timers. Later calls only swap the audio
     * source and keep the original context.
     */
    public static void init(Context context, AudioSource device) {
        if (instance == null) {
            instance = new UsageReporter(context, device);
        } else {
            instance.setGlassesState(device);
        }
    }

    /**
     * Restores the record saved by savePending and deletes the file once it parses. A protobuf
     * parse failure is also an IOException, so a corrupt file leaves pendingRecord null, and the
     * next refresh tick's savePending then removes the file.
     */
    private void loadPending() {
        synchronized (this.pendingFile) {
            if (this.pendingFile.exists() && this.pendingFile.length() > 0) {
                byte[] data = new byte[(int) this.pendingFile.length()];
                try {
                    FileInputStream in = new FileInputStream(this.pendingFile);
                    in.read(data);
                    in.close();
                    this.pendingRecord = Usage.UsageRecord.parseFrom(data);
                    this.pendingFile.delete();
                } catch (IOException ex) {
                    this.pendingRecord = null;
                    this.logger.error(ex);
                }
            }
        }
    }

    /**
     * Status records skip the log files and go straight to the uploader on every refresh tick; the
     * engine field is fixed here.
     */
    private void reportStatus() {
        uploadRecord(Usage.UsageRecord.newBuilder()
                .setType(Usage.UsageRecord.TYPE.TYPE_STATUS)
                .setEngine(Usage.UsageRecord.ENGINE.ENGINE_MICROSOFT)
                .setNetwork(this.networkType)
                .setGlassesOn(this.glassesState != null && this.glassesState.isConnected())
                .setTime(System.currentTimeMillis())
                .setDeviceID(this.deviceId)
                .setGlassesID(SettingsStore.getLastDevice(this.appContext))
                .setAppVersion("1.1.3-release")
                .setDeviceVersion(SettingsStore.getLastDeviceVersion(this.appContext))
                .build());
    }

    /**
     * Maps the active network to a record value. An active network that is neither mobile nor
     * Wi-Fi leaves the previous value unchanged. No active network, or no connectivity service,
     * gives NONE.
     */
    private void updateNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    networkType = Usage.UsageRecord.NET_TYPE.NET_TYPE_MOBILE;
                } else if (ConnectivityManager.TYPE_WIFI == info.getType()) {
                    networkType = Usage.UsageRecord.NET_TYPE.NET_TYPE_WIFI;
                }
            } else {
                networkType = Usage.UsageRecord.NET_TYPE.NET_TYPE_NONE;
            }
        } else {
            networkType = Usage.UsageRecord.NET_TYPE.NET_TYPE_NONE;
        }
    }

    /**
     * Called by writeRecord with the logDir monitor held, and once from the constructor. A new
     * file opens when there is no stream, when more than 2 MB was written, or when something was
     * written and the file is over a minute old; an empty file is never rotated by age. Example: a
     * file started at T with 500 characters written is replaced by a write at T plus 61 s. Returns
     * whether a stream is available.
     */
    private boolean ensureLogFile() {
        if (this.logStream == null ||
                this.bytesWritten > 2 * 1024 * 1024 || // 2MB
                (this.bytesWritten > 0 && (System.currentTimeMillis() - this.fileStartMillis) > rotateIntervalMillis)) {
            if (this.logStream != null) {
                try {
                    this.logStream.close();
                } catch (IOException ex) {
                    this.logger.error(ex);
                }
            }
            // The new time becomes the file name and is what the scan compares against to skip the
            // open file.
            this.fileStartMillis = System.currentTimeMillis();
            this.bytesWritten = 0;
            try {
                File file = new File(this.logDir, fileStartMillis + ".log");
                this.logStream = new BufferedOutputStream(new FileOutputStream(file));
            } catch (IOException ex) {
                this.logger.error(ex);
            }
        }
        return this.logStream != null;
    }

    /**
     * Sums character counts per engine, language and translate pair, turning null strings into ""
     * first so they match stored empty fields. Example: a pending record for engine A, "en", ""
     * holding 120 plus a matching call of 50 gives 170 with the original time. A following call
     * for engine B then sends the 170 record and starts a new one at 50.
     */
    private void accumulateStt(Usage.UsageRecord.ENGINE engine, String language, String translate, long chars) {
        if (language == null) {
            language = "";
        }
        if (translate == null) {
            translate = "";
        }
        synchronized (this.pendingFile) {
            try {
                if (this.pendingRecord == null) {
                    this.pendingRecord = Usage.UsageRecord.newBuilder()
                            .setType(Usage.UsageRecord.TYPE.TYPE_STT_DATA)
                            .setEngine(engine)
                            .setNetwork(this.networkType)
                            .setGlassesOn(this.glassesState != null && this.glassesState.isConnected())
                            .setTime(System.currentTimeMillis())
                            .setDeviceID(this.deviceId)
                            .setGlassesID(SettingsStore.getLastDevice(this.appContext))
                            .setAppVersion("1.1.3-release")
                            .setDeviceVersion(SettingsStore.getLastDeviceVersion(this.appContext))
                            .setLanguage(language)
                            .setTranslate(translate)
                            .setExtra1(chars)
                            .build();
                } else {
                    // Engines are compared by their numeric value; both language and translate are
                    // non-null by this point.
                    if (this.pendingRecord.getEngineValue() == engine.getNumber() &&
                            TextUtils.equals(this.pendingRecord.getLanguage(), language) &&
                            TextUtils.equals(this.pendingRecord.getTranslate(), translate)) {
                        // Protobuf messages are immutable, so the sum is stored by rebuilding; the
                        // creation time is kept, which drives expiry.
                        this.pendingRecord = this.pendingRecord.toBuilder().setExtra1(this.pendingRecord.getExtra1() + chars).build();
                    } else {
                        // The replaced total is sent before being overwritten, unless it is zero.
                        if (this.pendingRecord.getExtra1() > 0) {
                            this.uploadRecord(this.pendingRecord);
                        }
                        this.pendingRecord = Usage.UsageRecord.newBuilder()
                                .setType(Usage.UsageRecord.TYPE.TYPE_STT_DATA)
                                .setEngine(engine)
                                .setNetwork(this.networkType)
                                .setGlassesOn(this.glassesState != null && this.glassesState.isConnected())
                                .setTime(System.currentTimeMillis())
                                .setDeviceID(this.deviceId)
                                .setGlassesID(SettingsStore.getLastDevice(this.appContext))
                                .setAppVersion("1.1.3-release")
                                .setDeviceVersion(SettingsStore.getLastDeviceVersion(this.appContext))
                                .setLanguage(language)
                                .setTranslate(translate)
                                .setExtra1(chars)
                                .build();
                    }
                }
            } catch (Exception ex) {
                this.logger.error(ex);
            }
        }
    }

    /**
     * Calls made before init are dropped silently.
     */
    public static void accumulateIflytekStt(String language, String translate, long chars) {
        if (instance != null) {
            instance.accumulateStt(Usage.UsageRecord.ENGINE.ENGINE_IFLYTEK, language, translate, chars);
        }
    }

    public static void accumulateMicrosoftStt(String language, String translate, long chars) {
        if (instance != null) {
            instance.accumulateStt(Usage.UsageRecord.ENGINE.ENGINE_MICROSOFT, language, translate, chars);
        }
    }

    private void setGlassesState(AudioSource device) {
        this.glassesState = device;
    }

    /**
     * Sends one record at once, bypassing the log files. The index returned by upload is not
     * stored, so onUploadComplete tells its callback apart from the file upload's.
     */
    private void uploadRecord(Usage.UsageRecord record) {
        if (Usage.UsageRecord.TYPE.TYPE_STATUS.equals(record.getType())) {
            this.logger.info("↑ Status");
        } else if (Usage.UsageRecord.TYPE.TYPE_STT_DATA.equals(record.getType())) {
            this.logger.info("↑ STT Data: " + record.getExtra1());
        } else {
            this.logger.info("↑ " + record.getType().name());
        }
        JsonArray items = new JsonArray();
        // The payload is the encrypted serialized record in URL-safe Base64, without padding or
        // line breaks.
        items.add(this.uploader.createItem(record.getTypeValue(),
                record.getEngineValue(),
                record.getTime(),
                Base64.encodeToString(AESUtils.encrypt(record.toByteArray()), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)));
        this.uploader.upload(items);
    }

    /**
     * Appends one record as a text line "time type engine payload". URL-safe Base64 without
     * wrapping contains no spaces or newlines, so the scan can split each line on spaces into
     * exactly four fields.
     */
    private void writeRecord(Usage.UsageRecord record) {
        byte[] data = record.toByteArray();
        StringBuilder builder = new StringBuilder();
        builder.append(record.getTime())
                .append(" ")
                .append(record.getTypeValue())
                .append(" ")
                .append(record.getEngineValue())
                .append(" ")
                .append(Base64.encodeToString(AESUtils.encrypt(data), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        // The line goes to the app log before the file, so it is logged even when no file can be
        // opened.
        this.logger.info(builder.toString());
        synchronized (this.logDir) {
            // Rotation is checked before every write, so each line lands in a file that was within
            // the size and age limits just before.
            if (this.ensureLogFile()) {
                // Counted before writing, so a failed write still counts toward the 2 MB limit;
                // the newline is not counted.
                this.bytesWritten += builder.length();
                try {
                    this.logStream.write(builder.toString().getBytes(StandardCharsets.UTF_8));
                    this.logStream.write('\n');
                } catch (IOException ex) {
                    this.logger.error(ex);
                }
            } else {
                this.logger.error("Can not access log file.");
            }
        }
    }

    /**
     * Records one text-to-speech event; dropped before init or when the text is empty.
     */
    public static void reportIflytekTts(String language, String voice, String text) {
        if (instance != null) {
            instance.recordTts(Usage.UsageRecord.ENGINE.ENGINE_IFLYTEK, language, voice, text);
        }
    }

    public static void reportGoogleTts(String language, String voice, String text) {
        if (instance != null) {
            instance.recordTts(Usage.UsageRecord.ENGINE.ENGINE_GOOGLE, language, voice, text);
        }
    }

    public static void reportMicrosoftTts(String language, String voice, String text) {
        if (instance != null) {
            instance.recordTts(Usage.UsageRecord.ENGINE.ENGINE_MICROSOFT, language, voice, text);
        }
    }

    /**
     * offset and duration end up in extra1 and extra2.
     */
    public static void reportMicrosoftStt(String language, String translate, String text, String textTrans, long offset, long duration) {
        if (instance != null) {
            instance.recordStt(Usage.UsageRecord.ENGINE.ENGINE_MICROSOFT, language, translate, text, textTrans, offset, duration);
        }
    }

    /**
     * No translated text or timing is supplied, so those fields become "" and 0.
     */
    public static void reportIflytekStt(String language, String translate, String text) {
        if (instance != null) {
            instance.recordStt(Usage.UsageRecord.ENGINE.ENGINE_IFLYTEK, language, translate, text, "", 0, 0);
        }
    }

    /**
     * sttEngine and detectSource end up in extra1 and extra2.
     */
    public static void reportMicrosoftPtt(String language, String translate, String text, String textTrans, long sttEngine, long detectSource) {
        if (instance != null) {
            instance.recordPtt(Usage.UsageRecord.ENGINE.ENGINE_MICROSOFT, language, translate, text, textTrans, sttEngine, detectSource);
        }
    }

    public static void reportIflytekPtt(String language, String translate, String text) {
        if (instance != null) {
            instance.recordPtt(Usage.UsageRecord.ENGINE.ENGINE_IFLYTEK, language, translate, text, "", 0, 0);
        }
    }

    /**
     * Builds one PTT record and appends it to the log file. It is skipped when both texts are
     * empty, and null strings are stored as "". Any exception while building or writing is logged,
     * and the event is lost.
     */
    private void recordPtt(Usage.UsageRecord.ENGINE engine, String language, String translate, String text, String textTrans, long sttEngine, long detectSource) {
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(textTrans)) {
            return;
        }
        try {
            Usage.UsageRecord record = Usage.UsageRecord.newBuilder()
                    .setType(Usage.UsageRecord.TYPE.TYPE_PTT)
                    .setEngine(engine)
                    .setNetwork(this.networkType)
                    .setGlassesOn(this.glassesState != null && this.glassesState.isConnected())
                    .setTime(System.currentTimeMillis())
                    .setDeviceID(this.deviceId)
                    .setGlassesID(SettingsStore.getLastDevice(this.appContext))
                    .setAppVersion("1.1.3-release")
                    .setDeviceVersion(SettingsStore.getLastDeviceVersion(this.appContext))
                    .setLanguage(null == language ? "" : language)
                    .setTranslate(null == translate ? "" : translate)
                    .setData1(null == text ? "" : text)
                    .setData2(null == textTrans ? "" : textTrans)
                    .setExtra1(sttEngine)
                    .setExtra2(detectSource)
                    .build();
            this.writeRecord(record);
        } catch (Exception ex) {
            this.logger.error(ex);
        }
    }

    /**
     * Same shape as recordPtt but typed STT, with offset and duration in the extra fields.
     */
    private void recordStt(Usage.UsageRecord.ENGINE engine, String language, String translate, String text, String textTrans, long offset, long duration) {
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(textTrans)) {
            return;
        }
        try {
            Usage.UsageRecord record = Usage.UsageRecord.newBuilder()
                    .setType(Usage.UsageRecord.TYPE.TYPE_STT)
                    .setEngine(engine)
                    .setNetwork(this.networkType)
                    .setGlassesOn(this.glassesState != null && this.glassesState.isConnected())
                    .setTime(System.currentTimeMillis())
                    .setDeviceID(this.deviceId)
                    .setGlassesID(SettingsStore.getLastDevice(this.appContext))
                    .setAppVersion("1.1.3-release")
                    .setDeviceVersion(SettingsStore.getLastDeviceVersion(this.appContext))
                    .setLanguage(null == language ? "" : language)
                    .setTranslate(null == translate ? "" : translate)
                    .setData1(null == text ? "" : text)
                    .setData2(null == textTrans ? "" : textTrans)
                    .setExtra1(offset)
                    .setExtra2(duration)
                    .build();
            this.writeRecord(record);
        } catch (Exception ex) {
            this.logger.error(ex);
        }
    }

    /**
     * Needs non-empty text. The voice goes in data1 and the text in data2, and no translate target
     * is set.
     */
    private void recordTts(Usage.UsageRecord.ENGINE engine, String language, String voice, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        try {
            Usage.UsageRecord record = Usage.UsageRecord.newBuilder()
                    .setType(Usage.UsageRecord.TYPE.TYPE_TTS)
                    .setEngine(engine)
                    .setNetwork(this.networkType)
                    .setGlassesOn(this.glassesState != null && this.glassesState.isConnected())
                    .setTime(System.currentTimeMillis())
                    .setDeviceID(this.deviceId)
                    .setGlassesID(SettingsStore.getLastDevice(this.appContext))
                    .setAppVersion("1.1.3-release")
                    .setDeviceVersion(SettingsStore.getLastDeviceVersion(this.appContext))
                    .setLanguage(null == language ? "" : language)
                    .setData1(null == voice ? "" : voice)
                    .setData2(text)
                    .build();
            this.writeRecord(record);
        } catch (Exception ex) {
            this.logger.error(ex);
        }
    }

    @Override
    public synchronized void onUploadComplete(int index, boolean success) {
        // Only the file upload's own result counts here; direct uploads of single records end
        // here too. A failed upload keeps the file so a later scan retries it. The busy flag is
        // cleared in both cases.
        if (index != this.uploadingIndex) {
            return;
        }
        if (success) {
            if (this.uploadingFile != null) {
                this.logger.info("Remove " + this.uploadingFile.getName());
                this.uploadingFile.delete();
                this.uploadingFile = null;
            }
        }
        this.uploading = false;
    }

    @Override
    protected void finalize() throws Throwable {
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
        if (this.scanTimer != null) {
            this.scanTimer.cancel();
            this.scanTimer = null;
        }
        super.finalize();
    }
}
