package com.privinor.allmrbigsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable so it can travel in a Bundle (track info being restored)
 * and in the intent that asks SetRingtoneService for a ringtone.
 */
@SuppressWarnings("WeakerAccess")
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, parsed from the plain lower-case words of the pages' track_types arrays.
     */
    public enum TrackType {
        /** Audio file packaged in the assets, at folder/uri. */
        ASSET,
        /** Audio file on a web server, which can be downloaded into the cache. */
        REMOTE,
        /** Live stream (SHOUTcast-style): it has no end and cannot be downloaded. */
        STREAM,
        /** Remote .m3u or .pls playlist, replaced by its tracks when the playlist is expanded. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Returns the type named by a track_types entry ("asset", "remote", "stream", "playlist"),
         * or null when the word names none.
         */
        public static TrackType parse(String word) {
            if(word != null) {
                for(TrackType type : values()) {
                    if(type.name().equalsIgnoreCase(word.trim())) {
                        return type;
                    }
                }
            }
            return null;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title;
    /**
     * Asset path relative to the playlist's folder for ASSET tracks, otherwise a URL.
     */
    public String uri;
    public String description;
    public TrackType type;
    /**
     * Tags, when known (filled from the playlist file; otherwise read on demand by the pages).
     */
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String uri, String description, TrackType type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        description = in.readString();
        String typeName = in.readString();
        type = typeName != null ? TrackType.valueOf(typeName) : null;
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /**
     * The item that stands for "no track": it is the same as no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null or both are the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * Same track: same location and kind (titles may differ between a playlist file and the
     * arrays it was expanded from).
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * The track has a URL of its own that can be shown and shared.
     */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.STREAM || type == TrackType.PLAYLIST;
    }

    /**
     * A remote file that the cache can download. Live streams and assets cannot be.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
