/*
 * Keeps one RFCOMM connection to a Bluetooth device as a state machine that moves IDLE →
 * CONNECTING → CONNECTED → DISCONNECTING and, while running is true, back to CONNECTING after a
 * pause. Each connect attempt runs on a new thread inside an RxJava Single with a 15-second
 * timeout, and its result is handled on the Android main thread. Once connected, two Flowables
 * start: one reads the socket and hands chunks to the DataListener, and the other drains chunks
 * queued by write onto the socket's output stream. When a read fails or ends, both sources are
 * torn down and the socket is closed, then the client reconnects or goes idle. start and stop
 * toggle running, and every state change is reported to the StateListener.
 */
package com.melsalio.host.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class BluetoothRfcommClient {

    enum ConnectionState {
        IDLE, CONNECTING, CONNECTED, DISCONNECTING
    }

    private final Logger logger;
    private final UUID uuid;
    private final boolean secure;
    private BluetoothSocket socket;
    private BluetoothDevice device;

    interface StateListener {
        void onStateChanged(ConnectionState state, BluetoothDevice device);
    }
    private StateListener stateListener;
    /**
     * onData runs on an io scheduler thread, and the chunk behind buffer goes back to the pool
     * right after the call, so a listener must copy any bytes it keeps.
     */
    interface DataListener {
        void onData(byte[] buffer, int offset, int size);
    }
    private DataListener dataListener;

    /**
     * Closing both sources makes their loops exit. Clearing pending drops unsent chunks, so data
     * queued before a disconnect is not written after a later reconnect.
     */
    private synchronized void clearConnected() {
        logger.info("clearConnectedState");
        if (inputSource != null) {
            inputSource.close();
            inputSource = null;
        }
        if (outputSource != null) {
            outputSource.close();
            outputSource.clearPending();
            outputSource = null;
        }
    }

    /**
     * Detaches the socket without closing it, so the closeSocket call inside clearConnecting
     * leaves the freshly connected socket open.
     */
    private synchronized void clearSocket() {
        socket = null;
    }

    /**
     * Disposes the running connect attempt, if any, and closes whatever socket that attempt left
     * in the shared field.
     */
    private synchronized void clearConnecting() {
        logger.info("clearConnectingState");
        if (connectSubscription != null) {
            connectSubscription.dispose();
            connectSubscription = null;
        }
        closeSocket();
    }

    /**
     * clearConnecting runs first to drop the finished attempt. It does not close sock, because
     * onSuccess already cleared the socket field.
     */
    private void enterConnected(BluetoothSocket sock) {
        logger.info("enterConnectedState");
        clearConnecting();
        state = ConnectionState.CONNECTED;
        notifyState(sock.getRemoteDevice());
        inputSource = new IncomingSource(sock);
        // The reader blocks in IncomingSource.subscribe on its own new thread. With DROP, chunks
        // emitted while downstream has no outstanding demand are discarded.
        Flowable.create(inputSource, BackpressureStrategy.DROP)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.newThread()).subscribe(new DisposableSubscriber<DataChunk>() {
                    @Override
                    public void onError(Throwable t) {
                        logger.error(" --> Connected State R onError: " + t.getMessage());
                        // A read error and an end of stream are treated the same way: both go to
                        // disconnecting, which reconnects while running is true.
                        enterDisconnecting(sock);
                    }
                    @Override
                    public void onComplete() {
                        logger.info(" --> Connected State R onComplete");
                        enterDisconnecting(sock);
                    }

                    @Override
                    public void onNext(DataChunk chunk) {
                        if (dataListener != null) {
                            dataListener.onData(chunk.data, 0, chunk.length);
                        }
                        // clearConnected may have nulled inputSource after this chunk was emitted;
                        // in that case the chunk is simply not returned to the pool.
                        if (inputSource != null)
                            inputSource.recycle(chunk);
                    }
                });
        // The writer polls the pending queue on a new thread and writes and flushes each chunk on
        // an io thread. Its errors are only logged, so reconnects are driven only by the reader.
        outputSource = new OutgoingSource();
        Flowable.create(outputSource, BackpressureStrategy.DROP)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new DisposableSubscriber<DataChunk>() {
            @Override
            public void onError(Throwable t) {
                logger.error(" --> Connected State W onError: " + t.getMessage());
            }
            @Override
            public void onComplete() {
                logger.info(" --> Connected State W onComplete");
            }

            @Override
            public void onNext(DataChunk chunk) {
                if (chunk != null) {
                    try {
                        // When the socket is no longer connected, the chunk is skipped but still
                        // recycled.
                        if (sock.isConnected()) {
                            OutputStream stream = sock.getOutputStream();
                            if (stream != null) {
                                stream.write(chunk.data, 0, chunk.length);
                                stream.flush();
                            }
                        }
                        if (outputSource != null)
                            outputSource.recycle(chunk);
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
            }
        });
    }

    /**
     * Closes only the socket held in the field. IOException on close is ignored so the field is
     * always cleared.
     */
    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {}
            socket = null;
        }
    }

    /**
     * Closes sock on a new thread, then decides on the main thread, using the value of running at
     * that moment, whether to reconnect after a delay or go idle. An error and a completion lead
     * to the same choice.
     */
    private void enterDisconnecting(BluetoothSocket sock) {
        logger.info("enterDisconnectingState");
        clearConnected();
        state = ConnectionState.DISCONNECTING;
        notifyState(sock != null? sock.getRemoteDevice() : null);
        Completable.create(s -> closeSocketAndComplete(sock, s))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onError(Throwable error) {
                        if (running)
                            enterConnecting(true);
                        else
                            enterIdle();
                    }
                    @Override
                    public void onComplete() {
                        if (running)
                            enterConnecting(true);
                        else
                            enterIdle();
                    }
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }
                });
    }

    /**
     * Only records and reports the state; callers release sources and sockets before calling this.
     */
    private void enterIdle() {
        logger.info("enterIdleState");
        state = ConnectionState.IDLE;
        notifyState(null);
    }

    /**
     * A fixed-capacity buffer that is reused through the recycle queues to avoid allocating a new
     * one per read or write. Incoming reads are at most 8192 bytes, so they always fit.
     */
    private static class DataChunk {
        final byte[] data = new byte[2097168];
        int length;

        /**
         * Copies min(size, capacity) bytes. length marks how many bytes are valid; bytes past it
         * are stale data from earlier use.
         */
        void fill(byte[] buffer, int offset, int size) {
            length = Math.min(size, 2097168);
            System.arraycopy(buffer, offset, data, 0, length);
        }
    }

    private class IncomingSource implements FlowableOnSubscribe<DataChunk>, Closeable {
        private final BluetoothSocket socket;
        private InputStream input;
        private final AtomicBoolean closed = new AtomicBoolean(false);
        private final LinkedBlockingQueue<DataChunk> recycled = new LinkedBlockingQueue<>();

        public IncomingSource(BluetoothSocket socket) {
            this.socket = socket;
        }

        /**
         * Loops until the source is closed, cancelled or disconnected. Each positive read is
         * copied into a pooled chunk, so recvBuffer can be reused for the next read at once.
         */
        @Override
        public void subscribe(FlowableEmitter<DataChunk> emitter) {
            try {
                input = socket.getInputStream();
                byte[] recvBuffer = new byte[8192];
                while (!closed.get() && !emitter.isCancelled() && socket.isConnected()) {
                    try {
                        int size = input.read(recvBuffer);
                        // A read that returns 0 or -1 emits nothing; the loop then re-checks its
                        // condition.
                        if (size > 0 && !emitter.isCancelled()) {
                            DataChunk chunk = recycled.poll();
                            if (chunk == null)
                                chunk = new DataChunk();
                            chunk.fill(recvBuffer, 0, size);
                            emitter.onNext(chunk);
                        }
                    } catch (Exception e) {
                        logger.error("Read socket failed", e);
                        if (!emitter.isCancelled())
                            emitter.onError(new Throwable("Socket I/O Error"));
                        return;
                    }
                }
                logger.info("Read socket end");
                if (!emitter.isCancelled())
                    emitter.onComplete();
            } catch (IOException e) {
                logger.error("Create input or output stream failed", e);
                if (!emitter.isCancelled())
                    emitter.onError(new Throwable("Get Input Stream"));
            }
        }

        @Override
        public void close() {
            closed.set(true);
            // Local copy because input can be set to null from another thread.
            InputStream stream = input;
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    logger.error(e);
                }
                input = null;
            }
        }

        void recycle(DataChunk chunk) {
            recycled.offer(chunk);
        }
    }

    private class OutgoingSource implements FlowableOnSubscribe<DataChunk>, Closeable {
        private final AtomicBoolean closed = new AtomicBoolean(false);
        private final LinkedBlockingQueue<DataChunk> pending = new LinkedBlockingQueue<>();
        private final LinkedBlockingQueue<DataChunk> recycled = new LinkedBlockingQueue<>();

        void recycle(DataChunk chunk) {
            recycled.offer(chunk);
        }

        /**
         * The one-second poll timeout makes the closed flag get re-checked even when nothing is
         * queued. A chunk taken just as cancellation is seen is not emitted.
         */
        @Override
        public void subscribe(FlowableEmitter<DataChunk> emitter) {
            while (!closed.get()) {
                try {
                    DataChunk chunk = pending.poll(1, TimeUnit.SECONDS);
                    if (emitter.isCancelled())
                        break;
                    if (chunk != null)
                        emitter.onNext(chunk);
                } catch (InterruptedException e) {
                    logger.error(e);
                }
            }
            logger.info("Write source end");
            if (!emitter.isCancelled())
                emitter.onComplete();
        }

        @Override
        public void close() {
            closed.set(true);
        }

        void clearPending() {
            pending.clear();
        }

        void queueData(byte[] buffer, int offset, int length) {
            // The caller's bytes are copied into a chunk here, so the caller may reuse its buffer
            // as soon as queueData returns.
            DataChunk chunk = recycled.poll();
            if (chunk == null)
                chunk = new DataChunk();
            chunk.fill(buffer, offset, length);
            pending.offer(chunk);
            // Keep only the newest 50 chunks; older ones are dropped
            while (pending.size() > 50)
                pending.poll();
        }
    }

    /**
     * With delayed true, connectSocket waits 1 s first; that wait counts toward the 15-second
     * timeout. Each failure, including a timeout, starts a new delayed attempt while running is
     * true, so retries repeat about once per second plus the connect time.
     */
    private void enterConnecting(boolean delayed) {
        logger.info("enterConnectingState");
        state = ConnectionState.CONNECTING;
        notifyState(null);
        // Disposes the previous attempt and closes its socket before a new socket is created.
        clearConnecting();
        Single.<BluetoothSocket>create(s -> connectSocket(delayed, s))
                .timeout(15, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new SingleObserver<BluetoothSocket>() {
                    @Override
                    public void onError(Throwable e) {
                        logger.error(" --> Connecting State onError: " + e.getMessage());
                        clearConnecting();
                        if (running)
                            enterConnecting(true);
                        else
                            enterIdle();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        logger.info(" --> Connecting State onSubscribe");
                        // Kept so clearConnecting can cancel this attempt from stop or from a
                        // later attempt.
                        connectSubscription = d;
                    }

                    @Override
                    public void onSuccess(BluetoothSocket sock) {
                        logger.info(" --> Connecting State onSuccess");
                        // Detach the socket so clearing the connecting state does not close it
                        clearSocket();
                        enterConnected(sock);
                    }
                });
    }

    private Disposable connectSubscription;
    /**
     * Runs on the connect thread. The socket is stored in the shared field so that closeSocket on
     * another thread can close it, which aborts a blocking connect().
     */
    private void connectSocket(boolean delayed, SingleEmitter<BluetoothSocket> emitter) {
        logger.info("Start connect");
        if (delayed) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            // Disposed during the pause (stop, timeout or a newer attempt): the socket is left alone.
            if (emitter.isDisposed())
                return;
        }
        try {
            if (secure)
                socket = device.createRfcommSocketToServiceRecord(uuid);
            else
                socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            logger.error("Create RF Com failed", e);
            if (!emitter.isDisposed())
                emitter.onError(new Throwable("Create"));
            return;
        }
        if (socket != null) {
            logger.info("Create RF Com ok");
        } else {
            logger.error("Connect server error");
            if (!emitter.isDisposed())
                emitter.onError(new Throwable("Unknown error"));
            return;
        }
        try {
            socket.connect();
        } catch (IOException e) {
            logger.error("Connect server failed: " + e.getMessage());
            if (!emitter.isDisposed())
                emitter.tryOnError(new Throwable("Connect"));
            return;
        }
        // If the attempt was disposed during connect(), for example by the timeout or by stop, the
        // new socket is closed here instead of being handed on.
        if (!emitter.isDisposed())
            emitter.onSuccess(socket);
        else
            closeSocket();
    }

    private void closeSocketAndComplete(BluetoothSocket sock, CompletableEmitter emitter) {
        if (sock != null) {
            try {
                sock.close();
            } catch (IOException e) {
                logger.error("Close socket error", e);
            }
        }
        // The one-second pause delays the choice between reconnecting and going idle.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }
        if (!emitter.isDisposed())
            emitter.onComplete();
    }

    private IncomingSource inputSource;
    private OutgoingSource outputSource;
    final void setDataListener(DataListener listener) {
        this.dataListener = listener;
    }

    final void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    private final LinkedList<BluetoothSocket> sockets = new LinkedList<>();
    /**
     * volatile because it is read on Rx worker threads and on the main thread.
     */
    private volatile boolean running;
    private ConnectionState state;

    public BluetoothRfcommClient(UUID uuid, String name, boolean secure) {
        this.state = ConnectionState.IDLE;
        this.uuid = uuid;
        this.secure = secure;
        // name is used only in the logger tag.
        this.logger = LoggerFactory.getLogger("RFComClient-" + name);
    }

    /**
     * Calls are ignored while already running. If the state is not IDLE, for example because a
     * disconnect is still in progress, no attempt starts here; that disconnect sees running is
     * true and reconnects.
     */
    void start(BluetoothDevice device) {
        if (!running) {
            logger.info("start");
            running = true;
            this.device = device;
            if (state == ConnectionState.IDLE) {
                enterConnecting(false);
            }
        }
    }

    /**
     * running is cleared last. A disconnect already in flight then sees it as false and settles in
     * IDLE.
     */
    void stop() {
        if (running) {
            logger.info("stop");
            clearConnecting();
            clearConnected();
            enterIdle();
            running = false;
        }
    }

    private void notifyState(BluetoothDevice device) {
        StateListener listener = stateListener;
        if (listener != null) {
            listener.onStateChanged(state, device);
        }
    }

    /**
     * Returns -1 unless a writer is active. Otherwise it returns length, meaning the bytes were
     * queued, not sent; bytes past the chunk capacity are cut off by fill.
     */
    int write(byte[] buffer, int offset, int length) {
        if (state != ConnectionState.CONNECTED)
            return -1;
        OutgoingSource source = outputSource;
        if (source != null) {
            source.queueData(buffer, offset, length);
            return length;
        }
        return -1;
    }

    final ConnectionState getState() {
        return state;
    }
}
