package com.melsalio.host.bluetooth;

import com.melsalio.host.audio.BatchInputStream;
import com.melsalio.host.audio.BuiltinAudioRecorder;
import com.melsalio.host.util.ByteRingBuffer;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;

class BadgeRemoteRecorder extends BatchInputStream {
    private final byte[] buffer = new byte[1024 * 1024 * 2];
    private final ByteRingBuffer ringBuffer;
    private final Logger logger = LoggerFactory.getLogger("BadgeRemoteRecorder");

    private final BadgeDataThread r;
    private final AtomicBoolean connected;
    private final AtomicBoolean usePhoneMic;

    private int readPos;
    private int pendingBytes;

    BadgeRemoteRecorder(BadgeDataThread r, boolean c, boolean m) {
        logger.info("Create");

        this.readPos = 0;
        this.pendingBytes = 0;
        this.r = r;

        connected = new AtomicBoolean(c);
        usePhoneMic = new AtomicBoolean(m);
        ringBuffer = new ByteRingBuffer(1024 * 1024 * 2);

        if (!c && m) {
            BuiltinAudioRecorder.getInstance().addConsumer(this);
        }
    }

    @Override
    public void write(byte[] data, int offset, int length) {
        ringBuffer.write(data, offset, length);
    }

    public void setConnected(boolean yep) {
        logger.info("setConnected " + yep);
        connected.set(yep);

        if (!connected.get() && usePhoneMic.get()) {
            BuiltinAudioRecorder.getInstance().addConsumer(this);
        } else {
            BuiltinAudioRecorder.getInstance().removeConsumer(this);
        }
    }

    @Override
    public int read(byte[] buf) {
        return read(buf, 0, buf.length);
    }

    @Override
    public int read(byte[] buf, int offset, int rq) {
        if (!open.get()) {
            return 0;
        }

        if (!connected.get()) {
            /*  Use local data  */
            if (usePhoneMic.get()) {
                return ringBuffer.read(buf, offset, rq);
            }
        } else {
			/*  Use remote service  */
            if (pendingBytes == 0) {
                /*  No pending data */
                SampleBuffer b = r.pollFrame();
                if (null == b) {
                    /*  No data ready   */
                    return 0;
                } else {
                    int bytes = Math.min(rq, b.position);
                    System.arraycopy(b.data, 0, buf, offset, bytes);

                    if (b.position > rq) {
                        readPos = 0;
                        pendingBytes = b.position - rq;
                        System.arraycopy(b.data, rq, buffer, 0, pendingBytes);
                    }

                    r.recycleFrame(b);

                    return bytes;
                }
            } else if (pendingBytes >= rq) {
                System.arraycopy(buffer, readPos, buf, offset, rq);
                readPos += rq;
                pendingBytes -= rq;
                if (pendingBytes == 0) {
                    readPos = 0;
                }
                return rq;
            } else if (pendingBytes < rq) {
                /*  Partial data available  */
                int need = rq - pendingBytes;

                System.arraycopy(buffer, readPos, buf, offset, pendingBytes);

                readPos = 0;

                int ret = pendingBytes;
                pendingBytes = 0;

                /*  Fill the tail   */
                SampleBuffer b = r.pollFrame();
                if (null == b) {
                    /*  No more data    */
                    return ret;
                } else {
                    int required = Math.min(need, b.position);
                    System.arraycopy(b.data, 0, buf, offset + ret, required);

                    if (b.position > need) {
                        readPos = 0;
                        pendingBytes = b.position - need;
                        System.arraycopy(b.data, need, buffer, 0, pendingBytes);
                    }

                    r.recycleFrame(b);

                    return ret + required;
                }
            }
        }

        return 0;
    }

    public void setUsePhoneMic(boolean m) {
        logger.info("setUsePhoneMIC " + m);
        usePhoneMic.set(m);
        if (!connected.get() && usePhoneMic.get()) {
            BuiltinAudioRecorder.getInstance().addConsumer(this);
        } else {
            BuiltinAudioRecorder.getInstance().removeConsumer(this);
        }
    }
}
