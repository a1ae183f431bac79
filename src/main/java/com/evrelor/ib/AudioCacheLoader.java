/*
 * Background worker that turns one load request into a registered map and a local broadcast. On
 * the IntentService worker thread, it reads the file named by the FILENAME extra into a fresh map.
 * It registers that map with AudioCacheService only when reading completes. The outcome then picks
 * the suffix of the broadcast action.
 */
package com.evrelor.ib;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;

/**
 * Reads the cache file FILENAME from the app's private files into a new map, registers it under
 * that name (AudioCacheService.registerCacheMap), and broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE as they were asked.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.evrelor.ib.extra.FILENAME");
        String result;
        try {
            // The map has no delete listener; if reading throws, registerCacheMap is skipped, so a
            // partly filled map is never registered.
            AudioCacheMap map = new AudioCacheMap(null);
            map.load(this, filename);
            AudioCacheService.registerCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (Exception e) {
            // A file cut short or of another format is an error, not a crash.
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.evrelor.ib.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evrelor.ib.extra.FILENAME", filename);
        // MERGE_AND_DELETE goes back to the receiver unchanged, false when the request lacked it,
        // so the receiver decides what to do with the loaded map.
        broadcast.putExtra("com.evrelor.ib.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evrelor.ib.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
