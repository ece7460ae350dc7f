/*
 * Turns a stream of low-rate reports into a network-status broadcast whose "status" extra is 1 for
 * slow and 0 for normal. Every broadcast is posted to a handler on the main looper, and the
 * constructor posts an initial status 0. recordLowRate and clearLowRate share one AtomicInteger
 * counter, which decides when each broadcast fires.
 */
package com.melsalio.host.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicInteger;

public class LowRateNetworkNotifier {
    private final AtomicInteger lowRateCount = new AtomicInteger(0);
    private final Context context;
    private final Handler handler;

    public LowRateNetworkNotifier(Context context) {
        this.context = context;
        this.handler = new Handler(context.getMainLooper());
        this.handler.post(() -> sendNormalStatus());
    }

    private void sendNormalStatus() {
        Intent intent = new Intent("com.melsalio.host.RecognitionService.ACTION_LOW_RATE_NETWORK");
        intent.putExtra("status", 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    private void sendLowRateStatus() {
        Intent intent = new Intent("com.melsalio.host.RecognitionService.ACTION_LOW_RATE_NETWORK");
        intent.putExtra("status", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    private void sendRecoveredStatus() {
        Intent intent = new Intent("com.melsalio.host.RecognitionService.ACTION_LOW_RATE_NETWORK");
        intent.putExtra("status", 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    public void recordLowRate() {
        // getAndIncrement returns the prior value, so only the third report (prior value 2) posts
        // the slow broadcast. Later reports keep counting without sending it again.
        if (lowRateCount.getAndIncrement() == 2) {
            handler.post(() -> sendLowRateStatus());
        }
    }

    public void clearLowRate() {
        // Resets only after the slow broadcast was sent (count 3 or more). For example, record,
        // record, clear leaves the count at 2, so the next record broadcasts.
        if (lowRateCount.get() > 2) {
            lowRateCount.set(0);
            handler.post(() -> sendRecoveredStatus());
        }
    }
}
