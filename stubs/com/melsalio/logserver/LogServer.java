package com.melsalio.logserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the app's log server, which can't be had here (its address appears nowhere in the
 * code). A small HTTP server on 127.0.0.1 that keeps in memory what the app sends:
 * POST /log {"deviceId", "message", "logs": [{"name", "text"}]} (LogSender) and
 * POST /usage {"deviceId", "items": [{"type", "engine", "time", "data"}]} (LogUploader).
 * It answers 200 to a well-formed body, 400 to a malformed one, 413 to a body over its size
 * limit and 405 to another method. Point the setting key_log_server at getUrl().
 * Run alone: java -cp target/classes:&lt;gson jar&gt; com.melsalio.logserver.LogServer [port]
 */
public class LogServer {
    private final HttpServer server;
    private final long maxBodyBytes;
    private final List<JsonObject> logs = new ArrayList<>();
    private final List<JsonObject> usageItems = new ArrayList<>();

    /**
     * port 0 takes a free one.
     */
    public LogServer(int port, long maxBodyBytes) throws IOException {
        this.maxBodyBytes = maxBodyBytes;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/log", exchange -> handle(exchange, false));
        server.createContext("/usage", exchange -> handle(exchange, true));
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<JsonObject> getLogs() {
        return new ArrayList<>(logs);
    }

    public synchronized List<JsonObject> getUsageItems() {
        return new ArrayList<>(usageItems);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, boolean usage) throws IOException {
        int code;
        if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
        } else {
            byte[] body = read(exchange.getRequestBody());
            if (body == null) {
                code = 413;
            } else {
                code = store(new String(body, StandardCharsets.UTF_8), usage) ? 200 : 400;
            }
        }
        System.out.println("LogServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    /**
     * The body, or null when it is longer than the limit (read to its end all the same).
     */
    private byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.size() > maxBodyBytes ? null : out.toByteArray();
    }

    private synchronized boolean store(String json, boolean usage) {
        try {
            JsonObject body = JsonParser.parseString(json).getAsJsonObject();
            if (!usage) {
                if (!body.has("message") || !body.get("logs").isJsonArray()) {
                    return false;
                }
                logs.add(body);
                return true;
            }
            JsonArray items = body.getAsJsonArray("items");
            List<JsonObject> checked = new ArrayList<>();
            for (JsonElement element : items) {
                JsonObject item = element.getAsJsonObject();
                item.get("type").getAsInt();
                item.get("engine").getAsInt();
                item.get("time").getAsLong();
                item.get("data").getAsString();
                checked.add(item);
            }
            usageItems.addAll(checked);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static void main(String[] args) throws IOException {
        LogServer server = new LogServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, 16 * 1024 * 1024);
        System.out.println("LogServer listening on " + server.getUrl());
    }
}
