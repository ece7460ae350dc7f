/*
 * Decodes an MP3 clip held in memory with Android's MediaCodec in asynchronous mode and hands each
 * decoded output buffer to a DecodeListener. The constructor wraps the bytes as a MediaDataSource,
 * checks for exactly one mono 16 kHz MPEG track and configures a decoder; start() attaches this
 * object as the codec callback on a private HandlerThread. The input callback then feeds extractor
 * samples until it queues end of stream, and the output callback passes each chunk on, flagging
 * the last. The started and endOfInput flags and the codec and extractor fields are shared between
 * the caller's thread and the callbacks; the expected order is construct, start, then release,
 * which also stops.
 */
package app.speech;

import android.media.MediaCodec;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"unused", "FieldCanBeLocal", "WeakerAccess"})
public class Mp3Decoder extends MediaCodec.Callback {

    private final Logger logger = LoggerFactory.getLogger("MP3Decoder");

    private final DecodeListener listener;

    // Started in the constructor even when the clip is rejected, and quit only in release(), so
    // every instance needs release() to end the thread.
    private HandlerThread decodeThread;
    // Set from false to true by start() and back by stop(); both buffer callbacks check it first,
    // so callbacks that arrive after stop() do nothing.
    private final AtomicBoolean started = new AtomicBoolean(false);
    // Set once end of stream has been queued and never cleared, so no further input is read and an
    // instance decodes its clip only one time.
    private final AtomicBoolean endOfInput = new AtomicBoolean(false);
    private byte[] scratch;

    private MediaExtractor extractor;
    private MediaCodec codec;

