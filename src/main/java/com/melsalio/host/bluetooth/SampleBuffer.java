package com.melsalio.host.bluetooth;

class SampleBuffer {
    /**
     * Fixed 2 MiB backing array allocated for every instance.
     */
    public final byte[] data = new byte[1024 * 1024 * 2];

    public int count = 0;
    public int position;
    public long timestamp = 0;
    /**
     * Peak starts at the smallest short so any sample replaces it.
     */
    public short peak = Short.MIN_VALUE;
}
