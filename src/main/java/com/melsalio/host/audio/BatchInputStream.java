/*
 * Base for streams that are filled by write and drained only by the array reads. A stream is open
 * from construction until close clears the shared open flag that subclasses check before reading.
 */
package com.melsalio.host.audio;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BatchInputStream extends InputStream {

    protected AtomicBoolean open;

    public BatchInputStream() {
        open = new AtomicBoolean(false);
        open.set(true);
    }

    public abstract void write(byte[] data, int offset, int count);

    @Override
    public final int read() {
        throw new RuntimeException("Only support batch read");
    }

    @Override
    public final void close() {
        open.compareAndSet(true, false);
    }

}
