package com.melsalio.host.bluetooth;

/**
 * Callbacks for the connected device's name and numeric status codes.
 */
public interface ClientCallback {

    /**
     * Handle a connected device.
     * @param deviceName device name
     */
    void onDeviceConnected(String deviceName);

    /**
     * Handle client status
     * @param status client status
     */
    void onStatus(int status);
}
