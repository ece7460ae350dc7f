/*
 * Feeds 16 kHz 16-bit mono PCM into an Azure speech translation recognizer and passes each partial
 * and final source/target text pair to the result listener. start, stopRecognition and restarts
 * are submitted to executor, while SDK events and handler tasks update shared flags and timing
 * fields; lock guards the push stream and audioSentMicros. A cancellation, or 10 s of sent audio
 * with no result, tears the recognizer down and builds a new one. Audio arriving during that gap
 * is kept in pendingBuffer, 96000 bytes or 3 s at 32 bytes per ms, and prepended to the next chunk
 * sent.
 */
package app.speech;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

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
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SessionEventArgs;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionCanceledEventArgs;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionResult;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer;
import com.microsoft.cognitiveservices.speech.util.EventHandler;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 使用Azure语音服务实现的语音翻译识别器
 * 继承自SpeechRecognizerBase，提供语音识别及翻译功能
 * 支持实时音频流处理
 */
public class AzureTranslationSpeechRecognizer extends SpeechRecognizerBase {
	// 日志记录器
	private final Logger logger = LoggerFactory.getLogger("AzureTranslationSpeechRecognizer");
	// 同步锁
	private final Object lock = new Object();
	// 连接状态标志
	private final AtomicBoolean connected = new AtomicBoolean(false);
	// 识别运行状态标志
	private final AtomicBoolean running = new AtomicBoolean(false);
	// 重启状态标志
	private final AtomicBoolean restarting = new AtomicBoolean(false);
	// 重启期间的音频数据缓冲区
	private final RingBuffer pendingBuffer = new RingBuffer(96000);
	// 超时检测任务
	private final Runnable timeoutTask = this::onSilenceTimeout;
	// 断线超时任务
	private final Runnable reconnectTask = this::onReconnectFailed;
	// 连接事件处理器
	private final EventHandler<ConnectionEventArgs> connectedHandler = this::onConnected;
	/**
	 * Both handlers are held in fields so that the same objects added in createRecognizer can
	 * later be passed to removeEventListener.
	 */
	private final EventHandler<ConnectionEventArgs> disconnectedHandler = this::onDisconnected;

	// Azure语音服务识别器实例
	private TranslationRecognizer recognizer;
	// Azure语音服务连接实例
	private Connection connection;
	// Azure凭据
	private final SpeechCredentials credentials;
	// 源语言代码
	private final String sourceLanguage;
	// 目标语言代码
	private final String targetLanguage;
	// 是否启用听写模式
	private final boolean dictation;
	// 是否允许返回不适当内容
	private final boolean rawProfanity;
	// 识别结果监听器
	private final RecognitionResultListener resultListener;
	// 是否跳过识别速率监控通知
	private final boolean skipRateMonitor;
	// 低速率监测器
	private final LowRateNetworkNotifier rateNotifier;

	// 待发送的音频数据
	private byte[] pendingAudio;
	// 音频流
	private PushAudioInputStream audioStream;
	// 已发送音频累积时长，单位 μs
	private long audioSentMicros;
	// 开始发送音频的时刻，单位 μs
	private long startTimeMicros;
	// 音频发送累积延迟，单位 μs
	private long delayMicros;
	// 发送音频偏移计时状态标志
	private boolean offsetPending;
	// 任务提交状态标志
	private boolean timeoutPosted;

	/**
	 * 构造函数
	 * 
	 * @param context 应用上下文
	 * @param key 服务密钥，格式为"region = subscriptionKey"
	 * @param source 源语言代码
	 * @param target 目标语言代码
	 * @param dict 是否启用听写模式
	 * @param raw 是否允许不适当内容
	 * @param listener 识别结果监听器
	 */
	public AzureTranslationSpeechRecognizer(Context context, String key, String source, String target, boolean dict,
			boolean raw, RecognitionResultListener listener) {
		// Rate monitoring stays on with this constructor.
		this(context, key, source, target, dict, raw, listener, false);
	}

