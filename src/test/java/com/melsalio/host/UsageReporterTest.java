package com.melsalio.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.melsalio.host.bluetooth.FakeBluetoothSppClient;
import com.melsalio.host.util.AESUtils;
import com.melsalio.logger.ErrorLogStore;
import com.melsalio.logserver.LogServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Usage records written to log files reach the log server encrypted. A file is removed only after
 * its own upload is accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageReporterTest {
    @Test
    public void recordsInLogFilesReachTheServerAndDecryptToTheReportedUsage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As on a device: the app is signed and has an Android id. AES is keyed as HostApplication
        // does.
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), 0);
        // Decrypting in this test uses the same AESUtils key, derived from this signature, as the
        // reporter uses to encrypt.
        info.signatures = new Signature[]{new Signature("3082019b30820104a00302010202044d5c8d3d")};
        shadowOf(pm).installPackage(info);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ErrorLogStore.init(app);
        AESUtils.initAlgorithm(app, pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString());

        // An earlier run left a finished file with no whole line in it.
        File logDir = new File(app.getExternalFilesDir(null), "iLog");
        // Fails if the directory already exists, so the only file at start is this one.
        assertTrue(logDir.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(logDir, "1.log"))) {
            out.write("1700000000000 2 0\n".getBytes("UTF-8"));
        }
        // A 1 MiB limit makes this server refuse the file of over 2 MB with 413; the other
        // server's 16 MiB limit accepts it.
        LogServer refusing = new LogServer(0, 1 << 20);
        LogServer server = new LogServer(0, 16 << 20);
        setServer(app, refusing.getUrl());

        UsageReporter.init(app, new FakeBluetoothSppClient());
        // A file over 2 MB is finished at the next record.
        StringBuilder text = new StringBuilder();
        // Stops at 69,566 copies of 23 characters, which is 1,600,018 characters.
        while (text.length() < 1600000) {
            text.append("Good morning everyone. ");
        }
        UsageReporter.reportMicrosoftTts("en-US", "Guy", text.toString());
        // This second record finishes the file that holds the large one.
        UsageReporter.reportMicrosoftTts("en-US", "Guy", "What time is it");

        // The first scan (after 10 s) gets past the unreadable file; the server refuses the
        // finished file's upload (over its size limit).
        await(() -> ShadowLog.getLogsForTag("DBug").stream().anyMatch(l -> l.msg.contains("answered 413 to /usage")));
        // A direct upload succeeds meanwhile: it must not remove the file whose own upload failed.
        UsageReporter.accumulateMicrosoftStt("en-US", "", 12);
        UsageReporter.accumulateIflytekStt("zh-CN", "", 5);
        await(() -> find(refusing, Usage.UsageRecord.TYPE.TYPE_STT_DATA) != null);
        // find returns the first STT_DATA record, so this depends on the Microsoft record (12)
        // arriving before the iFlytek one (5).
        assertEquals(12, find(refusing, Usage.UsageRecord.TYPE.TYPE_STT_DATA).getExtra1());

        // The next scan uploads the kept file where the server accepts it, then removes it.
        setServer(app, server.getUrl());
        await(() -> find(server, Usage.UsageRecord.TYPE.TYPE_TTS) != null);
        Usage.UsageRecord record = find(server, Usage.UsageRecord.TYPE.TYPE_TTS);
        assertEquals(Usage.UsageRecord.ENGINE.ENGINE_MICROSOFT, record.getEngine());
        assertEquals("en-US", record.getLanguage());
        assertEquals("Guy", record.getData1());
        // The whole text of 1.6 million characters arrives unchanged.
        assertEquals(text.toString(), record.getData2());
        assertEquals("a1b2c3d4", record.getDeviceID());
        // Exactly one .log file is left once the uploaded file is removed.
        await(() -> logDir.listFiles((d, name) -> name.endsWith(".log")).length == 1);
        refusing.stop();
        server.stop();
    }

    /**
     * The record of this type the server got, if any (status records may come too).
     */
    private static Usage.UsageRecord find(LogServer server, Usage.UsageRecord.TYPE type) {
        for (JsonObject item : server.getUsageItems()) {
            Usage.UsageRecord record = decrypt(item);
            if (record.getType() == type) {
                return record;
            }
        }
        return null;
    }

    private static Usage.UsageRecord decrypt(JsonObject item) {
        // IOException is turned into AssertionError so that find can be called inside a
        // BooleanSupplier.
        byte[] data = Base64.decode(item.get("data").getAsString(), Base64.URL_SAFE | Base64.NO_PADDING);
        try {
            return Usage.UsageRecord.parseFrom(AESUtils.decrypt(data));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void setServer(Application app, String url) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_log_server", url).commit();
    }

    /**
     * Waits in real time, 250 × 100 ms = 25 s at most, and checks once more so that a timeout
     * fails the assertion.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
