package com.privinor.allmrbigsongs;

/**
 * Settings of the offline cache. The app has no settings screen, so their values are fixed.
 */
@SuppressWarnings("WeakerAccess")
public final class CachePreferences {

    private CachePreferences() {
    }

    /**
     * Remote tracks may be downloaded into the cache and played from there.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Items left QUEUED are not downloaded on their own; the user starts every download.
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
