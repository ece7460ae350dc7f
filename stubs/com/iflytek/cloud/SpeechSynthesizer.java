// Stand-in for the iFlytek MSC SDK (not served by any registry): SpeechSynthesizer, written from
// the app's calls. The text is spoken by Debian's flite, and sox turns it into 16-bit mono PCM at
// sample_rate with the speed, pitch and volume parameters.
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests run one after another on a worker thread; callbacks are posted to the main thread.
 * synthesizeToUri writes raw 16-bit little-endian mono PCM (no header) at sample_rate; startSpeaking
 * plays the same audio through an AudioTrack. speed, pitch and volume are 0..100 (50, 50 and 100
 * leave the voice as it is): speed and pitch scale the voice from 0.5 to 1.5 times, volume scales
 * the level. voice_name picks a flite voice (slt when flite has no voice of that name).
 */
public class SpeechSynthesizer {

    /** flite or sox failed. */
    private static final int ERROR_ENGINE = 20001;
    private static final List<String> VOICES = Arrays.asList("slt", "awb", "rms", "kal", "kal16");

    private static SpeechSynthesizer instance;

    private final Handler handler;
    private final File tempDir;
    private final HashMap<String, String> params = new HashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Counts startSpeaking, stopSpeaking and destroy; playback of an older count stops. */
    private volatile int generation;
    private volatile boolean destroyed;

    private SpeechSynthesizer(Context context) {
        handler = new Handler(context.getMainLooper());
        File cache = context.getCacheDir();
        tempDir = cache != null ? cache : new File(System.getProperty("java.io.tmpdir"));
    }

    /**
     * Returns the one synthesizer, or null before SpeechUtility.createUtility.
     */
    public static synchronized SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        if (!SpeechUtility.exists()) {
            return null;
        }
        if (instance == null) {
            instance = new SpeechSynthesizer(context);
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

    private synchronized String parameter(String key) {
        return params.get(key);
    }

    private int intParameter(String key, int fallback) {
        try {
            return Integer.parseInt(parameter(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Stops what is playing and plays the text.
     */
    public int startSpeaking(String text, SynthesizerListener listener) {
        int job = ++generation;
        worker.execute(() -> speak(job, text, listener));
        return 0;
    }

    /**
     * Writes the text's audio to path, then calls onCompleted.
     */
    public int synthesizeToUri(String text, String path, SynthesizerListener listener) {
        worker.execute(() -> {
            try {
                synthesize(text, new File(path));
                post(() -> listener.onBufferProgress(100, 0, text.length(), null));
                post(() -> listener.onCompleted(null));
            } catch (IOException | InterruptedException e) {
                post(() -> listener.onCompleted(new SpeechError(ERROR_ENGINE, e.getMessage())));
            }
        });
        return 0;
    }

    public void stopSpeaking() {
        ++generation;
    }

    public boolean destroy() {
        synchronized (SpeechSynthesizer.class) {
            if (instance == this) {
                instance = null;
            }
        }
        destroyed = true;
        ++generation;
        worker.shutdown();
        return true;
    }

    private void post(Runnable callback) {
        handler.post(() -> {
            if (!destroyed) {
                callback.run();
            }
        });
    }

    private void speak(int job, String text, SynthesizerListener listener) {
        if (job != generation) {
            return;
        }
        byte[] pcm;
        File file = new File(tempDir, "tts-" + job + ".pcm");
        try {
            synthesize(text, file);
            pcm = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(pcm);
            }
        } catch (IOException | InterruptedException e) {
            post(() -> listener.onCompleted(new SpeechError(ERROR_ENGINE, e.getMessage())));
            return;
        } finally {
            file.delete();
        }
        post(() -> listener.onBufferProgress(100, 0, text.length(), null));
        int rate = intParameter("sample_rate", 16000);
        int streamType = intParameter("stream_type", AudioManager.STREAM_MUSIC);
        int size = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(streamType, rate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 3200), AudioTrack.MODE_STREAM);
        track.play();
        post(listener::onSpeakBegin);
        // 100 ms blocks; progress is the share of audio handed to the track
        int block = rate / 10 * 2;
        for (int n = 0; n < pcm.length && job == generation; ) {
            int written = track.write(pcm, n, Math.min(block, pcm.length - n));
            if (written <= 0) {
                break;
            }
            n += written;
            int percent = (int) (100L * n / pcm.length);
            post(() -> listener.onSpeakProgress(percent, 0, text.length()));
        }
        boolean whole = job == generation;
        if (whole) {
            track.stop();
        } else {
            track.pause();
            track.flush();
        }
        track.release();
        if (whole) {
            post(() -> listener.onCompleted(null));
        }
    }

    /**
     * flite speaks the text into a WAV file; sox converts it into raw PCM at sample_rate.
     */
    private void synthesize(String text, File output) throws IOException, InterruptedException {
        String voice = parameter("voice_name");
        if (!VOICES.contains(voice)) {
            voice = "slt";
        }
        File wav = File.createTempFile("flite", ".wav", tempDir);
        try {
            run(Arrays.asList("flite", "-voice", voice, "-t", text, "-o", wav.getPath()));
            List<String> sox = new ArrayList<>(Arrays.asList("sox", wav.getPath(),
                    "-r", Integer.toString(intParameter("sample_rate", 16000)), "-c", "1", "-b", "16",
                    "-e", "signed-integer", "-L", "-t", "raw", output.getPath()));
            int speed = intParameter("speed", 50);
            int pitch = intParameter("pitch", 50);
            int volume = intParameter("volume", 100);
            if (speed != 50) {
                sox.addAll(Arrays.asList("tempo", "-s", Float.toString(1.0f + 0.01f * (speed - 50))));
            }
            if (pitch != 50) {
                double cents = 1200 * Math.log(1.0 + 0.01 * (pitch - 50)) / Math.log(2);
                sox.addAll(Arrays.asList("pitch", Long.toString(Math.round(cents))));
            }
            if (volume != 100) {
                sox.addAll(Arrays.asList("vol", Float.toString(volume / 100.0f)));
            }
            run(sox);
        } finally {
            wav.delete();
        }
    }

    private static void run(List<String> command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.to(new File("/dev/null")))
                .start();
        int code = process.waitFor();
        if (code != 0) {
            throw new IOException(command.get(0) + " exited with " + code);
        }
    }
}
