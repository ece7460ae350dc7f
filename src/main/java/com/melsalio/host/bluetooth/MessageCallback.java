/*
 * Callback interface that delivers a single text message to a listener.
 */
package com.melsalio.host.bluetooth;

public interface MessageCallback {
    void onMessage(String message);
}
