/*
 * Receives each non-info text line read from the device's command channel.
 */
package com.melsalio.host.bluetooth;

public interface LineListener {
    void onLine(String line);
}
