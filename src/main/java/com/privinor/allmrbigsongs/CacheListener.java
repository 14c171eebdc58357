package com.privinor.allmrbigsongs;

/**
 * Told about every state change of an item in a {@link CacheSession}.
 */
public interface CacheListener {

    void onStateChanged(String file, CacheItem.CacheState state);
}