	/**
	 * 构造函数
	 * 
	 * @param context 应用上下文
	 * @param key 服务密钥，格式为"region = subscriptionKey"
	 * @param source 源语言代码
	 * @param target 目标语言代码
	 * @param dict 是否启用听写模式
	 * @param raw 是否允许不适当内容
	 * @param listener 识别结果监听器
	 * @param skip 是否跳过速率监控
	 */
	public AzureTranslationSpeechRecognizer(Context context, String key, String source, String target, boolean dict,
			boolean raw, RecognitionResultListener listener, boolean skip) {
		super(context);
		logger.info("AzureTranslationSpeechRecognizer " + source + " -> " + target);
		if (listener == null) {
			throw new IllegalArgumentException("Null Result Listener");
		}
		// The key must contain the exact separator " = ", spaces included.
		if (TextUtils.isEmpty(key) || !key.contains(" = ")) {
			throw new IllegalArgumentException("Illegal Key");
		}
		// Splits at the first separator: for "r = k" the region is "r" and the subscription key is
		// "k", and index + 3 skips the three separator characters.
		final int index = key.indexOf(" = ");
		credentials = new SpeechCredentials(key.substring(0, index), key.substring(index + 3));
		sourceLanguage = source;
		targetLanguage = target;
		dictation = dict;
		rawProfanity = raw;
		resultListener = listener;
		skipRateMonitor = skip;
		// Constructing the notifier already posts a normal-status broadcast.
		rateNotifier = new LowRateNetworkNotifier(context);
	}

	/**
	 * 启动后仍处于 STATE_CONNECTING 时切换到 STATE_DISCONNECT
	 */
	private void checkConnectingState() {
		// Runs 5 s after beginRecognize and only changes the state if no connection or other event
		// has moved it off STATE_CONNECTING.
		if (STATE_CONNECTING == getState()) {
			setState(STATE_DISCONNECT);
		}
	}

