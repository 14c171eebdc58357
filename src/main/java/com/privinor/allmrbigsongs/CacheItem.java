package com.privinor.allmrbigsongs;

/**
 * What the cache knows about one remote track.
 */
@SuppressWarnings("WeakerAccess")
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * True once the file at path is downloaded completely.
     */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /**
     * Local file of the download, "" before a download was started.
     */
    public String path = "";
    /**
     * Saved play position in milliseconds.
     */
    public int progress;

    /**
     * A neutral item: not cached, no state, no path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
