package com.melsalio.host.upload;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melsalio.host.util.LogSender;
import com.melsalio.logger.ErrorLogStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Uploads batches of usage records to the log server (POST &lt;server&gt;/usage, JSON
 * {"deviceId", "items": [{"type", "engine", "time", "data"}]}, data being the record's URL-safe
 * Base64 AES payload). Uploads run one at a time on a worker thread; each ends in the listener
 * with the index upload returned.
 */
public class LogUploader {
    public interface UploadListener {
        void onUploadComplete(int index, boolean success);
    }

    private final String deviceId;
    private final UploadListener listener;
    /**
     * A single worker runs uploads in call order and never two at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Indexes start at 0 and grow by one per upload call, whatever thread calls.
     */
    private final AtomicInteger nextIndex = new AtomicInteger();

    public LogUploader(String deviceId, UploadListener listener) {
        this.deviceId = deviceId;
        this.listener = listener;
    }

    public JsonObject createItem(int type, int engine, long timeMillis, String base64AesPayload) {
        JsonObject item = new JsonObject();
        item.addProperty("type", type);
        item.addProperty("engine", engine);
        item.addProperty("time", timeMillis);
        item.addProperty("data", base64AesPayload);
        return item;
    }

    /**
     * Queues the batch and returns at once with the index the listener will be called with.
     */
    public int upload(JsonArray batch) {
        int index = nextIndex.getAndIncrement();
        JsonObject body = new JsonObject();
        body.addProperty("deviceId", deviceId);
        body.add("items", batch);
        // Serialised here, so changes to batch after this call do not reach the upload.
        String json = body.toString();
        // The post blocks on the worker, and the listener runs there too, not on the caller's
        // thread. A null context or unset server gives success false.
        executor.execute(() -> listener.onUploadComplete(index, LogSender.post(ErrorLogStore.getContext(), "/usage", json)));
        return index;
    }
}
