package com.privinor.allmrbigsongs;

final class Audio203085_TrackLoadCallback
implements MetadataFetchTask.ResultCallback
    {
// ます..fields
    final Audio203085  audio;  // ..the app
    final AudioItem  item;  // ..the audio item to load
    
    ;
    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // ます..ctor methods
    Audio203085_TrackLoadCallback(Audio203085 audio_,AudioItem item_)
        {
        super();
        
        // The activity and item are fixed at construction, so each load request needs its own
        // callback.
        audio = audio_;
        item = item_;
        }  // Audio203085_TrackLoadCallback.ctor ##end##

    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // ます..AudioLoadCallback overrides
    
        public final void  onResult(StreamMetadata audioData)
            {
            // ..displays track info with supplied data
            audio.showTrackInfo(item,audioData);
            }  // Audio203085_TrackLoadCallback.onResult(StreamMetadata) ##end##
            
        /**
         * Only codes -3 and -1 keep the returned text in lastBadHtml. Every other code is dropped
         * without effect, and the item is not touched.
         */
        public final void  onError(String html,int errorCode)
            {
            // ..keep the text for error codes -3 and -1
            switch (errorCode)
                {
                case -3:
                case -1:
                    audio.lastBadHtml = html;
                    break;
                default:
                    break;
                }
            }  // Audio203085_TrackLoadCallback.onError(String,int) ##end##
            
    ///////////////////////////////////////////////////////////////////////////
    }  // final class Audio203085_TrackLoadCallback definition ##end##
