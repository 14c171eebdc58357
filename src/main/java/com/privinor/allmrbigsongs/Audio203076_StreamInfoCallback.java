/*
 * Gets the result of a stream metadata fetch for one playlist item of Audio203076. A result is
 * passed with that item to the owner's showTrackInfo, and chosen error text is kept on the owner.
 */
package com.privinor.allmrbigsongs;

final class Audio203076_StreamInfoCallback implements MetadataFetchTask.ResultCallback {
    final Audio203076 outer;
    final AudioItem item;

    Audio203076_StreamInfoCallback(final Audio203076 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamMetadata m) {
        // The item fixed at construction is paired with the metadata, whichever row was picked
        // since.
        outer.showTrackInfo(item, m);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Only error codes -1 and -3 keep the returned html in lastBadHtml; every other code is
        // dropped.
        switch (errorCode) {
            case -1:
            case -3:
                outer.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
