/*
 * Background worker that writes a map already in memory to disk. onStartCommand puts the service
 * in the foreground before the intent is queued. Then onHandleIntent, on the worker thread, looks
 * up the map by FILENAME, writes it, and reports the result by local broadcast. Its only link to
 * AudioCacheService is the registry lookup, and it never creates a map itself.
 */
package com.evrelor.ib;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCacheMap) to that file in
 * the app's private files, and broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Fixed for the life of the class, so every start reuses the same foreground notification.
     */
    private static final int NOTIFICATION_ID = NotificationIds.nextId();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super so that startForeground happens on every start, ahead of the queued
        // work.
        showForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification goes on the "audio_cache" channel, which AudioCacheService creates before
     * it starts the saver or the updater.
     */
    static void showForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(R.string.app_name))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.evrelor.ib.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        // Stays ERROR when no map is registered under the name, so receivers see a missing map and
        // a failed write the same way.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (InterruptedIOException e) {
                result = "CANCELLED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.evrelor.ib.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evrelor.ib.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
