/*
 * Holds one cached track's download path, saved flag, cache state and saved position as public
 * fields that callers read and write directly.
 */
package com.evrelor.ib;

/**
 * One cached track, kept in an AudioCacheMap under its url.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    /**
     * The local file the track is downloaded to. Empty until a download is started.
     */
    public String path = "";
    /**
     * True once the file is complete and kept.
     */
    public boolean saved;
    public CacheState state = CacheState.NONE;
    /**
     * The saved playback position.
     */
    public int progress;

    /**
     * Returns a new instance on each call, so changing one never affects another.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
