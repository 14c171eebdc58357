package com.privinor.allmrbigsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common base of the tasks that fetch what the track-info dialog shows: the status of a live
 * stream ({@link MetadataFetchTask}) and the tags of an audio file ({@link AssetTrackInfoTask},
 * {@link FileMetadataTask}). The pages keep the running one in a raw field so that they can cancel
 * it; a cancelled task delivers nothing.
 */
@SuppressWarnings("WeakerAccess")
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads artist, album and year from a retriever whose data source is set. Returns null when
     * none of the three tags is present.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        TrackInfo trackInfo = new TrackInfo();
        trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (trackInfo.artist == null && trackInfo.album == null && trackInfo.year == null) {
            return null;
        }
        return trackInfo;
    }
}
