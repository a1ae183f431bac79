/*
 * Exercises AudioCacheService directly: commands go straight to its onStartCommand or its public
 * methods, and AppHost then runs the IntentServices it starts until the expected local broadcast
 * arrives. A receiver registered before each test records every cache broadcast and, at each
 * progress broadcast, the notification shown at that moment. Each test begins with the shared
 * cache file loaded, against a loopback server that serves a 20000-byte mp3 and an HTML page under
 * an mp3 name. The cases cover download, repeat download, errors, cancel, delete, save and load,
 * merging a screen's old file, and downloads that finish after a switch to another cache file.
 */
package com.evrelor.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService's commands, run with its saver, loader, updater and downloader as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P prefixes every action and extra name; FILE is the shared cache file that setUp switches
     * to.
     */
    private static final String P = "com.evrelor.ib.", FILE = "audio_cache.dat";
    private final AppHost host = new AppHost();
    private final Application app = host.app;
    private final AudioCacheService service = host.cache;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Replaced at each progress broadcast, so it holds the notification as of the last one.
     */
    private Notification progressNotification;
    private LoopbackServer server;
    private String mp3;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            // The notification is read while the progress broadcast is handled, so the snapshot
            // matches that broadcast.
            if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS")) {
                progressNotification = shadowOf((NotificationManager) app.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Serves known content: 20000 bytes as audio/mpeg, and an HTML page whose path ends in
        // .mp3 to exercise the content-type check.
        server = new LoopbackServer().serve("/a.mp3", "audio/mpeg", new byte[20000])
                .serve("/page.mp3", "text/html", "<html></html>");
        mp3 = server.url("/a.mp3");
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "LOADED", "SAVED", "STATUS_CHANGE"}) filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // The category lets broadcasts that carry CATEGORY_DEFAULT match; broadcasts without it
        // match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The screens choose the shared cache file first.
        service.switchTo(FILE);
        // The switch also yields an ERROR broadcast here. The test waits for it along with the
        // map, and then clears the list so no test sees setup broadcasts.
        host.runUntil(() -> service.cacheMap != null && received("ERROR") != null);
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Returns the first broadcast of that action since the last clear, or null.
     */
    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) return intent;
        }
        return null;
    }

    private void send(String action, String extra, String value) {
        // Built as the app builds it, with the service as its component, but delivered straight to
        // onStartCommand with startId 1 instead of through the started-service queue.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        service.onStartCommand(intent, 0, 1);
    }

    private AudioCacheMap readFile(String name) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // Reads the named file from storage into a fresh map, so a test checks what the service
        // wrote rather than its live state.
        map.load(app, name);
        return map;
    }

    private void download() throws Exception {
        send("DOWNLOAD", "FROM_URI", mp3);
        // Waits for SAVED rather than DOWNLOADED, so the cache file on disk already records the
        // download.
        host.runUntil(() -> received("SAVED") != null);
    }

    @Test
    public void downloadKeepsTheFileAndWritesTheCacheFile() throws Exception {
        download();
        String path = service.getItemPath(mp3);
        assertEquals(mp3, received("DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, received("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(20000, new File(path).length());
        assertTrue(path.startsWith(service.cacheMap.getDirectory()));
        // The last progress notification reports all 20000 bytes and names the file.
        assertEquals(20000, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("a.mp3", progressNotification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(service.isCached(mp3));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(mp3).state);
        assertTrue(readFile(FILE).isCached(mp3));
    }

    @Test
    public void secondDownloadIsAlreadyInCache() throws Exception {
        download();
        broadcasts.clear();
        // A repeat download of a cached URL returns true and starts no worker. It only broadcasts
        // ALREADY_IN_CACHE, and the item's state returns to READY.
        assertTrue(service.download(mp3));
        // Idling the main looper alone delivers that broadcast, since nothing new was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(service.getItemPath(mp3), received("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.READY, service.getItem(mp3).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsAnError() throws Exception {
        String page = server.url("/page.mp3");
        send("DOWNLOAD", "FROM_URI", page);
        host.runUntil(() -> received("ERROR") != null);
        // The error message names the content type, and the item's file is not left behind.
        assertTrue(received("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(page, received("ERROR").getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertFalse(new File(service.getItemPath(page)).exists());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        service.download(mp3);
        // Cancelled right after the request and before any step runs, so the queued download meets
        // a cancelled item.
        service.cancelDownload(mp3);
        host.runUntil(() -> service.getItem(mp3).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(service.getItemPath(mp3)).exists());
        assertFalse(service.isCached(mp3));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        download();
        String path = service.getItemPath(mp3);
        send("DELETE", "FROM_URI", mp3);
        host.runUntil(() -> received("DELETED") != null);
        assertEquals(path, received("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(mp3));
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedIsRecordedInItsMap() throws Exception {
        download();
        send("DELETE", "FROM_URI", mp3);
        // The service is destroyed before the delete runs; the result must still reach the map
        // registered under FILE.
        service.onDestroy();
        host.runUntil(() -> received("DELETED") != null);
        assertFalse(AudioCacheService.findCacheMap(FILE).isCached(mp3));
    }

    @Test
    public void changeMadeWhileASaveIsUnderWayIsSavedNext() throws Exception {
        // The switch saves audio_cache.dat; other.dat changes after that save has started.
        service.switchTo("other.dat");
        // The sleep separates the state change in time from the switch that started the save.
        Thread.sleep(2);
        service.setItemState("k", CacheItem.CacheState.PAUSED);
        host.run();
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        // With ONLY_IF_CHANGED set, the PAUSED state read back shows that the change made during
        // the earlier save still counted as unsaved.
        service.onStartCommand(save.putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        host.run();
        assertEquals(CacheItem.CacheState.PAUSED, readFile("other.dat").getState("k"));
    }

    @Test
    public void saveCacheThenLoadCacheReadsItBack() throws Exception {
        service.setItemProgress("k", 42);
        service.setItemState("k", CacheItem.CacheState.STOPPED);
        send("SAVE_CACHE", "FILENAME", FILE);
        host.runUntil(() -> received("SAVED") != null);
        // Changed after the save, so the load must bring back the saved 42 in place of 7.
        service.setItemProgress("k", 7);
        send("LOAD_CACHE", "FILENAME", FILE);
        host.runUntil(() -> received("LOADED") != null);
        assertEquals(42, service.getItem("k").progress);
        assertEquals(CacheItem.CacheState.STOPPED, service.getItem("k").state);
    }

    @Test
    public void screenFileIsMergedIntoTheSharedFileAndDeleted() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setSaved("old", true);
        old.save(app, "Audio590358_cache.dat");
        service.switchTo(FILE);
        // The screen's old file was written first; mergeAndDelete then adds its items to the
        // current map and removes that file.
        service.mergeAndDelete("Audio590358_cache.dat");
        host.runUntil(() -> received("LOADED") != null && !app.getFileStreamPath("Audio590358_cache.dat").exists());
        assertTrue(service.isCached("old"));
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        // A save with ONLY_IF_CHANGED still writes, which shows that the merge left the map marked
        // as changed.
        service.onStartCommand(save.putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        host.runUntil(() -> received("SAVED") != null);
        assertTrue(readFile(FILE).isCached("old"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.download(mp3);
        // The switch happens while the download is still queued. Its result goes to FILE, the map
        // it was started for, and the new current map never gains the item.
        service.switchTo("other.dat");
        host.runUntil(() -> received("DOWNLOADED") != null);
        AudioCacheMap recorded = readFile(FILE);
        assertTrue(recorded.isCached(mp3));
        assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.getState(mp3));
        assertEquals(20000, new File(recorded.getPath(mp3)).length());
        assertFalse(service.hasItem(mp3));
    }

    @Test
    public void downloadForAnotherCacheFileThatTheCurrentOneAlsoHoldsPlaysAndIsAnnouncedOnce() throws Exception {
        List<Intent> plays = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                plays.add(intent);
            }
        }, new IntentFilter("test.PLAY"));
        // The PendingIntent is the play request that the download fires when it completes.
        service.startDownload(mp3, false, true,
                PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        service.switchTo("other.dat");
        // other.dat is given an item with the same URL, so the finished download concerns both
        // maps.
        service.setItemState(mp3, CacheItem.CacheState.QUEUED);
        // Waits until an AudioCacheUpdater has been started, then runs everything that is left.
        host.runUntil(() -> host.started(AudioCacheUpdater.class) != null);
        host.run();
        assertTrue(readFile(FILE).isCached(mp3));
        // Although two maps hold the item, the play request fires once and DOWNLOADED is broadcast
        // once.
        assertEquals(1, plays.size());
        assertEquals(1, broadcasts.stream().filter(i -> i.getAction().equals(P + "AudioCache.broadcast.DOWNLOADED")).count());
    }

    @Test
    public void downloadAndPlayFiresItsIntent() throws Exception {
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        // A service PendingIntent: sending it records a start that AppHost hands to the live
        // AudioService.
        service.startDownload(mp3, false, true,
                PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        host.runUntil(() -> host.started(AudioService.class) != null);
        assertEquals(P + "audio.action.PLAY", host.started(AudioService.class).getAction());
        assertTrue(service.isCached(mp3));
    }
}
