package com.melsalio.host.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melsalio.host.SettingsStore;
import com.melsalio.logger.ErrorLogStore;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the logs ErrorLogStore keeps, with a message, to the log server (POST &lt;server&gt;/log, JSON
 * {"deviceId", "message", "logs": [{"name", "text"}]}). The server's address is the setting
 * SettingsStore.getLogServer; while it is unset nothing is sent. Failures are logged below error
 * level, so that they make no new pending logs.
 */
public class LogSender {
    private static final Logger LOGGER = LoggerFactory.getLogger("LogSender");
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One shared client reuses connections; the timeouts bound how long a blocking send or post
     * can hang.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Blocking: run it off the main thread. The sent log files are deleted; when the server is
     * unset, unreachable or refuses, they are kept for the next send.
     */
    @SuppressLint("HardwareIds")
    public static void send(Context context, String message) {
        // Checked before takePendingLogs, so nothing is taken when there is nowhere to send.
        if (TextUtils.isEmpty(SettingsStore.getLogServer(context))) {
            LOGGER.info("No log server set");
            return;
        }
        File[] files = ErrorLogStore.takePendingLogs();
        JsonArray logs = new JsonArray();
        for (File file : files) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                // Sized from the file's length; if the file shrinks meanwhile, readFully throws
                // and the file is skipped.
                byte[] text = new byte[(int) file.length()];
                in.readFully(text);
                JsonObject log = new JsonObject();
                log.addProperty("name", file.getName());
                log.addProperty("text", new String(text, StandardCharsets.UTF_8));
                logs.add(log);
            } catch (IOException e) {
                // A skipped file stays in files, so it is deleted as well when the post succeeds.
                LOGGER.warn("Read " + file.getName() + " failed", e);
            }
        }
        JsonObject body = new JsonObject();
        // ANDROID_ID is what the HardwareIds lint flags, hence the suppression on send.
        body.addProperty("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        body.addProperty("message", message);
        body.add("logs", logs);
        // Files are deleted only after the server accepts; otherwise they stay on disk for a later
        // send.
        if (post(context, "/log", body.toString())) {
            for (File file : files) {
                file.delete();
            }
            LOGGER.info("Sent " + files.length + " log files");
        }
    }

    /**
     * Posts JSON to a path of the log server and tells whether the server accepted it.
     */
    public static boolean post(Context context, String path, String json) {
        // A null context counts as no server, so callers get false instead of an exception.
        String server = context == null ? null : SettingsStore.getLogServer(context);
        if (TextUtils.isEmpty(server)) {
            LOGGER.info("No log server set");
            return false;
        }
        try {
            // A malformed server address throws IllegalArgumentException here, handled below like
            // a network failure.
            Request request = new Request.Builder().url(server + path).post(RequestBody.create(json, JSON)).build();
            // Closing the response returns its connection to the client's pool.
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    LOGGER.warn("Log server answered " + response.code() + " to " + path);
                }
                // Any 2xx code counts as accepted.
                return response.isSuccessful();
            }
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.warn("Post to " + server + path + " failed", e);
            return false;
        }
    }
}
