package com.melsalio.host.bluetooth;

/**
 * Callbacks for client messages and numeric status codes.
 */
public interface ClientCallback {

    /**
     * Handle messages.
     * @param message message
     */
    void onMessage(String message);

    /**
     * Handle client status
     * @param status client status
     */
    void onStatus(int status);
}
