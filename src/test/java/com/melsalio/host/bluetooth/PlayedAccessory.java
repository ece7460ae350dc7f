package com.melsalio.host.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.melsalio.host.AppStart;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Plays a bonded accessory (the badge or the glasses) over Robolectric's Bluetooth shadows; the
 * device itself is not rebuilt. Named in robolectric.properties: Robolectric hands every RFCOMM
 * service the same socket, where the accessory has one link per service UUID (the glasses three),
 * so each UUID gets its own ShadowBluetoothSocket here. A link's input is fed with what the
 * accessory sends and its output is read for what the app sends.
 */
@Implements(BluetoothDevice.class)
public class PlayedAccessory extends ShadowBluetoothDevice {
    private static final Map<UUID, Link> links = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        return links.computeIfAbsent(uuid, u -> new Link()).socket;
    }

    /** Bonds an accessory of that name to the phone's adapter, as the user paired it. */
    public static BluetoothDevice bond(String name) {
        links.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** The link the app connected for that service, once it has. */
    public static Link link(UUID uuid) {
        await(() -> links.containsKey(uuid) && links.get(uuid).socket.isConnected());
        return links.get(uuid);
    }

    /** One RFCOMM link: what the app sent on it, and the accessory's part. */
    public static final class Link {
        final BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        private final StringBuffer heard = new StringBuffer();
        private final OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        private volatile String request;
        private volatile Iterator<byte[]> answers;

        private Link() {
            Thread device = new Thread(this::listen, "PlayedAccessory");
            device.setDaemon(true);
            device.start();
        }

        /** Reads the app's output; answers each request with the next answer (as the device's own thread). */
        private void listen() {
            InputStream fromApp = shadowOf(socket).getOutputStreamSink();
            byte[] buffer = new byte[4096];
            int requests = 0;
            try {
                for (int n; (n = fromApp.read(buffer)) > 0; ) {
                    heard.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
                    while (request != null && count(request) > requests) {
                        requests++;
                        send(answers.next());
                    }
                }
            } catch (IOException | RuntimeException e) {
                // The link is gone.
            }
        }

        /** How many times the app has sent the text. */
        public int count(String text) {
            int count = 0;
            for (int i = heard.indexOf(text); i >= 0; i = heard.indexOf(text, i + 1)) {
                count++;
            }
            return count;
        }

        /** What the app has sent so far (bytes as ISO-8859-1 characters). */
        public String heard() {
            return heard.toString();
        }

        /** Waits until the app has sent the text, at most 30 s. */
        public void awaitHeard(String text) {
            await(() -> heard.indexOf(text) >= 0);
        }

        /** From now on each request the app sends is answered with the next of the answers. */
        public void answer(String request, Iterator<byte[]> answers) {
            this.answers = answers;
            this.request = request;
        }

        public synchronized void send(byte[] data) {
            try {
                toApp.write(data);
                toApp.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public void sendLine(String line) {
            send((line + "\n").getBytes(StandardCharsets.UTF_8));
        }

        /** The accessory goes away: the link ends and no new one connects. */
        public void drop() throws IOException {
            socket.close();
            toApp.close();
        }
    }

    /** The badge's audio frame (BadgeDataThread.readFrame): its size counts 17 bytes of framing. */
    public static byte[] badgeFrame(int type, int index, byte[] payload) {
        return ByteBuffer.allocate(payload.length + 17).put(new byte[] {0, 1, 2, 3}).put((byte) type)
                .putInt(payload.length + 17).putShort((short) index).putShort((short) 0)
                .put(payload).put(new byte[] {3, 2, 1, 0}).array();
    }

    /** The glasses' data frame (DataThread.readFrame): type first, its size counts 15 bytes of framing. */
    public static byte[] glassesFrame(int type, int index, byte[] payload) {
        return ByteBuffer.allocate(payload.length + 15).put((byte) type).put(new byte[] {0, 1, 2, 3})
                .putInt(payload.length + 15).putShort((short) index)
                .put(payload).put(new byte[] {3, 2, 1, 0}).array();
    }

    /** The frames of a device that sends its audio in pieces of the given size as it records, then empty frames. */
    public static Iterator<byte[]> recording(byte[] audio, int size, long millisEach, Framer framer) {
        return new Iterator<byte[]>() {
            private long start;
            private int index;

            @Override
            public boolean hasNext() {
                return true;
            }

            @Override
            public byte[] next() {
                if (index == 0) {
                    start = System.currentTimeMillis();
                }
                long wait = start + index * millisEach - System.currentTimeMillis();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                int from = Math.min(index * size, audio.length);
                return framer.frame(index++, Arrays.copyOfRange(audio, from, Math.min(from + size, audio.length)));
            }
        };
    }

    public interface Framer {
        byte[] frame(int index, byte[] payload);
    }

    /**
     * flite's voice speaking the sentence at 16 kHz mono with silence around it, as sox writes it
     * in the given type ("raw" is 16-bit PCM): at a level a microphone hears (the badge's gain
     * control distorts louder speech) and without dither (pocketsphinx's result varies with it).
     */
    public static byte[] speech(String sentence, String type) throws Exception {
        return speech(sentence, type, 16000);
    }

    /** The same at the given sample rate. */
    public static byte[] speech(String sentence, String type, int rate) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File wav = new File(dir, "speech.wav");
        File out = new File(dir, "speech." + type);
        run("flite", "-voice", "slt", "-t", sentence, "-o", wav.getPath());
        run("sox", wav.getPath(), "-r", Integer.toString(rate), "-c", "1", "-b", "16", "-e", "signed-integer", "-L", "-D", "-t", type, out.getPath(), "pad", "1", "2", "vol", "0.5");
        return Files.readAllBytes(out.toPath());
    }

    private static void run(String... command) throws Exception {
        assertEquals(String.join(" ", command), 0, new ProcessBuilder(command).start().waitFor());
    }

    /** Runs the app until the check holds, for at most 30 s. */
    public static void await(BooleanSupplier check) {
        for (int i = 0; i < 150 && !check.getAsBoolean(); i++) {
            AppStart.run(200);
        }
        assertTrue(check.getAsBoolean());
    }
}
