/*
 * Passes stream metadata for one item to the owner's showTrackInfo. On an error, codes -3 and -1
 * store the returned HTML in lastBadHtml, and any other code is ignored.
 */
package com.privinor.allmrbigsongs;

final class Audio203080_StreamInfoCallback implements MetadataFetchTask.ResultCallback {
    Audio203080_StreamInfoCallback(Audio203080 parent, AudioItem audioItem) {
        this.owner = parent;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata m) {
        owner.showTrackInfo(item, m);
    }

    @Override
    public final void onError(String html, int respCode) {
        switch (respCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }

    private final Audio203080 owner;
    private final AudioItem item;
}
