/*
 * Bound to one Audio203083 and one AudioItem: a successful metadata fetch goes with that item to
 * the owner's showTrackInfo, and an error coded -3 or -1 leaves its text in the owner's
 * lastBadHtml.
 */
package com.privinor.allmrbigsongs;

final class Audio203083_StreamInfoCallback implements MetadataFetchTask.ResultCallback {
    final Audio203083 owner;
    final AudioItem item;

    Audio203083_StreamInfoCallback(Audio203083 audio203083, AudioItem audioItem) {
        this.owner = audio203083;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata streamMetadata) {
        this.owner.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String diagnostic, int errno) {
        // Codes -3 and -1 fall through to record the diagnostic; every other code is ignored.
        switch (errno) {
            case -3:
            case -1:
                this.owner.lastBadHtml = diagnostic;
            default:
                // Also reached after that assignment, since the cases have no break.
                return;
        }
    }
}
