package com.privinor.allmrbigsongs;

/**
 * A callback that receives notifications of audio load events.
 */
final class AudioResultListener implements MetadataFetchTask.ResultCallback
{
    /**
     * The activity and the item this load was started for.
     */
    final Audio203081 owner;
    final AudioItem item;

    AudioResultListener( final Audio203081 parent, final AudioItem audioItem )
    {
        this.owner = parent;
        this.item = audioItem;
    }

    /**
     * Callback for successful audio load.
     *
     * @param result An {@link com.privinor.allmrbigsongs.StreamMetadata} object containing the resulting
     *               audio resource information.
     */
    @Override
    public final void onResult( final StreamMetadata result )
    {
        // Passes the item along so the owner knows which item the result belongs to.
        this.owner.showTrackInfo( this.item, result );
    }

    /**
     * Callback for unsuccessful audio load.
     *
     * @param message The data returned with the failure.
     * @param status An integer that indicates the reason for the failure.
     */
    @Override
    public final void onError( final String message, final int status )
    {
        // Only statuses -3 and -1 keep the failure message in lastBadHtml. Every other failure is
        // dropped without any action.
        switch ( status )
        {
            case -3:
            case -1:
            {
                this.owner.lastBadHtml = message;
                break;
            }

            default:
            {
                break;
            }
        }
    }
}
