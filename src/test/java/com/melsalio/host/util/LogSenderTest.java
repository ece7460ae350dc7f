/*
 * Logs an error and an uncaught thread crash into ErrorLogStore, then sends three times: with no
 * server URL, to a server that refuses, and to one that accepts. The pending logs must stay after
 * each failed send and be gone only once a server takes the body, which must carry both entries
 * and the given message.
 */
package com.melsalio.host.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.melsalio.logger.ErrorLogStore;
import com.melsalio.logger.LoggerFactory;
import com.melsalio.logserver.LogServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class LogSenderTest {
    @Test
    public void sendsErrorsAndCrashesWithTheMessageAndKeepsThemUntilAccepted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The store is set up before logging, so the error and the crash are both recorded.
        ErrorLogStore.init(app);
        LoggerFactory.getLogger("Disk").error("write failed", new IOException("no space left"));
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        crashing.start();
        // join makes sure the crash has been recorded before the store is checked.
        crashing.join();
        assertTrue(ErrorLogStore.hasPendingLogs());

        // No server set: nothing is sent, the logs stay.
        LogSender.send(app, "Exception");
        assertTrue(ErrorLogStore.hasPendingLogs());

        // The server refuses (body over its limit): the logs stay.
        LogServer refusing = new LogServer(0, 100);
        // A 100-byte limit is smaller than a body holding both logs, so this server refuses it.
        setServer(app, refusing.getUrl());
        LogSender.send(app, "Exception");
        assertTrue(ErrorLogStore.hasPendingLogs());
        assertTrue(refusing.getLogs().isEmpty());
        refusing.stop();

        LogServer server = new LogServer(0, 1 << 20);
        setServer(app, server.getUrl());
        LogSender.send(app, "The text was cut off");
        // Nothing polls here: the checks rely on send having finished its request when it returns.
        server.stop();
        assertFalse(ErrorLogStore.hasPendingLogs());
        assertEquals(1, server.getLogs().size());
        JsonObject body = server.getLogs().get(0);
        assertEquals("The text was cut off", body.get("message").getAsString());
        // The whole logs value as JSON text, so both entries can be searched at once.
        String logs = body.get("logs").toString();
        assertTrue(logs, logs.contains("[Disk] write failed") && logs.contains("no space left"));
        assertTrue(logs, logs.contains("CRASH in thread worker") && logs.contains("boom"));
    }

    private static void setServer(Context context, String url) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_log_server", url).commit();
    }
}
