package com.evrelor.ib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player every screen binds to.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioCacheBinder<>(this);
    }
}
