/*
 * Broadcasts the low-rate network status as an intent whose "status" extra is 1 for low and 0 for
 * normal, always posting to the main looper. A counter of low-rate reports decides when to send:
 * the third report sends low, and a recovery after more than two reports resets the count and
 * sends normal.
 */
package app.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 低速率网络通知器
 * 根据低速率事件发送相应的网络状态广播
 */
public class LowRateNetworkNotifier {
	// 低速率判定阈值
	private static final int LOW_RATE_THRESHOLD = 2;

	// 上下文引用
	private final Context context;
	// 处理器引用
	private final Handler handler;
	// 低速率计数器
	private final AtomicInteger lowRateCount = new AtomicInteger(0);

	/**
	 * 构造函数
	 * @param context 应用上下文
	 */
	public LowRateNetworkNotifier(Context context) {
		this.context = context;
		// Broadcasts are posted through this main-looper handler, whatever thread reports the
		// rate.
		this.handler = new Handler(context.getMainLooper());

		// 在主线程发送初始的正常状态广播
		handler.post(() -> sendNormalStatus());
	}

	/**
	 * 发送正常状态广播
	 */
	private void sendNormalStatus() {
		Intent intent = new Intent("com.melsalio.host.RecognitionService.ACTION_LOW_RATE_NETWORK");
		intent.putExtra("status", 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.sendBroadcast(intent);
	}

	/**
	 * 发送低速率状态广播
	 */
	private void sendLowRateStatus() {
		Intent intent = new Intent("com.melsalio.host.RecognitionService.ACTION_LOW_RATE_NETWORK");
		intent.putExtra("status", 1);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.sendBroadcast(intent);
	}

	/**
	 * 发送恢复状态广播
	 */
	private void sendRecoveredStatus() {
		Intent intent = new Intent("com.melsalio.host.RecognitionService.ACTION_LOW_RATE_NETWORK");
		intent.putExtra("status", 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.sendBroadcast(intent);
	}

	/**
	 * 处理低速率检测事件
	 * 增加计数器，达到阈值时发送低速率广播
	 */
	public void onLowRateDetected() {
		// getAndIncrement returns the old count, so reports one to three see 0, 1 and 2; only the
		// third sends, and later ones send nothing.
		int count = lowRateCount.getAndIncrement();
		if (count == LOW_RATE_THRESHOLD) {
			// 达到阈值时发送广播（仅发送一次）
			handler.post(() -> sendLowRateStatus());
		}
	}

	/**
	 * 处理速率恢复事件
	 * 重置计数器，发送正常状态广播
	 */
	public void onRateRecovered() {
		// 如果之前超过了阈值，现在恢复了，发送恢复广播
		if (lowRateCount.get() > LOW_RATE_THRESHOLD) {
			// A recovery with two or fewer reports leaves the count as it is, so low reports
			// separated by recoveries still add up.
			lowRateCount.set(0);
			handler.post(() -> sendRecoveredStatus());
		}
	}
}
