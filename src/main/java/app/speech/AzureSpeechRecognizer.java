/*
 * Streams 16 kHz, 16-bit mono PCM pushed through feedAudio into a Speech SDK continuous recognizer
 * and hands partial and final text to a RecognitionResultListener, while the base class broadcasts
 * connection state and error codes. start, stop and restarts are queued on the base class's
 * single-thread executor and so run one after another. SDK events arrive on SDK threads, timeouts
 * run on the main-thread handler, and lock guards the push stream and the offline recognizer.
 * Every cancel event queues a rebuild of the recognizer; audio fed during the rebuild waits in a
 * ring buffer and is sent ahead of the next chunk once connected. For "zh-CN", repeated errors or
 * 15 s without a connection start an offline recognizer whose results replace the online ones
 * until the next recognized event.
 */
package app.speech;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.melsalio.host.speech.OfflineRecognizer;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;
import com.melsalio.logger.ServiceStats;
import com.microsoft.cognitiveservices.speech.CancellationErrorCode;
import com.microsoft.cognitiveservices.speech.Connection;
import com.microsoft.cognitiveservices.speech.ConnectionEventArgs;
import com.microsoft.cognitiveservices.speech.OutputFormat;
import com.microsoft.cognitiveservices.speech.PhraseListGrammar;
import com.microsoft.cognitiveservices.speech.ProfanityOption;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.RecognitionResult;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SessionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.microsoft.cognitiveservices.speech.util.EventHandler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class AzureSpeechRecognizer extends SpeechRecognizerBase {
	private final Logger logger = LoggerFactory.getLogger("AzureNormalSpeechRecognizer");
	private SpeechRecognizer recognizer;
	private Connection connection;
	private PushAudioInputStream audioStream;
	private final Object lock = new Object();
	/**
	 * Set and cleared by the connection's connected and disconnected events; feedAudio sends only
	 * while it is true.
	 */
	private final AtomicBoolean connected = new AtomicBoolean(false);
	/**
	 * Gates start, stop and restart through compareAndSet, so a second start or stop in a row does
	 * nothing.
	 */
	private final AtomicBoolean started = new AtomicBoolean(false);
	/**
	 * True only while restartRecognizer runs; feedAudio fills audioBuffer only then.
	 */
	private final AtomicBoolean restarting = new AtomicBoolean(false);
	/**
	 * Error cancels since the last recognized event; a count above 2 triggers createIflytek.
	 */
	private int errorCount;
	/**
	 * While true, online results and cancel errors are not passed on, and connect or disconnect
	 * events broadcast no state.
	 */
	private boolean fallbackActive;
	private final String language;
	private final boolean dictation;
	private final boolean rawProfanity;
	private final RecognitionResultListener listener;
	private OfflineRecognizer offlineRecognizer;
	/**
	 * Reused between writes while the needed length stays the same; audioStream.write sends the
	 * whole array, so its length must match exactly.
	 */
	private byte[] pendingBuffer;
	private final boolean rateControlDisabled;
	private final LowRateNetworkNotifier rateController;
	/**
	 * Microseconds of audio written since the recognizer was built; 0 marks that the next write is
	 * the first.
	 */
	private long audioSentMicros;
	private boolean firstPartialPending;
	private long streamStartTime;
	/**
	 * Wall-clock time since the first write minus audio time sent; it grows when audio is fed
	 * slower than real time.
	 */
	private long lagMicros;
	/**
	 * 96000 bytes at 32 bytes per ms holds 3000 ms of audio.
	 */
	private final RingBuffer audioBuffer = new RingBuffer(96000);
	private final SpeechCredentials credentials;
	/**
	 * True while silenceTimeoutTask is posted on the handler.
	 */
	private boolean silenceTimerArmed;
	private final Runnable silenceTimeoutTask = this::onSilenceTimeout;
	private final Runnable disconnectTask = this::onConnectTimeout;
	private final Runnable fallbackTimeoutTask = new Runnable() {
		@Override
		public void run() {
			synchronized (lock) {
				createIflytek();
			}
		}
	};
	
	public AzureSpeechRecognizer(Context context
			, String apiKey
			, String language
			, boolean dictation
			, boolean rawProfanity
			, RecognitionResultListener resultListener
	) {
		this(context, apiKey, language, dictation, rawProfanity, resultListener, false);
	}

	public AzureSpeechRecognizer(Context context
								, String apiKey
								, String language
								, boolean dictation
								, boolean rawProfanity
								, RecognitionResultListener resultListener
								, boolean disableRateControl
	) {
		super(context);
		logger.info("AzureNormalSpeechRecognizer " + language);
		if (resultListener == null) {
			throw new IllegalArgumentException("Null Result Listener");
		} else if (TextUtils.isEmpty(apiKey) || !apiKey.contains(" = ")) {
			throw new IllegalArgumentException("Illegal Key");
		}
		credentials = new SpeechCredentials(apiKey.substring(0, apiKey.indexOf(" = ")), apiKey.substring(apiKey.indexOf(" = ") + 3));
		this.language = language;
		this.dictation = dictation;
		this.rawProfanity = rawProfanity;
		listener = resultListener;
		rateControlDisabled = disableRateControl;
		rateController = new LowRateNetworkNotifier(context);
	}

	@Override
	public int feedAudio(byte[] buffer, int offset, int bytesRead) {
		// An empty chunk returns 0 without touching buffers or timers.
		if (bytesRead == 0) {
			return 0;
		}

		synchronized (lock) {
			// Sending needs a start, a connect event and a live push stream; stop and restart null
			// the stream under this same lock.
			boolean sending = started.get() && connected.get() && audioStream != null;
			// When the ring buffer is full, the oldest bytes are dropped so that the newest audio
			// always fits. A chunk that can be sent now is not kept as well.
			if (restarting.get() && !sending) {
				// Outside a restart, unsent audio is dropped and 0 returned. Example: with 100
				// bytes free and a 320-byte chunk, 220 bytes are skipped before the write.
				int available = audioBuffer.freeSpace();
				if (available < bytesRead) {
					audioBuffer.skip(bytesRead - available);
				}
				audioBuffer.write(buffer, offset, bytesRead);
			}
			// The offline recognizer takes the audio whether or not the online service is connected.
			if (fallbackActive && offlineRecognizer != null) {
				offlineRecognizer.writeAudio(buffer, offset, bytesRead);
			}
			if (sending) {
				int pendingBytes = audioBuffer.available();
				// Audio buffered during a restart goes out with the new chunk in one write, old
				// bytes first. Example: 1000 buffered plus 640 new gives a 1640-byte array.
				if (pendingBytes > 0) {
					logger.info("Restart pending size: " + pendingBytes);
					if (pendingBuffer == null || pendingBuffer.length != (pendingBytes + bytesRead)) {
						pendingBuffer = new byte[pendingBytes + bytesRead];
					}
					audioBuffer.read(pendingBuffer, 0, pendingBytes);
					System.arraycopy(buffer, offset, pendingBuffer, pendingBytes, bytesRead);
				} else {
					if (pendingBuffer == null || pendingBuffer.length != bytesRead) {
						pendingBuffer = new byte[bytesRead];
					}
					System.arraycopy(buffer, offset, pendingBuffer, 0, bytesRead);
				}
				audioStream.write(pendingBuffer);
				// The first write after createRecognizer starts the clock for the lag and delay
				// figures.
				if (audioSentMicros == 0) {
					lagMicros = 0;
					streamStartTime = SystemClock.elapsedRealtimeNanos() / 1000L;
				}
				// Counts only the new chunk, not flushed buffered bytes. Example: 640 bytes × 1000
				// / 32 = 20000 µs.
				audioSentMicros += bytesRead * 1000 / AUDIO_BYTES_PER_MS;
				// Example: 1,000,000 µs since the first write with 900,000 µs of audio sent gives
				// a lag of 100,000 µs.
				lagMicros = (SystemClock.elapsedRealtimeNanos() / 1000L) - streamStartTime - audioSentMicros;
				// Armed on the first send after it was cleared; if no recognizing or recognized
				// event clears it within 10 s, onSilenceTimeout restarts the recognizer.
				if (!silenceTimerArmed) {
					silenceTimerArmed = true;
					handler.postDelayed(silenceTimeoutTask, SILENCE_TIMEOUT);
				}
				return bytesRead;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Posted 1 s after a disconnect event; a reconnect, start, stop or createIflytek removes it
	 * first.
	 */
	private void onConnectTimeout() {
		setState(STATE_DISCONNECT);
	}

	private void onSessionConnected(Object sender, ConnectionEventArgs event) {
		logger.info("Session Connected: " + event.getSessionId());
		// A connection means neither the offline fallback nor the pending disconnect report is
		// needed.
		handler.removeCallbacks(fallbackTimeoutTask);
		handler.removeCallbacks(disconnectTask);
		connected.set(true);
		if (!fallbackActive) {
			setState(STATE_CONNECTED);
		}
	}

	private void onSessionDisconnected(Object sender, ConnectionEventArgs event) {
		logger.info("Session Disconnected: " + event.getSessionId());
		handler.removeCallbacks(fallbackTimeoutTask);
		connected.set(false);
		if (!fallbackActive) {
			// Delayed 1 s so a quick reconnect does not broadcast a disconnect.
			handler.postDelayed(disconnectTask, 1000);
		}
	}

	/**
	 * Posted 5 s after startRecognize; a start that never connected is reported as a disconnect.
	 */
	private void checkConnectingState() {
		if (STATE_CONNECTING == getState()) {
			setState(STATE_DISCONNECT);
		}
	}

	/**
	 * Runs on the executor. If not started, it only clears the buffer and toggles restarting.
	 * Otherwise it tears down the stream, recognizer and listeners as stopRecognize does, without
	 * timer cleanup or a state broadcast, waits 200 ms, then builds and starts a new recognizer;
	 * audio fed meanwhile is buffered because started is false.
	 */
	private void restartRecognizer() {
		logger.info("Restart +");
		// Discards leftovers so only audio from this restart is replayed.
		audioBuffer.reset();
		restarting.set(true);

		// Stop recognizer
		if (started.compareAndSet(true, false)) {
			synchronized (lock) {
				// Closed under lock so feedAudio cannot write to a stream being torn down.
				if (audioStream != null) {
					audioStream.close();
					audioStream = null;
				}
			}
			if (recognizer != null) {
				try {
					recognizer.stopContinuousRecognitionAsync().get();
				} catch (ExecutionException | InterruptedException e) {
					logger.error(e);
				}
				recognizer.close();
				recognizer = null;
				// The same handler objects registered in createRecognizer must be passed to remove
				// them.
				connection.connected.removeEventListener(onConnected);
				connection.disconnected.removeEventListener(onDisconnected);
				connection = null;
			}
			try { // sleep 0.2 second
				Thread.sleep(200);
			} catch (InterruptedException e) {
				logger.error(e);
			}
			// build recognizer
			createRecognizer();
			// Start recognizer
			if (started.compareAndSet(false, true)) {
				// createRecognizer logs and returns on failure, so recognizer may be null here.
				if (recognizer != null) {
					try {
						// Blocks the executor until the SDK confirms the start, so a queued stop
						// waits behind it.
						recognizer.startContinuousRecognitionAsync().get();
					} catch (ExecutionException | InterruptedException e) {
						logger.error(e);
					}
				}
			}
		}
		logger.info("Restart -");
		
		// Cleared only after the new recognizer has started; the buffered audio is sent by the
		// next feedAudio call that finds the connection up.
		restarting.set(false);
	}

	/**
	 * Runs on the executor: broadcasts CONNECTING, arms the 5 s check, builds a recognizer if none
	 * exists and blocks until continuous recognition starts.
	 */
	private void startRecognize() {
		if (started.compareAndSet(false, true)) {
			handler.removeCallbacks(disconnectTask);
			setState(STATE_CONNECTING);
			handler.postDelayed(this::checkConnectingState, 5000);
			if (recognizer == null) {
				createRecognizer();
			}
			logger.info("startRecognize +");
			if (recognizer != null) {
				try {
					recognizer.startContinuousRecognitionAsync().get();
				} catch (ExecutionException | InterruptedException e) {
					logger.error(e);
				}
			}
			logger.info("startRecognize -");
		}
	}

	/**
	 * Closes the push stream first so feedAudio stops writing, then stops and closes the
	 * recognizer, drops the silence, disconnect and fallback timers, and broadcasts DISCONNECTED.
	 */
	private void stopRecognize() {
		if (started.compareAndSet(true, false)) {
			synchronized (lock) {
				if (audioStream != null) {
					audioStream.close();
					audioStream = null;
				}
			}
			if (recognizer != null){
				logger.info("stopRecognize +");
				try {
					recognizer.stopContinuousRecognitionAsync().get();
				} catch (ExecutionException | InterruptedException e) {
					logger.error(e);
				}
				recognizer.close();
				recognizer = null;
				connection.connected.removeEventListener(onConnected);
				connection.disconnected.removeEventListener(onDisconnected);
				connection = null;
				logger.info("stopRecognize -");
			}
			if (silenceTimerArmed) {
				silenceTimerArmed = false;
				handler.removeCallbacks(silenceTimeoutTask);
			}
			handler.removeCallbacks(disconnectTask);
			handler.removeCallbacks(fallbackTimeoutTask);
			setState(STATE_DISCONNECTED);
		}
	}

	@Override
	public void stop() {
		stopRecognition();
	}

	@Override
	public void start() {
		executor.submit(this::startRecognize);
	}

	private void scheduleRestart() {
		executor.submit(this::restartRecognizer);
	}
	
	@Override
	public void stopRecognition() {
		// The offline recognizer is released at once on the caller's thread, while the online stop
		// waits in the executor queue.
		releaseIflytek();
		// Queued behind a start or restart still running, so that one is stopped too.
		executor.submit(this::stopRecognize);
	}

	private void releaseIflytek() {
		synchronized (lock) {
			if (offlineRecognizer != null) {
				logger.info("Release IFLYTEK recognizer");
				offlineRecognizer.stop();
				offlineRecognizer.release();
				offlineRecognizer = null;
			}
		}
	}
	
	/**
	 * Only created for the language "zh-CN", and only then is fallback mode on. It reports
	 * CONNECTED itself because it does not wait for a session.
	 */
	private void createIflytek() {
		synchronized (lock) {
			// Exact, case-sensitive match; a second call while one exists does nothing.
			if ("zh-CN".equals(language) && offlineRecognizer == null) {
				logger.info("Create IFLYTEK recognizer");
				fallbackActive = true;
				offlineRecognizer = new OfflineRecognizer(context, "zh_cn", "mandarin");
				offlineRecognizer.setListener((result, isFinal) -> {
					onIflytekResult(result, isFinal);
				});
				offlineRecognizer.start();
				handler.removeCallbacks(disconnectTask);
				setState(STATE_CONNECTED);
			}
		}
	}

	/**
	 * Any failure here is logged only, leaving recognizer or connection possibly null. This also
	 * arms the 15 s fallback timer, which a connect, disconnect or cancel event, or a stop, removes.
	 */
	private void createRecognizer() {
		try {
			// Initial silence timeout 30000 ms, end silence 1500 ms, and a stable partial
			// threshold of 1.
			SpeechConfig config = SpeechConfig.fromSubscription(credentials.subscriptionKey, credentials.region);
			config.setSpeechRecognitionLanguage(language);
			config.setOutputFormat(OutputFormat.Simple);
			config.setProfanity(rawProfanity ? profanityRaw : profanityMasked);
			config.setProperty(PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs, "30000");
			config.setProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, "1500");
			config.setProperty(PropertyId.SpeechServiceResponse_StablePartialResultThreshold, "1");
			config.setProperty(PropertyId.SpeechServiceResponse_TranslationRequestStablePartialResult, "true");
			if (dictation) {
				config.enableDictation();
			}
			synchronized (lock) {
				// AUDIO_SAMPLE_RATE × 1000 = 16000 Hz, 16 bits, 1 channel, the format that
				// feedAudio's 32 bytes per ms assumes.
				audioStream = AudioInputStream.createPushStream(AudioStreamFormat.getWaveFormatPCM(AUDIO_SAMPLE_RATE * 1000L, (short) AUDIO_BITS_PER_SAMPLE, (short) AUDIO_CHANNELS));
				recognizer = new SpeechRecognizer(config, AudioConfig.fromStreamInput(audioStream));
				connection = Connection.fromRecognizer(recognizer);
			}
			// Reset for each recognizer so the first partial's delay and the lag use this stream's
			// clock.
			firstPartialPending = true;
			audioSentMicros = 0;

			if ("zh-CN".equalsIgnoreCase(language)) {
				// Adds a fixed phrase to the recognizer's phrase list to bias recognition toward
				// it.
				PhraseListGrammar grammar = PhraseListGrammar.fromRecognizer(recognizer);
				grammar.addPhrase("聋人");
			}
			// Stays false until the connection reports connected, so feedAudio holds off sending;
			// the 15 s offline fallback timer is armed next.
			connected.set(false);

			// Fallback to IFLYTEK when not connected
			handler.postDelayed(fallbackTimeoutTask, CONNECTION_TIMEOUT);
			
			connection.connected.addEventListener(onConnected);
			connection.disconnected.addEventListener(onDisconnected);
			recognizer.sessionStarted.addEventListener((s, e) -> onSessionStarted(s, e));
			recognizer.sessionStopped.addEventListener((s, e) -> onSessionStopped(s, e));
			recognizer.recognizing.addEventListener((s, e) -> onRecognizing(s, e));
			recognizer.recognized.addEventListener((s, e) -> onRecognized(s, e));
			recognizer.canceled.addEventListener((s, e) -> onCanceled(s, e));
		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Groups digits with commas for log lines. Example: 1234567 has 7 digits and 7 % 3 = 1, so the
	 * counter starts at 2. A comma follows the first digit and every third digit after it, giving
	 * "1,234,567". -1234 gives "-1,234", and three digits or fewer return unchanged.
	 */
	private String formatNumber(long number) {        
		String value = Long.toString(number);
		boolean negative = number < 0;
		if (negative) {
			value = value.substring(1);  
		}
		int len = value.length();
		if (len <= 3) {
			return Long.toString(number);
		} else {
			int separatorCount = (len - 1) / 3;
			StringBuilder output = new StringBuilder(len + separatorCount + (negative ? 1 : 0));
			if (negative) {
				output.append('-');
			}
			int firstGroupLen = 3 - (len % 3);
			if (firstGroupLen == 3) {
				firstGroupLen = 0;
			}
			for (int i = 0; i < len; i++) {
				output.append(value.charAt(i));
				if (++firstGroupLen == 3 && i < (len - 1)) {
					output.append(',');
					firstGroupLen = 0;
				}
			}
			return output.toString();
		}
	}

	private void onIflytekResult(String result, boolean isFinal) {
		// Offline results carry a null sourceText and 0 for offset and duration.
		if (listener != null) {
			if (isFinal) {
				listener.onFinalResult(result, null, 0, 0);
			} else {
				listener.onPartialResult(result, null, 0, 0);
			}
		}
	}

	private void onSessionStarted(Object sender, SessionEventArgs event) {
		logger.info("Session Started: " + event.getSessionId());
	}
	
	private void onSessionStopped(Object sender, SessionEventArgs event) {
		logger.info("Session Stopped: " + event.getSessionId());
	}

	private void onRecognizing(Object sender, SpeechRecognitionEventArgs event) {
		final RecognitionResult result = event.getResult();
		if (result.getReason() == ResultReason.RecognizingSpeech) {
			final String recognizedText = result.getText();
			logger.info("Intermediate result: " + recognizedText);
			
			// The offset is in 100 ns ticks, so dividing by 10 gives microseconds, matching
			// audioSentMicros.
			long recognitionOffset = result.getOffset().longValue() / 10;
			if (firstPartialPending) {
				firstPartialPending = false;
				// Wall time since the first write, less the feeding lag and the phrase's start
				// offset, estimates how late the first partial came. Example: 3,000,000 − 100,000
				// − 1,000,000 = 1,900,000 µs, logged as "1,900".
				long delay = (SystemClock.elapsedRealtimeNanos() / 1000L) - streamStartTime - lagMicros - recognitionOffset;
				logger.info("Recognize offset:" + formatNumber(recognitionOffset / 1000L) + "; delay:" + formatNumber(delay / 1000L));
			}

			if (silenceTimerArmed) {
				silenceTimerArmed = false;
				handler.removeCallbacks(silenceTimeoutTask);
			}

			if (!rateControlDisabled) {
				// Example: 7,000,000 µs sent with a phrase offset of 1,000,000 gives 6,000,000,
				// above the 5,000,000 limit, so a low rate is reported.
				long lag = audioSentMicros - recognitionOffset;
				if (lag > RECOGNIZER_TIME_ADVANCE) {
					logger.info("Low rate detected: " + lag);
					synchronized (lock) {
						// Backs the total off by 2,500,000 µs, so the next partial compares
						// against the lowered figure.
						audioSentMicros -= RECOGNIZER_TIME_ADVANCE / 2;
					}
					rateController.onLowRateDetected();
				} else {
					rateController.onRateRecovered();
				}
			}

			if (!fallbackActive) {
				// Dividing 100 ns ticks by 10000 gives milliseconds, as the listener expects.
				listener.onPartialResult(recognizedText, null, result.getOffset().longValue() / 10000L, result.getDuration().longValue() / 10000L);
			}
		} else {
			logger.warn("Unexpected recognizing result: " + result.getReason());
		}
	}

	private void onRecognized(Object sender, SpeechRecognitionEventArgs event) {
		final RecognitionResult result = event.getResult();
		if (result.getReason() == ResultReason.RecognizedSpeech) {
			final String recognizedText = result.getText();
			if (TextUtils.isEmpty(recognizedText)) {
				logger.info("Empty result");
			} else {
				logger.info("Final result: " + recognizedText);
			}
			// Re-arms the first-partial delay log for the next phrase.
			firstPartialPending = true;
			if (!fallbackActive) {
				listener.onFinalResult(recognizedText, null, result.getOffset().longValue() / 10000L, result.getDuration().longValue() / 10000L);
			}
		} else {
			logger.warn("Unexpected recognized result: " + result.getReason());
		}
		// Counts as a success for every recognized event, whatever its reason.
		ServiceStats.reportSuccess("AzureNormalSpeechRecognizer");
		if (silenceTimerArmed) {
			silenceTimerArmed = false;
			handler.removeCallbacks(silenceTimeoutTask);
		}
		// Any recognized event clears the error streak and ends fallback mode.
		errorCount = 0;
		if (fallbackActive) {
			fallbackActive = false;
			releaseIflytek();
		}
	}

	private void onCanceled(Object sender, SpeechRecognitionCanceledEventArgs event) {
		CancellationErrorCode errorCode = event.getErrorCode();
		logger.info("Canceled: " + errorCode);
		logger.info(event.getErrorDetails());
		// A cancel also ends the connection attempt, so the offline fallback timer is dropped.
		handler.removeCallbacks(fallbackTimeoutTask);

		if (CancellationErrorCode.NoError.equals(errorCode)) {
			ServiceStats.reportSuccess("AzureNormalSpeechRecognizer");
		} else {
			ServiceStats.reportFailure("AzureNormalSpeechRecognizer");
		}

		// In fallback mode cancels are neither broadcast nor counted; a NoError cancel still
		// broadcasts code 0.
		if (!fallbackActive) {
			switch (errorCode) {
			case NoError:
				sendError(ERROR_CODE_NO_ERROR);
				break;
			case AuthenticationFailure:
				sendError(ERROR_CODE_AUTHENTICATION_FAILURE);
				break;
			case BadRequest:
				sendError(ERROR_CODE_BAD_REQUEST);
				break;
			case TooManyRequests:
				sendError(ERROR_CODE_TOO_MANY_REQUESTS);
				break;
			case Forbidden:
				sendError(ERROR_CODE_FORBIDDEN);
				break;
			case ConnectionFailure:
				sendError(ERROR_CODE_CONNECTION_FAILURE);
				break;
			case ServiceTimeout:
				sendError(ERROR_CODE_SERVICE_TIMEOUT);
				break;
			case ServiceError:
				sendError(ERROR_CODE_SERVICE_ERROR);
				break;
			case ServiceUnavailable:
				sendError(ERROR_CODE_SERVICE_UNAVAILABLE);
				break;
			case RuntimeError:
				sendError(ERROR_CODE_RUNTIME_ERROR);
				break;
			default:
				sendError(ERROR_CODE_UNKNOWN);
				break;
			}

			if (!CancellationErrorCode.NoError.equals(errorCode)) {
				// Pre-increment: the third error cancel since the last recognized event reaches 3
				// and calls createIflytek, which acts only for "zh-CN".
				if (++errorCount > 2) {
					createIflytek();
				}
			}
		}
		// Every cancel, error or not, in fallback or not, queues a recognizer rebuild.
		scheduleRestart();
	}

	/**
	 * Runs on the main-thread handler 10 s after a send that brought no result; it restarts only
	 * while started.
	 */
	private void onSilenceTimeout() {
		if (started.get()) {
			scheduleRestart();
		}
		silenceTimerArmed = false;
	}

	/**
	 * Sent as the "error" extra of the error broadcast.
	 */
	private static final int ERROR_CODE_NO_ERROR = 0;
	private static final int ERROR_CODE_AUTHENTICATION_FAILURE = 1;
	private static final int ERROR_CODE_BAD_REQUEST = 2;
	private static final int ERROR_CODE_TOO_MANY_REQUESTS = 3;
	private static final int ERROR_CODE_FORBIDDEN = 4;
	private static final int ERROR_CODE_CONNECTION_FAILURE = 5;
	private static final int ERROR_CODE_SERVICE_TIMEOUT = 6;
	private static final int ERROR_CODE_SERVICE_ERROR = 7;
	private static final int ERROR_CODE_SERVICE_UNAVAILABLE = 8;
	private static final int ERROR_CODE_RUNTIME_ERROR = 9;
	private static final int ERROR_CODE_UNKNOWN = 99;

	private static final ProfanityOption profanityMasked = ProfanityOption.Masked;
	private static final ProfanityOption profanityRaw = ProfanityOption.Raw;
	private static final int AUDIO_SAMPLE_RATE = 16; // 16KHz
	private static final int AUDIO_BITS_PER_SAMPLE = 16;
	private static final int AUDIO_CHANNELS = 1;
	/**
	 * 16 × 16 × 1 / 8 = 32 bytes per ms.
	 */
	private static final int AUDIO_BYTES_PER_MS = AUDIO_SAMPLE_RATE * AUDIO_BITS_PER_SAMPLE * AUDIO_CHANNELS / 8;
	private static final long RECOGNIZER_TIME_ADVANCE = 5 * 1000000; // 5 seconds in microseconds
	private static final long SILENCE_TIMEOUT = 10 * 1000; // 10 seconds
	private static final long CONNECTION_TIMEOUT = 15000; // 15 seconds
	private final EventHandler<ConnectionEventArgs> onConnected = (s, e) -> onSessionConnected(s, e);
	private final EventHandler<ConnectionEventArgs> onDisconnected = (s, e) -> onSessionDisconnected(s, e);
}
