package com.privinor.allmrbigsongs;

/**
 * Status of a SHOUTcast stream as its server reports it on the status page {@code /7.html}.
 */
@SuppressWarnings("WeakerAccess")
final class StreamMetadata {

    /**
     * The "no status" value. Callers compare against it by reference, so there is only this one.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public int currentListeners;
    /**
     * Non-zero while a source is connected to the server (the stream is on air).
     */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * @return the title now playing, "" when the server names none
     */
    public String getSongTitle() {
        return songTitle;
    }
}
