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
     * Index of the frame, from its header.
     */
    public short index = Short.MIN_VALUE;
}
