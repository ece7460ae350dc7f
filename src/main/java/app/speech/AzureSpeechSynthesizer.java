package app.speech;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;

import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;
import com.melsalio.logger.ServiceStats;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Synthesizes text through the TTS client as SSML, returning MP3 bytes or decoding them to 16 kHz
 * mono PCM for playback or a callback.
 */
public class AzureSpeechSynthesizer {
	/**
	 * 合成音频的回调接口
	 */
	public interface SynthesisCallback {
		/**
		 * 每当解码出一批音频数据时调用
		 *
		 * @param audioData 解码后的 PCM 音频数据
		 * @param isFirst   是否为首批音频数据
		 * @param isLast    是否为最后一批音频数据
		 */
		void onAudio(byte[] audioData, boolean isFirst, boolean isLast);
	}

	/**
	 * One static single-thread executor serializes all speak requests across instances, so long
	 * texts split into chunks play in submission order.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Logger logger = LoggerFactory.getLogger("AzureSpeechSynthesizer");
	private TtsServiceClient ttsClient;
	private volatile boolean playing;
	private AudioTrack audioTrack;
	private Mp3Decoder decoder;
	/**
	 * Voice, rate, pitch and volume are read when each request builds its SSML, so changes apply
	 * only to later requests.
	 */
	private String voiceName = AzureVoice.EN_US_ZIRA_RUS.displayName;
	private float speechRate = 1.0f;
	private float pitch = 1.0f;
	private float volume = 1.0f;

	public AzureSpeechSynthesizer(Context context, String key) {
		ttsClient = new TtsServiceClient(context, key);
	}

	/**
	 * 将文本中的标点符号替换为停顿标签
	 *
	 * @param text 原始文本
	 * @return 替换为停顿标签后的文本
	 */
	private String addBreaks(String text) {
		// 将所有标点符号替换为100毫秒停顿
		return text.replaceAll("[,.?:;!，。？：；！]", "<break time=\"100ms\"/>");
	}

	/**
	 * 合成并播放文本的语音
	 *
	 * @param text 要合成的文本
	 */
	private void speakAndPlay(String text) {
		final byte[] audioData = synthesize(text);
		playMp3(audioData);
	}

	/**
	 * 合成并播放缓冲区中的文本语音
	 *
	 * @param text 包含文本的 StringBuffer
	 */
	private void speakBuffer(StringBuffer text) {
		final byte[] audioData = synthesize(text.toString());
		playMp3(audioData);
	}

	/**
	 * 合成文本的语音，并通过回调返回解码后的音频
	 *
	 * @param text     要合成的文本
	 * @param callback 接收音频数据的回调
	 * @return 原始的音频数据
	 */
	private byte[] synthesizeWithCallback(String text, SynthesisCallback callback) {
		return synthesizeDecoded(text, true, callback);
	}

	/**
	 * 合成缓冲区中的文本语音，并通过回调返回解码后的音频
	 * 
	 * @param text     包含文本的 StringBuffer
	 * @param callback 音频数据回调接口
	 */
	private void speakBufferWithCallback(StringBuffer text, SynthesisCallback callback) {
		synthesizeDecoded(text.toString(), true, callback);
	}

