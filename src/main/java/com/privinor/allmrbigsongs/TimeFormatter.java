package com.privinor.allmrbigsongs;

/**
 * Formats playback times for the time labels.
 */
@SuppressWarnings("WeakerAccess")
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss"; the minutes are not wrapped into hours. A negative time gives "0:00".
     */
    public static String format(int ms) {
        final int totalSeconds = Math.max(ms, 0) / 1000;
        final int seconds = totalSeconds % 60;
        return (totalSeconds / 60) + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
