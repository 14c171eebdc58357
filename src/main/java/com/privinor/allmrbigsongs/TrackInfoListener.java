package com.privinor.allmrbigsongs;

/**
 * Receives the tags read by {@link AssetTrackInfoTask} or {@link FileMetadataTask}, on the UI thread.
 */
interface TrackInfoListener {
    /**
     * @param trackInfo the tags of the file, or null when none could be read
     */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