	private void playMp3(byte[] audioData) {
		if (audioData == null || audioData.length == 0) {
			return;
		}
		logger.info("playMP3Data");
		// The poll interval is half of this value (100 ms), and this full value is the tail wait
		// after decoding ends.
		final int milliseconds = 200;
		// These must match the decoder's PCM output; a mismatch would play at the wrong speed.
		final int sampleRateInHz = 16000;
		final int channel = AudioFormat.CHANNEL_OUT_MONO;
		final int encoding = AudioFormat.ENCODING_PCM_16BIT;

		//创建AudioTrack对象，设置模式等信息
		AudioTrack audioTrack = new AudioTrack(
				AudioManager.STREAM_MUSIC,
				sampleRateInHz,
				channel,
				encoding,
				AudioTrack.getMinBufferSize(sampleRateInHz, channel, encoding) * 2,
				AudioTrack.MODE_STREAM);
		this.audioTrack = audioTrack;

		if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			logger.info("play");
			audioTrack.play();

			// 创建Mp3Decoder对象
			decoder = new Mp3Decoder(audioData, new Mp3Decoder.DecodeListener() {
				@Override
				public void onChunk(ByteBuffer pcmChunk, boolean isLast) {
					// WRITE_BLOCKING makes the decoder thread wait for space in the track, so
					// chunks are never dropped.
					audioTrack.write(pcmChunk, pcmChunk.limit() - pcmChunk.position(),
							AudioTrack.WRITE_BLOCKING);
					if (isLast) {
						// Either the last chunk or onEnd clears the flag, so the wait loop below
						// ends even if one of them never arrives.
						playing = false;
					}
				}

				@Override
				public void onEnd() {
					playing = false;
				}
			});

			// 开始解码
			playing = true;
			// The decoder runs on its own thread while this thread polls the playing flag.
			decoder.start();

			// 等待解码完成
			while (playing) {
				try {
					Thread.sleep(milliseconds / 2);
				} catch (InterruptedException e) {
					logger.error(e);
				}
			}

			// 确保所有音频数据都被播放完成
			try {
				// Decoding can finish while PCM is still queued in the track; this wait lets it
				// drain before stop().
				Thread.sleep(milliseconds);
			} catch (InterruptedException ignore) {
			}

			logger.info("stop");
			// The track is released on every successful path and the field is cleared, so a later
			// call creates a fresh one.
			audioTrack.stop();
			audioTrack.release();
			this.audioTrack = null;

			// 停止并释放解码器
			decoder.stop();
			decoder.release();
			decoder = null;
		} else {
			// When the track fails to initialize, nothing is played or decoded and the data is
			// dropped; the track is released.
			logger.warn("Audio state error");
			audioTrack.release();
			this.audioTrack = null;
		}
	}

	/**
	 * 构建 SSML 并合成音频
	 *
	 * @param text           要合成的文本
	 * @param autoBreak      是否自动在标点处添加停顿
	 * @param decodeToPcm    是否将音频解码为 PCM
	 * @param callback       解码时用于音频数据的回调接口
	 * @return               合成的 MP3 音频数据，如果失败则返回 null
	 */
	private byte[] buildAndSynthesize(String text, boolean autoBreak, boolean decodeToPcm,
			SynthesisCallback callback) {
		final String voice = "<speak version='1.0' xml:lang='en-us'><voice name='" + voiceName + "'>";
		// Maps volume linearly to a percentage offset: 1.0 gives +15%, 0.8 gives 0%, 0.0 gives
		// -60%.
		final int vol = (int) (-60 + this.volume * 75);
		// For example, rate 1.0, pitch 1.0 and volume 1.0 produce rate="+1.00%" pitch="+1Hz"
		// volume="+15%". Locale.ENGLISH keeps '.' as the decimal separator.
		final String options = String.format(Locale.ENGLISH, "<prosody rate=\"%+.2f%%\" pitch=\"%+.0fHz\" volume=\"%+d%%\">",
				this.speechRate, this.pitch, vol);
		final String prosodyEnd = "</prosody>";
		final String voiceEnd = "</voice>";
		final String speakEnd = "</speak>";

		StringBuilder builder = new StringBuilder();
		builder.append(voice);
		builder.append(options);
		if (autoBreak) {
			// Text is inserted as given, so break tags added here, or by speak(), are read as SSML
			// markup; speak() and speakWithCallback() escape the text itself.
			builder.append(addBreaks(text));
		} else {
			builder.append(text);
		}
		builder.append(prosodyEnd);
		builder.append(voiceEnd);
		builder.append(speakEnd);

		final String ssml = builder.toString();
		logger.info("Speak " + text + ", total length " + ssml.length());
		final byte[] audioData = fetchSpeech(ssml);

		// 如果请求解码为 PCM
		if (decodeToPcm && callback != null && audioData != null && audioData.length > 0) {
			final AtomicBoolean first = new AtomicBoolean(true);
			final AtomicBoolean playing = new AtomicBoolean(true);

			// 创建 Mp3Decoder 对象
			final Mp3Decoder decoder = new Mp3Decoder(audioData, new Mp3Decoder.DecodeListener() {
				@Override
				public void onChunk(ByteBuffer pcmChunk, boolean isLast) {
					int len = pcmChunk.limit() - pcmChunk.position();
					byte[] pcmData = new byte[len];
					pcmChunk.get(pcmData);

					// isFirst is true only for the first chunk, because the flag is cleared after
					// this call.
					callback.onAudio(pcmData, first.get(), isLast);
					try {
						// This short pause after each chunk spaces out callback delivery.
						Thread.sleep(5);
					} catch (InterruptedException e) {
						logger.error(e);
					}
					first.compareAndSet(true, false);
					if (isLast) {
						playing.set(false);
					}
				}

				@Override
				public void onEnd() {
					playing.set(false);
				}
			});

			// 开始解码
			logger.info("decode");
			decoder.start();

			// 等待解码完成
			while (playing.get()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					logger.error(e);
				}
			}

			// 确保所有音频数据都被回调处理完成
			try {
				// Gives the callback time to finish with the last chunk before the decoder is
				// stopped and released.
				Thread.sleep(200);
			} catch (InterruptedException ignore) {
			}

			logger.info("stop");

			// 停止并释放解码器
			decoder.stop();
			decoder.release();
		}

		return audioData;
	}

	/**
	 * 从 TTS 服务获取语音合成的音频数据
	 * 
	 * @param text SSML格式的文本
	 * @return MP3格式的音频数据，如果失败则返回null
	 */
	private byte[] fetchSpeech(String text) {
		byte[] audioData = ttsClient.synthesize(text);
		// A null or empty response counts as a failure, so callers only ever see null or non-empty
		// data.
		if (audioData == null || audioData.length == 0) {
			ServiceStats.reportFailure("TTS(SSML)");
			return null;
		} else {
			ServiceStats.reportSuccess("TTS(SSML)");
			return audioData;
		}
	}

	/**
	 * 释放TTS客户端资源
	 */
	public void release() {
		if (ttsClient != null) {
			// After release, ttsClient is null, so any later synthesis call throws.
			ttsClient.shutdown();
			ttsClient = null;
		}
	}

	/**
	 * 合成语音并返回MP3格式的音频数据
	 * 
	 * @param text 要合成的文本
	 * @return MP3格式的音频数据，如果失败则返回null
	 */
	public byte[] synthesize(String text) {
		return buildAndSynthesize(text, false, false, null);
	}

	/**
	 * 合成语音，可选将解码后的音频通过回调函数返回
	 * 
	 * @param text          要合成的文本
	 * @param decodeToPcm   是否将音频解码为PCM格式
	 * @param callback      音频数据回调接口
	 * @return             原始的MP3格式音频数据
	 */
	public byte[] synthesizeDecoded(String text, boolean decodeToPcm, SynthesisCallback callback) {
		return buildAndSynthesize(text, false, decodeToPcm, callback);
	}

	/**
	 * 合成并播放文本的语音
	 * 
	 * @param text 要合成并播放的文本
	 */
	public void speak(String text) {
		if (TextUtils.isEmpty(text)) {
			return;
		}
		// Text under 600 characters is sent whole. Longer text is split at punctuation into chunks
		// of under 600 characters, which keeps each request's SSML bounded.
		if (text.length() < 600) {
			executor.submit(() -> speakAndPlay(TextUtils.htmlEncode(text)));
		} else {
			final StringBuffer buffer = new StringBuffer();
			// Splitting removes the punctuation. Each sentence that fits is preceded by a 21-character
			// break tag, which is why 21 is counted in the size check.
			final String[] sentences = text.split("[,.;!?，。：！？]");
			final Runnable runnable = () -> speakBuffer(buffer);

			for (String sentence : sentences) {
				sentence = TextUtils.htmlEncode(sentence);
				// Example: buffer 500 + sentence 80 + 21 = 601 is not below 600, so the current
				// buffer is sent as a chunk and the sentence starts a new one.
				if (buffer.length() + sentence.length() + 21 < 600) {
					buffer.append("<break time=\"100ms\"/>");
				} else if (buffer.length() > 0) {
					// 提交当前内容的副本，缓冲区随后会被清空复用
					final StringBuffer chunk = new StringBuffer(buffer);
					executor.submit(() -> speakBuffer(chunk));
					buffer.setLength(0);
				}
				// A sentence that alone cannot fit into a chunk becomes a chunk of its own.
				buffer.append(sentence);
			}

			if (buffer.length() > 0) {
				// The runnable reads the shared buffer when it runs; nothing appends after this
				// point, so it sees the final contents.
				executor.submit(runnable);
			}
		}
	}

	/**
	 * 使用回调方式合成文本的语音
	 * 
	 * @param text     要合成的文本
	 * @param callback 接收音频数据的回调接口，不能为 null
	 */
	public void speakWithCallback(String text, SynthesisCallback callback) {
		if (TextUtils.isEmpty(text) || callback == null) {
			return;
		}
		// Uses the same chunking rules as speak(), but PCM goes to the callback instead of the
		// speaker.
		if (text.length() < 600) {
			executor.submit(() -> synthesizeWithCallback(TextUtils.htmlEncode(text), callback));
		} else {
			final StringBuffer buffer = new StringBuffer();
			final String[] sentences = text.split("[,.;!?，。：！？]");
			final Runnable runnable = () -> speakBufferWithCallback(buffer, callback);

			for (String sentence : sentences) {
				sentence = TextUtils.htmlEncode(sentence);
				if (buffer.length() + sentence.length() + 21 < 600) {
					buffer.append("<break time=\"100ms\"/>");
				} else if (buffer.length() > 0) {
					// 提交当前内容的副本，缓冲区随后会被清空复用
					final StringBuffer chunk = new StringBuffer(buffer);
					executor.submit(() -> speakBufferWithCallback(chunk, callback));
					buffer.setLength(0);
				}
				buffer.append(sentence);
			}

			if (buffer.length() > 0) {
				executor.submit(runnable);
			}
		}
	}

	/**
	 * 设置合成的语音参数
	 * 
	 * @param voiceId 要使用的语音ID
	 * @param rate    语音合成的速率
	 * @param pitch   语音的音调高低
	 * @param volume  语音音量大小
	 */
	public void setVoiceParams(String voiceId, float rate, float pitch, float volume) {
		// The values are not checked; they go straight into the SSML of the next request.
		this.voiceName = voiceId;
		this.speechRate = rate;
		this.pitch = pitch;
		this.volume = volume;
	}
}
