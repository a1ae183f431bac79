/*
 * Foreground worker for a single action, SET_DOWNLOADED. It prefers the map registered in memory
 * under the file name, so a map that screens hold is changed in place. Otherwise it builds a
 * detached map from disk, or an empty one when the file is absent. In every case it writes the map
 * back and passes the request's autoplay extras on in the broadcast.
 */
package com.evrelor.ib;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InterruptedIOException;

/**
 * Records a finished download in a cache file other than the current one: KEY becomes downloaded
 * and saved at PATH in the map registered under AUDIO_CACHE_FILENAME, or else in that file as
 * read in, and the file is written. Broadcasts SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT),
 * CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = NotificationIds.nextId();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or another action ends here with no broadcast at all.
        if (intent == null
                || !"com.evrelor.ib.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.evrelor.ib.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evrelor.ib.extra.KEY");
        String path = intent.getStringExtra("com.evrelor.ib.extra.PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                // Checking that the file exists first means a missing file starts an empty map
                // instead of raising FileNotFoundException and sending ERROR.
                if (getFileStreamPath(filename).exists()) map.load(this, filename);
            }
            // The path is set before saved, and setSaved(true) never deletes anything. For a
            // registered map, setState notifies its statusListener on this worker thread.
            map.setPath(key, path);
            map.setSaved(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.evrelor.ib.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evrelor.ib.extra.KEY", key);
        broadcast.putExtra("com.evrelor.ib.extra.PATH", path);
        broadcast.putExtra("com.evrelor.ib.extra.AUTOPLAY",
                intent.getBooleanExtra("com.evrelor.ib.extra.AUTOPLAY", false));
        // The PendingIntent is passed on as it came, null when absent, for the receiver.
        PendingIntent autoPlayIntent =
                intent.getParcelableExtra("com.evrelor.ib.extra.AUTOPLAY_INTENT");
        broadcast.putExtra("com.evrelor.ib.extra.AUTOPLAY_INTENT", autoPlayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
