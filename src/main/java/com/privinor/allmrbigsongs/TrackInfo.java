package com.privinor.allmrbigsongs;

/**
 * Tags read from an audio file for the track-info dialog. A tag the file does not carry is null.
 */
@SuppressWarnings("WeakerAccess")
final class TrackInfo {
    String artist;
    String album;
    String year;
}