	/**
	 * 重启识别器
	 * 清空临时缓冲区，关闭音频流和识别器
	 * 创建新的识别器实例并重新开始识别
	 */
	private void restartRecognizer() {
		logger.info("Restart +");
		// Emptied first so audio kept from an earlier restart is not replayed after this one.
		pendingBuffer.reset();
		// Set before teardown so feedAudio starts buffering as soon as it can no longer send.
		restarting.set(true);
		// If endRecognize has already cleared running, nothing is torn down or rebuilt and the
		// flag is simply cleared.
		if (running.compareAndSet(true, false)) {
			// Closed under lock because feedAudio writes to the stream while holding the same
			// lock, so it sees either the open stream or null.
			synchronized (lock) {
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
				// createRecognizer assigns connection together with recognizer, and the listeners
				// are removed by the same field objects that were added.
				connection.connected.removeEventListener(connectedHandler);
				connection.disconnected.removeEventListener(disconnectedHandler);
				connection = null;
			}

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				logger.error(e);
			}
			// The new recognizer comes with a new push stream and resets offsetPending and
			// audioSentMicros, so timing restarts with the next chunk sent.
			createRecognizer();
			// running goes back to true only after the new recognizer exists; feedAudio still
			// waits for onConnected before sending.
			if (running.compareAndSet(false, true) && recognizer != null) {
				try {
					recognizer.startContinuousRecognitionAsync().get();
				} catch (ExecutionException | InterruptedException e) {
					logger.error(e);
				}
			}
		}
		logger.info("Restart -");
		// Cleared last, so feedAudio keeps buffering for the whole teardown and rebuild.
		restarting.set(false);
	}

	/**
	 * 开始识别
	 * 创建识别器实例(如果未创建)并启动持续识别
	 */
	private void beginRecognize() {
		// Only a call made while stopped does anything; repeated starts are ignored.
		if (running.compareAndSet(false, true)) {
			// 取消断线超时任务
			handler.removeCallbacks(reconnectTask);
			setState(STATE_CONNECTING);
			// 5秒后检查状态是否仍未变化
			handler.postDelayed(this::checkConnectingState, 5000);

			// 创建识别器实例
			if (recognizer == null) {
				// An existing recognizer is reused; endRecognize and restartRecognizer are the
				// only places that null it.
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
	 * 结束识别
	 * 停止识别器并释放相关资源
	 */
	private void endRecognize() {
		// The stream is closed and nulled first so that feedAudio returns 0 from then on.
		if (running.compareAndSet(true, false)) {
			synchronized (lock) {
				if (audioStream != null) {
					audioStream.close();
					audioStream = null;
				}
			}
			if (recognizer != null) {
				logger.info("stopRecognize +");
				try {
					recognizer.stopContinuousRecognitionAsync().get();
				} catch (ExecutionException | InterruptedException e) {
					logger.error(e);
				}
				recognizer.close();
				recognizer = null;
				connection.connected.removeEventListener(connectedHandler);
				connection.disconnected.removeEventListener(disconnectedHandler);
				connection = null;
				logger.info("stopRecognize -");
			}
			// Clears any pending silence timeout and disconnect report so neither fires after the
			// stop.
			if (timeoutPosted) {
				timeoutPosted = false;
				handler.removeCallbacks(timeoutTask);
			}
			handler.removeCallbacks(reconnectTask);
			setState(STATE_DISCONNECTED);
		}
	}

	/**
	 * 调度重启识别器操作
	 */
	private void scheduleRestart() {
		// Runs the blocking stop and start waits on executor rather than in the event callback
		// that asked for the restart.
		executor.submit(() -> restartRecognizer());
	}

	/**
	 * 创建并初始化语音识别器
	 * 配置音频输入流和识别器参数
	 */
	private void createRecognizer() {
		// Any exception is logged and swallowed; recognizer stays null if the failure happens
		// before it is assigned, and both callers check for null.
		try {
			// 配置语音识别器
			final SpeechTranslationConfig config = SpeechTranslationConfig.fromSubscription(credentials.subscriptionKey,
					credentials.region);

			config.setSpeechRecognitionLanguage(sourceLanguage);
			config.addTargetLanguage(targetLanguage);
			config.setOutputFormat(OutputFormat.Simple);
			config.setProfanity(rawProfanity ? ProfanityOption.Raw : ProfanityOption.Masked);
			// 配置语音识别器
			config.setProperty(PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs, "30000");
			config.setProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, "1500");
			config.setProperty(PropertyId.SpeechServiceResponse_StablePartialResultThreshold, "2");
			config.setProperty(PropertyId.SpeechServiceResponse_TranslationRequestStablePartialResult, "true");
			if (dictation) {
				config.enableDictation();
			}

			// 配置音频流输入并创建识别器实例
			synchronized (lock) {
				// This format matches the 32 bytes per millisecond that feedAudio uses to turn
				// chunk sizes into time.
				audioStream = AudioInputStream.createPushStream(
						AudioStreamFormat.getWaveFormatPCM(16000L, (short) 16, (short) 1));

				AudioConfig audioInput = AudioConfig.fromStreamInput(audioStream);
				recognizer = new TranslationRecognizer(config, audioInput);
				connection = Connection.fromRecognizer(recognizer);
			}

			// 重置偏移计时状态标志
			offsetPending = true;
			// A zero here makes the next sent chunk reset startTimeMicros and delayMicros.
			audioSentMicros = 0;

			// The phrase hint is added only when the source language is zh-CN, compared without
			// regard to case.
			if ("zh-CN".equalsIgnoreCase(sourceLanguage)) {
				final PhraseListGrammar grammar = PhraseListGrammar.fromRecognizer(recognizer);
				grammar.addPhrase("聋人");
			}

			// 设置事件监听器
			connected.set(false);
			connection.connected.addEventListener(connectedHandler);
			connection.disconnected.addEventListener(disconnectedHandler);

			recognizer.sessionStarted.addEventListener(this::onSessionStarted);
			recognizer.sessionStopped.addEventListener(this::onSessionStopped);
			recognizer.recognizing.addEventListener(this::onRecognizing);
			recognizer.recognized.addEventListener(this::onRecognized);
			recognizer.canceled.addEventListener(this::onCanceled);
		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * 格式化数字为带千位分隔符的字符串
	 * @param number 需要格式化的数字
	 * @return 格式化后的字符串
	 */
	private String formatNumber(long number) {
		// Inserts a comma every three digits from the right: 1234567 has 7 digits, so the first
		// group is 7 % 3 = 1 digit, giving "1,234,567"; -12345 gives "-12,345".
		String str = Long.toString(number);
		boolean isNegative = number < 0;
		if (isNegative) {
			str = str.substring(1); // 去掉负号以处理数字部分
		}

		int length = str.length();
		// Up to three digits no comma is needed, and the original value keeps its sign.
		if (length <= 3) {
			return Long.toString(number); // 如果长度小于等于3，直接返回数字本身（保留负号）
		}

		// 预分配StringBuilder的大小，减少内存重新分配的开销
		int extraChars = (length - 1) / 3; // 需要的逗号数量
		StringBuilder sb = new StringBuilder(length + extraChars + (isNegative ? 1 : 0));
		if (isNegative) {
			sb.append('-');
		}

		int groupSize = 3;
		int firstGroupSize = length % groupSize;
		if (firstGroupSize == 0) {
			firstGroupSize = groupSize;
		}

		int counter = 0;
		for (int i = 0; i < length; i++) {
			sb.append(str.charAt(i));
			counter++;
			// The i < length - 1 test stops a comma after the last digit.
			if (counter == firstGroupSize && i < length - 1) {
				sb.append(',');
				counter = 0;
				firstGroupSize = groupSize;
			}
		}

		return sb.toString();
	}

	/**
	 * 会话开始事件处理
	 * @param sender 事件发送者
	 * @param event 会话事件参数
	 */
	private void onSessionStarted(Object sender, SessionEventArgs event) {
		logger.info("Session Started: " + event.getSessionId());
	}

	/**
	 * 会话停止事件处理
	 * @param sender 事件发送者
	 * @param event 会话事件参数
	 */
	private void onSessionStopped(Object sender, SessionEventArgs event) {
		logger.info("Session Stopped: " + event.getSessionId());
	}

	/**
	 * 识别中事件处理
	 * 处理部分识别结果，计算延迟，并回调部分结果
	 * @param sender 事件发送者
	 * @param event 翻译识别事件参数
	 */
	private void onRecognizing(Object sender, TranslationRecognitionEventArgs event) {
		TranslationRecognitionResult result = event.getResult();
		if (result.getReason() == ResultReason.TranslatingSpeech) {
			final String sourceText = result.getText();
			final Map<String, String> translations = result.getTranslations();
			// createRecognizer adds one target language, and the first value in the map is taken
			// as the translation.
			final String targetText = translations.values().iterator().next();
			logger.info("Intermediate result: " + sourceText + "\n" + targetText);

			// The SDK offset is in 100 ns ticks, so dividing by 10 gives microseconds.
			long offset = result.getOffset().longValue() / 10;
			// 获取首次返回识别结果时延
			if (offsetPending) {
				offsetPending = false;
				long now = SystemClock.elapsedRealtimeNanos() / 1000;
				// Wall time since sending began, minus the accumulated send delay and the audio
				// offset of the result: with now 3,000,000, delayMicros 200,000 and offset
				// 2,000,000, 800 ms is logged.
				long delay = now - startTimeMicros - delayMicros - offset;
				logger.info(
						"Recognize offset:" + formatNumber(offset / 1000) + "; delay:" + formatNumber(delay / 1000));
			}

			// 重置超时标记
			if (timeoutPosted) {
				timeoutPosted = false;
				handler.removeCallbacks(timeoutTask);
			}

			if (!skipRateMonitor) {
				// 检查识别延迟是否过高: 超过5s
				long lag = audioSentMicros - offset;
				if (lag > 5000000) {
					logger.info("Low rate detected: " + lag);
					// 修正时间戳: 减少2.5s
					synchronized (lock) {
						audioSentMicros -= 2500000;
					}
					rateNotifier.onLowRateDetected();
				} else {
					rateNotifier.onRateRecovered();
				}
			}

			// 回调识别结果
			resultListener.onPartialResult(targetText, sourceText, result.getOffset().longValue() / 10000,
					result.getDuration().longValue() / 10000);
		} else {
			logger.warn("Unexpected recognizing result: " + result.getReason());
		}
	}

	/**
	 * 识别完成事件处理
	 * 处理最终识别结果并回调
	 * @param sender 事件发送者
	 * @param event 翻译识别事件参数
	 */
	private void onRecognized(Object sender, TranslationRecognitionEventArgs event) {
		TranslationRecognitionResult result = event.getResult();
		// Final results start a new latency measurement, since offsetPending is set again below.
		if (result.getReason() == ResultReason.TranslatedSpeech) {
			final String sourceText = result.getText();
			final Map<String, String> translations = result.getTranslations();
			final String targetText = translations.values().iterator().next();

			if (TextUtils.isEmpty(sourceText)) {
				logger.info("Empty result");
			} else {
				logger.info("Final result: " + sourceText + "\n" + targetText);
			}

			// 重置偏移计时状态标志
			offsetPending = true;

			// 回调识别结果
			resultListener.onFinalResult(targetText, sourceText, result.getOffset().longValue() / 10000,
					result.getDuration().longValue() / 10000);
		} else {
			logger.warn("Unexpected recognized result: " + result.getReason());
		}
		// Success is reported for any recognized event, including unexpected reasons.
		ServiceStats.reportSuccess("AzureTranslationSpeechRecognizer");

		if (timeoutPosted) {
			timeoutPosted = false;
			handler.removeCallbacks(timeoutTask);
		}
	}

	/**
	 * 识别取消事件处理
	 * 处理错误并通知上层
	 * @param sender 事件发送者
	 * @param event 翻译识别取消事件参数
	 */
	private void onCanceled(Object sender, TranslationRecognitionCanceledEventArgs event) {
		final CancellationErrorCode error = event.getErrorCode();
		logger.info("Canceled: " + error);
		logger.info(event.getErrorDetails());
		
		// Only NoError is counted as a success; every other code is a failure.
		if (CancellationErrorCode.NoError.equals(error)) {
			ServiceStats.reportSuccess("AzureTranslationSpeechRecognizer");
		} else {
			ServiceStats.reportFailure("AzureTranslationSpeechRecognizer");
		}

		// Maps the SDK error to the numeric codes 0 to 9 passed to sendError, with 99 for any code
		// not listed.
		int code;
		switch (error) {
		case NoError:
			code = 0;
			break;
		case AuthenticationFailure:
			code = 1;
			break;
		case BadRequest:
			code = 2;
			break;
		case TooManyRequests:
			code = 3;
			break;
		case Forbidden:
			code = 4;
			break;
		case ConnectionFailure:
			code = 5;
			break;
		case ServiceTimeout:
			code = 6;
			break;
		case ServiceError:
			code = 7;
			break;
		case ServiceUnavailable:
			code = 8;
			break;
		case RuntimeError:
			code = 9;
			break;
		default:
			code = 99;
		}
		sendError(code);

		// Every cancellation, including NoError, is followed by a rebuild of the recognizer.
		scheduleRestart();
	}

	/**
	 * 超时处理
	 * 在发送音频超过10s后仍未收到识别结果时执行
	 */
	private void onSilenceTimeout() {
		// A timeout after a stop does nothing; clearing timeoutPosted lets the next sent chunk
		// post a new one.
		if (running.get()) {
			scheduleRestart();
		}
		timeoutPosted = false;
	}

	/**
	 * 断线超时处理
	 * 连接断开后1秒内未重新连接时执行
	 */
	private void onReconnectFailed() {
		// Fires 1 s after a disconnect unless onConnected, beginRecognize or endRecognize removed
		// it first.
		setState(STATE_DISCONNECT);
	}

	/**
	 * 连接建立事件处理
	 * @param sender 事件发送者
	 * @param event 连接事件参数
	 */
	private void onConnected(Object sender, ConnectionEventArgs event) {
		logger.info("Session Connected: " + event.getSessionId());
		handler.removeCallbacks(reconnectTask);
		connected.set(true);
		setState(STATE_CONNECTED);
	}

	/**
	 * 连接断开事件处理
	 * @param sender 事件发送者
	 * @param event 连接事件参数
	 */
	private void onDisconnected(Object sender, ConnectionEventArgs event) {
		logger.info("Session Disconnected: " + event.getSessionId());
		// With connected false, feedAudio neither sends nor returns a nonzero size, and it keeps
		// audio only while a restart is running.
		connected.set(false);
		// If no reconnection comes within 1 s, the state becomes STATE_DISCONNECT.
		handler.postDelayed(reconnectTask, 1000);
	}

	/**
	 * 发送音频数据进行识别
	 * 管理音频缓冲区和超时任务
	 * @param buffer 音频数据缓冲区
	 * @param offset 音频数据起始偏移
	 * @param size 音频数据大小
	 * @return 成功发送的音频数据大小
	 */
	@Override
	public int feedAudio(byte[] buffer, int offset, int size) {
		// An empty chunk neither starts timing nor posts a timeout.
		if (size == 0) {
			return 0;
		}
		synchronized (lock) {
			// Sending requires a running session, a live connection and an open stream, all
			// checked under lock.
			boolean sending = running.get() && connected.get() && audioStream != null;
			// 重启期间保留最近的音频数据 (a chunk that can be sent now is not kept as well)
			if (restarting.get() && !sending) {
				// When the ring buffer lacks room, the oldest bytes are skipped so the newest 3 s
				// are kept.
				int space = pendingBuffer.freeSpace();
				if (space < size) {
					// 丢弃部分音频数据
					pendingBuffer.skip(size - space);
				}
				// 保存音频数据
				pendingBuffer.write(buffer, offset, size);
			}

			if (sending) {
				// After a restart, the buffered audio goes ahead of this chunk in one write, so
				// nothing is reordered.
				int length = pendingBuffer.available();
				if (length > 0) {
					logger.info("Restart pending size: " + length);
					// 合并暂存的音频与本次音频
					if (pendingAudio == null || pendingAudio.length != size + length) {
						pendingAudio = new byte[size + length];
					}
					pendingBuffer.read(pendingAudio, 0, length);
					System.arraycopy(buffer, offset, pendingAudio, length, size);
				} else {
					// 检查缓冲区大小
					if (pendingAudio == null || pendingAudio.length != size) {
						pendingAudio = new byte[size];
					}

					// 复制音频数据到待处理缓冲区
					System.arraycopy(buffer, offset, pendingAudio, 0, size);
				}

				// 16kHz 16位单声道每毫秒32字节，换算为微秒
				final long time = size * 1000 / 32;
				// 初始化计时
				if (audioSentMicros == 0) {
					// The first chunk after createRecognizer marks the start time from which the
					// latency logged in onRecognizing is measured.
					delayMicros = 0;
					startTimeMicros = SystemClock.elapsedRealtimeNanos() / 1000;
				}
				// This chunk's duration in microseconds is added: 3200 bytes at 32 bytes per ms is
				// 100 ms, or 100,000 μs.
				audioSentMicros += time;

				// 记录累积延迟
				delayMicros = SystemClock.elapsedRealtimeNanos() / 1000 - startTimeMicros - audioSentMicros;

				// 调用Azure语音识别接口发送音频数据
				audioStream.write(pendingAudio);

				// Only one timeout is pending at a time; results and stops clear it, and
				// onSilenceTimeout restarts if none arrives within 10 s.
				if (!timeoutPosted) {
					timeoutPosted = true;
					// 设置超时监测
					handler.postDelayed(timeoutTask, 10000);
				}
				// Returns the size of this call's chunk, not counting any buffered bytes sent with
				// it.
				return size;
			}
			// Returns 0 whenever nothing was sent, including when the chunk was only buffered
			// during a restart.
			return 0;
		}
	}

	/**
	 * 开始语音识别
	 * 异步启动识别任务
	 */
	@Override
	public void start() {
		// Runs on executor; beginRecognize blocks until continuous recognition has started.
		executor.submit(() -> beginRecognize());
	}

	/**
	 * 停止语音识别
	 * 停止当前正在运行的识别任务
	 */
	@Override
	public void stop() {
		// Has the same effect as stopRecognition.
		stopRecognition();
	}

	/**
	 * 停止语音识别
	 * 停止当前正在运行的识别任务
	 */
	@Override
	public void stopRecognition() {
		// Queued behind a start or restart still running, so that one is stopped too.
		executor.submit(() -> endRecognize());
	}
}
