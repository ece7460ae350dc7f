package com.melsalio.host.util;

/**
 * One audio or video file on the glasses, as their AUDIO.LIST / VIDEO.LIST JSON names it.
 */
public class MediaItem {
    /**
     * 0 audio, 1 video.
     */
    public int a;
    public int b;
    /**
     * Title.
     */
    public String c;
    /**
     * Artist.
     */
    public String d;
    /**
     * Duration in milliseconds.
     */
    public long e;
    /**
     * The id sent back in PLAY.AUDIO / PLAY.VIDEO.
     */
    public long f;

    /**
     * Names the lettered fields by their meanings for logs; b is not printed.
     */
    @Override
    public String toString() {
        return "MediaItem{type=" + a + ", title=" + c + ", artist=" + d + ", duration=" + e + ", id=" + f + "}";
    }
}
