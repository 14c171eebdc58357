/*
 * Forwards a metadata fetch result for one AudioItem to the owner's showTrackInfo. On error it
 * stores the returned HTML in lastBadHtml only for result codes -1 and -3, and any other code
 * leaves lastBadHtml unchanged.
 */
package com.privinor.allmrbigsongs;

final class TrackInfoResultCallback
        implements MetadataFetchTask.ResultCallback {
    final Audio203084 owner;
    final AudioItem item;

    TrackInfoResultCallback(final Audio203084 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String html, final int resultCode) {
        switch (resultCode) {
            case -1:
            case -3:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
