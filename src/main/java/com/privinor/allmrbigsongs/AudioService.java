package com.privinor.allmrbigsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the pages' playlists. Bound with the START action, driven with the action intents.
 */
@SuppressWarnings("WeakerAccess")
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
