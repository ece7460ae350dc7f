// Stand-in for the iFlytek MSC SDK (not served by any registry): SpeechRecognizer, written from the
// app's calls. The speech is recognised by Debian's pocketsphinx (pocketsphinx_continuous with the
// pocketsphinx-en-us model), so only the language "en_us" is served.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One session at a time takes the audio given to writeAudio (16-bit mono PCM at sample_rate). Each
 * session streams it into its own pocketsphinx process on a worker thread; every utterance that
 * pocketsphinx prints becomes a result, and a last empty result with "ls" true closes the session.
 * The session's audio ends at stopListening or when vad_eos ms of silence follow speech
 * (onEndOfSpeech). Callbacks are posted to the main thread.
 */
public class SpeechRecognizer {

    /** The request can't be served (here: no model for the language); callers don't retry it. */
    private static final int ERROR_NOT_SERVED = 11201;
    /** The engine can't be reached (here: the pocketsphinx process failed). */
    private static final int ERROR_ENGINE = 20001;
    /** A frame whose RMS is above this counts as speech. */
    private static final int SPEECH_RMS = 300;

    private static SpeechRecognizer instance;

    private final Handler handler;
    private final HashMap<String, String> params = new HashMap<>();
    private Session session;
    private volatile boolean destroyed;

    private SpeechRecognizer(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Returns the one recognizer, or null before SpeechUtility.createUtility.
     */
    public static synchronized SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        if (!SpeechUtility.exists()) {
            return null;
        }
        if (instance == null) {
            instance = new SpeechRecognizer(context);
        }
        if (listener != null) {
            instance.handler.post(() -> listener.onInit(0));
        }
        return instance;
    }

