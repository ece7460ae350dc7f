/*
 * Shared base for recognizers: holds the Context, a Handler on the main looper for delayed tasks,
 * a single-thread scheduled executor that runs queued work in order, and the connection state.
 * Each state change and each error goes out as a broadcast Intent carrying "status" or "error".
 */
package app.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class SpeechRecognizerBase {

	protected Context context;
	protected Handler handler;
	protected ScheduledExecutorService executor;
	private int state;
	
	/**
	 * context must be non-null here, since getMainLooper is called on it.
	 */
	protected SpeechRecognizerBase(Context context) {
		this.context = context;
		handler = new Handler(this.context.getMainLooper());
		executor = Executors.newSingleThreadScheduledExecutor();
		state = STATE_DISCONNECTED;
	}

	public abstract int feedAudio(byte[] buffer, int offset, int bytesRead);

	public abstract void stop();

	public abstract void start();

	public abstract void stopRecognition();

	public int getState() {
		return state;
	}

	/**
	 * The field is updated before the broadcast and without a lock, from whichever thread calls.
	 */
	protected void setState(int state) {
		this.state = state;
		if (context != null) {
			Intent intent = new Intent("com.melsalio.cognitive.speech.service." +
					"AzureSpeechRecognizer.ACTION_SERVICE_CONNECTION_STATUS");
			intent.putExtra("status", state);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Only receivers registered at runtime get these broadcasts.
			intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			context.sendBroadcast(intent);
		}
	}

	protected void sendError(int error) {
		if (context != null) {
			Intent intent = new Intent("com.melsalio.cognitive.speech.service." +
					"AzureSpeechRecognizer.ACTION_SERVICE_ERROR");
			intent.putExtra("error", error);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Sent as the "status" extra; a new recognizer starts at STATE_DISCONNECTED.
	 */
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_DISCONNECT = 3;
}
