/*
 * Turns bytes fed from the command channel into text lines on its own thread. feed writes into a
 * 2048-byte ring buffer, and run pulls complete lines out through readLine. Lines starting with
 * the INFO prefix go to the MessageCallback with the prefix removed; all other lines go to the
 * LineListener. It must be launched through start, and stopReading ends the loop at the next empty
 * poll or line boundary.
 */
package com.melsalio.host.bluetooth;

import com.melsalio.host.util.ByteRingBuffer;

import java.io.ByteArrayOutputStream;

class LineReader extends Thread {
    private volatile boolean running;
    private final ByteRingBuffer lineBuffer = new ByteRingBuffer(2048);
    private final ByteArrayOutputStream lineBytes = new ByteArrayOutputStream();
    private LineListener listener;
    private MessageCallback infoListener;

    /**
     * Polls the ring buffer every 10 ms while it is empty. CR and LF both end a line and empty
     * lines are skipped, so "ok\r\n" yields the single line "ok". Returns null once stopped
     * without a complete line, discarding any partial bytes.
     */
    private String readLine() {
        lineBytes.reset();
        while (true) {
            int ch = lineBuffer.read();
            if (ch == -1) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                }
                if (!running) {
                    return null;
                }
            } else {
                byte b = (byte) (ch & 0xFF);
                if (b != '\n' && b != '\r') {
                    lineBytes.write(b);
                } else if (lineBytes.size() > 0) {
                    return new String(lineBytes.toByteArray());
                }
            }
        }
    }

    /**
     * Called on the command stream's listener thread, while readLine consumes the bytes on the
     * reader thread.
     */
    void feed(byte[] buffer, int offset, int length) {
        lineBuffer.write(buffer, offset, length);
    }

    public synchronized void stopReading() {
        running = false;
    }

    void setListener(LineListener listener) {
        this.listener = listener;
    }

    void setInfoListener(MessageCallback infoListener) {
        this.infoListener = infoListener;
    }

    @Override
    public void run() {
        while (running) {
            String line = readLine();
            if (line != null) {
                // 9 is the prefix length, so "#@!~INFO:{...}" passes "{...}" on.
                if (line.startsWith("#@!~INFO:")) {
                    if (infoListener != null) {
                        infoListener.onMessage(line.substring(9));
                    }
                } else {
                    LineListener listener = this.listener;
                    if (listener != null) {
                        listener.onLine(line);
                    }
                }
            }
        }
    }

    @Override
    public synchronized void start() {
        // running is set before the thread starts, so run does not exit at once.
        running = true;
        super.start();
    }
}
