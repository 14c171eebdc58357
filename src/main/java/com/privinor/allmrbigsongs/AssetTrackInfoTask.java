package com.privinor.allmrbigsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of an audio file in the assets. Execute it with the file's
 * descriptor, opened by the caller; the task closes it. The listener gets the tags on the UI
 * thread, null when none could be read.
 */
@SuppressWarnings("WeakerAccess")
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor file = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource refuses a file it cannot read.
            return null;
        } finally {
            try {
                retriever.release();
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfoLoaded(trackInfo);
    }
}
