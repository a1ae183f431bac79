/*
 * A plain holder of a stream server's status values; code in the same package fills the fields
 * directly.
 */
package com.evrelor.ib;

/**
 * A SHOUTCAST server's status line (its /7.html page): listener counts, stream status, bitrate and
 * the song now playing. StreamMetadataTask fills it in.
 */
public class MetadataInfo {
    /**
     * The one instance with no values, given when a stream has no status line. The screens compare
     * with it by reference.
     */
    private static final MetadataInfo EMPTY = new MetadataInfo();

    /** 1 while the stream is online, 0 while it is down. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    /** Never null; empty when the server names no song. */
    String streamTitle = "";

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Always the shared EMPTY instance, so writing to its fields would change what every caller
     * sees as empty.
     */
    public static MetadataInfo empty() {
        return EMPTY;
    }
}