    /**
     * "params" with null clears every parameter; a null value clears one.
     */
    public synchronized boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            params.clear();
        } else if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
        return true;
    }

    private int intParameter(String key, int fallback) {
        try {
            return Integer.parseInt(params.get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Ends the audio of an open session and opens a new one; returns 0 or an error code.
     */
    public synchronized int startListening(RecognizerListener listener) {
        if (destroyed) {
            return ERROR_ENGINE;
        }
        if (session != null) {
            session.endAudio();
        }
        // An unset language is served as en_us in this stub, while the iFlytek SDK takes zh_cn
        // when no language is set.
        String language = params.get("language");
        if (language != null && !"en_us".equalsIgnoreCase(language)) {
            session = null;
            post(() -> listener.onError(new SpeechError(ERROR_NOT_SERVED,
                    "No speech model for language " + language)));
            return ERROR_NOT_SERVED;
        }
        // audio_source is never read here: a session only takes audio from writeAudio, while the
        // iFlytek SDK records from the microphone unless audio_source is -1.
        session = new Session(listener, intParameter("sample_rate", 16000), intParameter("vad_eos", 2000));
        session.setDaemon(true);
        session.start();
        return 0;
    }

    /**
     * Gives the open session audio; returns 0, or an error code when no session is open.
     */
    public synchronized int writeAudio(byte[] buffer, int offset, int length) {
        if (session == null) {
            return ERROR_ENGINE;
        }
        session.write(buffer, offset, length);
        return 0;
    }

    /**
     * Ends the session's audio; its remaining results still come.
     */
    public synchronized void stopListening() {
        if (session != null) {
            session.endAudio();
            session = null;
        }
    }

    /**
     * Stops the open session's engine; no more callbacks come from any session.
     */
    public boolean destroy() {
        synchronized (SpeechRecognizer.class) {
            if (instance == this) {
                instance = null;
            }
        }
        synchronized (this) {
            destroyed = true;
            if (session != null) {
                session.endAudio();
                session = null;
            }
        }
        return true;
    }

    private void post(Runnable callback) {
        handler.post(() -> {
            if (!destroyed) {
                callback.run();
            }
        });
    }

    private class Session extends Thread {
        private final RecognizerListener listener;
        private final int sampleRate;
        private final int eosMs;
        private final LinkedBlockingQueue<byte[]> audio = new LinkedBlockingQueue<>();
        private final byte[] end = new byte[0];
        private boolean ended;
        private boolean speech;
        private int silenceMs;
        private long frameSum;
        private int frameCount;
        private volatile Process process;
        private int sn;

        Session(RecognizerListener listener, int sampleRate, int eosMs) {
            this.listener = listener;
            this.sampleRate = sampleRate;
            this.eosMs = eosMs;
        }

        /**
         * Runs on the writer's thread: queues the audio and finds speech in 10 ms frames.
         */
        void write(byte[] buffer, int offset, int length) {
            if (ended) {
                return;
            }
            byte[] copy = new byte[length];
            System.arraycopy(buffer, offset, copy, 0, length);
            audio.add(copy);
            long sum = 0;
            int frame = sampleRate / 100;
            for (int i = 0; i + 1 < length; i += 2) {
                int sample = (short) ((copy[i] & 0xFF) | (copy[i + 1] << 8));
                sum += (long) sample * sample;
                frameSum += (long) sample * sample;
                if (++frameCount == frame) {
                    boolean loud = frameSum / frame > SPEECH_RMS * SPEECH_RMS;
                    frameSum = 0;
                    frameCount = 0;
                    if (loud && !speech) {
                        speech = true;
                        post(listener::onBeginOfSpeech);
                    }
                    silenceMs = loud ? 0 : silenceMs + 10;
                    if (speech && silenceMs >= eosMs) {
                        endAudio();
                        post(listener::onEndOfSpeech);
                        break;
                    }
                }
            }
            // 0 for silence up to 30 at full scale, 1 per 2 dB
            double rms = Math.sqrt((double) sum / Math.max(1, length / 2));
            int volume = (int) Math.max(0, Math.min(30, (20 * Math.log10(Math.max(rms, 1) / 32768) + 60) / 2));
            post(() -> listener.onVolumeChanged(volume, copy));
        }

        void endAudio() {
            if (!ended) {
                ended = true;
                audio.add(end);
            }
            if (destroyed && process != null) {
                process.destroy();
            }
        }

        @Override
        public void run() {
            try {
                process = new ProcessBuilder("pocketsphinx_continuous", "-infile", "/dev/stdin",
                        "-samprate", Integer.toString(sampleRate), "-logfn", "/dev/null")
                        .redirectError(ProcessBuilder.Redirect.to(new File("/dev/null")))
                        .start();
                if (destroyed) {
                    process.destroy();
                }
                Thread reader = new Thread(this::readResults);
                reader.setDaemon(true);
                reader.start();
                try (OutputStream in = process.getOutputStream()) {
                    for (byte[] block = audio.take(); block != end; block = audio.take()) {
                        in.write(block);
                    }
                }
                reader.join();
                int code = process.waitFor();
                if (code == 0) {
                    deliver(true, new JSONArray());
                } else {
                    post(() -> listener.onError(new SpeechError(ERROR_ENGINE, "pocketsphinx exited with " + code)));
                }
            } catch (IOException | InterruptedException | JSONException e) {
                post(() -> listener.onError(new SpeechError(ERROR_ENGINE, "pocketsphinx: " + e)));
            }
        }

        /**
         * Each line pocketsphinx prints is one utterance; its words keep their spaces, as the
         * caller joins the words as they are.
         */
        private void readResults() {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    String[] words = line.trim().split("\\s+");
                    if (words[0].isEmpty()) {
                        continue;
                    }
                    JSONArray ws = new JSONArray();
                    for (int i = 0; i < words.length; i++) {
                        String word = (i > 0 || sn > 0) ? " " + words[i] : words[i];
                        ws.put(new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", word))));
                    }
                    deliver(false, ws);
                }
            } catch (IOException | JSONException e) {
                // the process was stopped; run() reports its exit
            }
        }

        private void deliver(boolean last, JSONArray ws) throws JSONException {
            RecognizerResult result = new RecognizerResult(
                    new JSONObject().put("sn", ++sn).put("ls", last).put("ws", ws).toString());
            post(() -> listener.onResult(result, last));
        }
    }
}