    public Mp3Decoder(byte[] data, DecodeListener listener) {

        this.listener = listener;

        decodeThread = new HandlerThread("MP3FileDecoder");
        decodeThread.start();

        extractor = new MediaExtractor();

        try {

            extractor.setDataSource(new MediaDataSource() {
                @Override
                public int readAt(long position, byte[] buffer, int offset, int size) {
                    // Copies up to size bytes from position and returns the count. Near the end of
                    // the array this is fewer than size; at or past the end it is -1.
                    if (position >= data.length) {
                        return -1;
                    }
                    // The cast is within range because position is already below data.length; for
                    // a 1000-byte clip read at position 900 with size 256, readable is 100.
                    int readable = Math.min(size, data.length - (int) position);
                    System.arraycopy(data, (int) position, buffer, offset, readable);
                    return readable;
                }

                @Override
                public long getSize() {
                    return data.length;
                }

                @Override
                public void close() {
                }
            });

            final int count = extractor.getTrackCount();
            logger.info("Track count: " + count);

            // Only single-track input is decoded. On any early return below, codec stays null and
            // start() only reports the end to the listener.
            if (1 != count) {
                return;
            }

            final MediaFormat format = extractor.getTrackFormat(0);

            final String mime = format.getString(MediaFormat.KEY_MIME);
            final int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            final int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

            logger.info("MIME       : " + mime);
            logger.info("Channels   : " + channels);
            logger.info("SampleRate : " + rate);

            // Bit rate and duration are only logged; catching here keeps a failed lookup of either
            // value from stopping setup.
            try {
                logger.info("BitRate    : " + format.getInteger(MediaFormat.KEY_BIT_RATE));
                logger.info("DurationUs : " + format.getLong(MediaFormat.KEY_DURATION));
            } catch (Exception ex) {
                logger.error(ex);
            }

            // Only mono 16 kHz MP3 is supported
            if (!MediaFormat.MIMETYPE_AUDIO_MPEG.equals(mime)) {
                return;
            }

            if (1 != channels) {
                return;
            }

            if (16000 != rate) {
                return;
            }

            extractor.selectTrack(0);

            try {
                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_MPEG);
                // A null surface and crypto with flags 0 configure a plain decoder whose output is
                // read from byte buffers.
                codec.configure(format, null, null, 0);
            }
            catch (Exception ex) {
                logger.error(ex);
            }
        }
        catch (IOException ex) {
            logger.error(ex);
        }
    }

    public synchronized void release() {
        stop();
        // Without a start the codec and extractor are still held; they are freed here.
        if (null != codec) {
            codec.release();
            codec = null;
        }
        if (null != extractor) {
            extractor.release();
            extractor = null;
        }
        if (null != decodeThread) {
            decodeThread.quit();
            decodeThread = null;
        }
    }

    // compareAndSet lets only one call act until stop() clears the flag, so repeated or concurrent
    // starts cannot start the codec twice.
    public void start() {
        if (started.compareAndSet(false, true)) {
            if (null != extractor && null != codec) {
                logger.info("Start Decode");
                // A handler on the decode thread's looper makes every codec callback run on that
                // thread rather than the caller's.
                codec.setCallback(this, new Handler(decodeThread.getLooper()));
                codec.start();
            } else if (null != listener) {
                // A rejected clip has nothing to decode, so its end comes at once.
                listener.onEnd();
            }
        }
    }

    // The codec is stopped before it is released. Both fields are nulled, so a later start() finds
    // nothing to run. Synchronized with the codec callbacks, so neither is freed while one runs.
    public synchronized void stop() {
        if (started.compareAndSet(true, false)) {
            if (null != codec) {
                logger.info("Stop Decode");
                codec.stop();
                codec.release();
                codec = null;
            }
            if (null != extractor) {
                extractor.release();
                extractor = null;
            }
        }
    }

    // Not synchronized and does not clear started, so the codec and extractor stay held until
    // stop() or release(); the listener sees onEnd instead of a chunk marked last.
    @Override
    public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
        logger.error(e);
        if (null != listener) {
            listener.onEnd();
        }
    }

    // Synchronized with stop(), so the extractor cannot be released while a sample is being read
    // from it.
    @Override
    public synchronized void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
        if (started.get() && !endOfInput.get()) {
            final ByteBuffer buffer = mediaCodec.getInputBuffer(index);
            if (null != buffer) {
                buffer.clear();
                final int length = extractor.readSampleData(buffer, 0);
                // readSampleData returns a negative count once the track is exhausted; a zero
                // count is treated the same way, as end of input.
                if (0 < length) {
                    mediaCodec.queueInputBuffer(index, 0, length, extractor.getSampleTime(), extractor.getSampleFlags());
                    extractor.advance();
                }
                else {
                    logger.info("EOF");
                    // An empty buffer carrying the end-of-stream flag tells the codec no more
                    // input follows; the codec later marks its final output buffer with the same
                    // flag.
                    mediaCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    endOfInput.set(true);
                }
            }
        }
    }

    @Override
    public synchronized void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo info) {
        if (started.get()) {
            final ByteBuffer buffer = mediaCodec.getOutputBuffer(index);
            if (null != buffer) {
                if (null == scratch || scratch.length < info.size) {
                    scratch = new byte[info.size];
                }
                // Position and limit frame exactly the decoded bytes the codec reports; for offset
                // 0 and size 4608 the listener sees those 4608 bytes and no more.
                buffer.position(info.offset);
                buffer.limit(info.offset + info.size);
                boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                if (end) {
                    logger.info("Decode Finished");
                }
                if (null != listener) {
                    listener.onChunk(buffer, end);
                }
                // The buffer goes back to the codec right after onChunk, so a listener must copy
                // any bytes it needs before onChunk returns.
                mediaCodec.releaseOutputBuffer(index, false);
            }
        }
    }

    @Override
    public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
        logger.info("onOutputFormatChanged");
    }

    // onEnd is called only for a rejected clip or a codec error; a normal decode ends with onChunk
    // called with isLast true instead.
    public interface DecodeListener {
        void onChunk(ByteBuffer buffer, boolean isLast);
        void onEnd();
    }
}
