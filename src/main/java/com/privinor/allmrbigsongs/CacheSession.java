package com.privinor.allmrbigsongs;

/**
 * The offline cache of remote tracks, keyed by the track's URI. {@link AudioCacheMap} holds the
 * data; {@link AudioCacheService} hands every call on to the map it has loaded.
 */
public interface CacheSession {

    /**
     * The listener is told about every state change; null detaches it.
     */
    void setListener(CacheListener listener);

    /**
     * The item of the URI, or {@link CacheItem#empty()} for a URI that is not in the cache.
     */
    CacheItem getItem(String file);

    /**
     * Folder that downloaded files are written to.
     */
    String getDirectory();

    /**
     * Saved play position of the track, in milliseconds.
     */
    void setProgress(String file, int value);

    void setProgress(String file, int value, CacheItem.CacheState state);

    void setState(String file, CacheItem.CacheState state);

    void setPath(String file, String path);

    void setDownloaded(String file, boolean value);

    boolean contains(String file);

    /**
     * True when the URI is in the cache and its file has been downloaded completely.
     */
    boolean hasFile(String file);

    CacheItem.CacheState getState(String file);

    /**
     * Local file of the URI, "" for a URI that is not in the cache.
     */
    String getPath(String file);

    /**
     * File name of the local copy of the URI.
     */
    String getName(String file);

    /**
     * Path in {@link #getDirectory()} for the local copy of the URI.
     */
    String createPath(String file);
}
