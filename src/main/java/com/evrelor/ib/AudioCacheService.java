/*
 * Manages the app's audio cache as an Android service: it holds the current cache map and hands
 * loading, saving, downloading and out-of-file updates to the AudioCacheLoader, AudioCacheSaver,
 * FileDownloader and AudioCacheUpdater services. Their results come back as local broadcasts to
 * four inner receivers registered in onCreate, which update the map and re-broadcast outcomes as
 * AudioCache broadcasts. Maps are shared by filename through a static registry, so a save or load
 * request carries only a filename. A download counter keeps the service in the foreground while
 * downloads run, and changes are saved when the counter returns to zero and again in onDestroy.
 */
package com.evrelor.ib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Registry of cache maps keyed by cache filename, shared by every instance of the service in
     * the process. It is created lazily on the first registration and is a ConcurrentHashMap, so
     * lookups from other components need no locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file that cacheMap belongs to. It is empty until switchTo or
     * setCurrentFile sets it. Downloads are tagged with it, and the receivers compare incoming
     * filenames against it to decide whether a result belongs to the current map.
     */
    private String currentFile = "";
    /**
     * Filename of the save in flight. startSave drops a second request for the same name while it
     * is set, and the saver receiver only acts on results that match it.
     */
    private String savingFile;
    /**
     * Filename of the load in flight. startLoad skips a repeat request for the same name, and the
     * loader receiver only acts on CANCELLED and error results that match it.
     */
    private String loadingFile;
    /**
     * A filename to load once the save in flight finishes. Each saver result starts this load and
     * then empties the field, and startLoad also empties it when it starts that same file
     * directly.
     */
    private String queuedFile = "";

    /**
     * hasChanged compares lastChangeTime with lastSaveTime. lastChangeTime moves on every item
     * status change and on every applied load. lastSaveTime moves only when the saver reports
     * SAVED, and then to saveStartTime, when that save started, so changes made while it ran
     * still count as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Receivers for the four worker services. onCreate creates and registers each one only while
     * its field is null, and onDestroy unregisters it and sets the field back to null, so each is
     * registered at most once per instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Obtained in onCreate. It is used to create the channel and to post progress updates under
     * the same id as the foreground notification, so the progress replaces that notification's
     * content.
     */
    private NotificationManager notificationManager;
    /**
     * A single lazily built builder serves both the foreground notification and the progress
     * updates. Values set on it stay in place between builds, which is why startDownload resets
     * the content text before each build.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. It never goes below 0. Each time it
     * reaches 0, the service leaves the foreground, and when a download's result brings it there,
     * changes are saved.
     */
    private int activeDownloads;

    /**
     * Source URIs of downloads that this service started or saw reported as DOWNLOADING. The field
     * is null whenever the set would be empty, because every removal nulls it once the set
     * empties, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Given to every map the service adopts. It turns a map's file-deletion result into a DELETED
     * broadcast, or into an ERROR broadcast that carries a message with the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else broadcastErrorWithMessage(key,
                    getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The current map, package-private. The initializer gives it mapListener, and onCreate adds
     * statusListener. setCurrentFile and the merge path of the loader receiver replace it, and
     * onDestroy sets it to null, so the public accessors check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached to every adopted map. Stamping lastChangeTime here makes hasChanged true, so any
     * item status change is written at the next saveIfChanged, for example when the last download
     * finishes or in onDestroy.
     */
    private AudioCacheListener statusListener = new AudioCacheListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (listener != null) listener.onStatusChanged(key, state);
        }
    };

    /**
     * Optional extra receiver of status changes. While it is null, only the broadcast is sent.
     */
    private AudioCacheListener listener;

    /**
     * Created in onCreate and used for both sending and receiving, so every broadcast in this
     * service stays inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new AudioCacheBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry, and a second map under
     * the same name replaces the first.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null) cacheMaps.put(filename, cacheMap);
                else cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration has happened, or when no map
     * is stored under the name.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        } else return null;
    }

    /**
     * Saves the current file only when something changed after the last confirmed save. startSave
     * ignores an empty currentFile, so nothing is saved until a file has been set.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * An unknown filename gets a fresh, empty map that is registered at once, and its load starts;
     * the current items are not carried over. When LOADED arrives for the current file, the loader
     * receiver calls this again with merge true. If the registry entry is a different object by
     * then, the placeholder's items are merged into it. A known filename reuses the registered map
     * and attaches both listeners; with merge true, the items of the map being left are merged
     * into it.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = findCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            startLoad(filename);
        } else {
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            if (merge && this.cacheMap != null && map != this.cacheMap) {
                map.merge(this.cacheMap);
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * Sets the flag "notfound_" plus the filename in the private preferences file
     * "AudioCacheService". mergeAndDelete reads this flag to skip files that were already merged
     * or found missing. apply() writes the change asynchronously.
     */
    private static void markNotFound(final Context ctx, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the filename and then passes only the name to AudioCacheSaver, so
     * the saver reaches the map through the registry. A request for the file already being saved
     * is dropped, not queued. A request for another file replaces savingFile, after which results
     * of the earlier save no longer match and are ignored. ContextCompat uses
     * startForegroundService on API 26 and later.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFile)) {
                Intent saver = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cacheMap);
                saver.putExtra("com.evrelor.ib.extra.FILENAME", filename);
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saver);
            }
        }
    }

    /**
     * For example, an item changes at 100, a save starts at 150 and another change comes at 160.
     * SAVED sets lastSaveTime to 150, so 160 > 150 keeps this true and the next saveIfChanged
     * writes again.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once on the "audio_cache" channel that onCreate creates on API 26 and later.
     * setOnlyAlertOnce stops repeated progress updates from alerting again, and setOngoing keeps
     * the notification from being dismissed while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current map under the given name, even when that name is not currentFile.
     * switchTo relies on this to save the old file before it switches.
     */
    private void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * The set is created lazily, and adding a key that is already there changes nothing.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Skips empty names and the file already being loaded. The result arrives in
     * AudioCacheLoaderReceiver as LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.evrelor.ib.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedFile)) queuedFile = "";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel uses low importance, stays
        // hidden on the lock screen, and has no badge, lights or vibration, so download progress
        // stays unobtrusive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one before statusListener is
        // attached, so that listener is never attached to the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Download results are matched by action. Every receiver filter adds CATEGORY_DEFAULT, the
        // same category this service puts on the broadcasts it sends.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrelor.ib.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evrelor.ib.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evrelor.ib.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evrelor.ib.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evrelor.ib.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrelor.ib.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evrelor.ib.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evrelor.ib.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Once the receiver is registered, no save of this instance is in flight, so the
                // guard starts empty.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrelor.ib.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evrelor.ib.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evrelor.ib.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evrelor.ib.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        // Results of AudioCacheUpdater, which records downloads in cache files other than the
        // current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrelor.ib.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evrelor.ib.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evrelor.ib.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so any save started just below reports to no
        // receiver of this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before cacheMap is set to null, because startSave is given cacheMap and
        // does nothing when it is null.
        saveIfChanged();
        // The map may stay reachable through the static registry, so both listeners are detached
        // to stop it calling back into this destroyed service.
        if (cacheMap != null ) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Pass-through overrides that add nothing to the platform behavior.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     * SAVE_CACHE and LOAD_CACHE fall back to currentFile when no filename is given.
     * START_NOT_STICKY tells the system not to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.evrelor.ib.AudioCache.action.START")) {
        } else if (action.equals("com.evrelor.ib.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evrelor.ib.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) filename = currentFile;
            }
            // With ONLY_IF_CHANGED false the save always runs, subject to the savingFile check.
            // With it true, the save is skipped unless hasChanged reports an unsaved change.
            if (!intent.getBooleanExtra("com.evrelor.ib.extra.ONLY_IF_CHANGED", false) || hasChanged())
                saveCache(filename);
        } else if (action.equals("com.evrelor.ib.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evrelor.ib.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) filename = currentFile;
            }
            startLoad(filename);
        } else if (action.equals("com.evrelor.ib.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.evrelor.ib.AudioCache.action.DOWNLOAD")) {
            startDownload(
                    intent.getStringExtra("com.evrelor.ib.extra.FROM_URI"),
                    intent.getBooleanExtra("com.evrelor.ib.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.evrelor.ib.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.evrelor.ib.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.evrelor.ib.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.evrelor.ib.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Handles loader results in two modes. A normal LOADED result is applied only when its
     * filename is still current, and results for files switched away from are ignored. In
     * MERGE_AND_DELETE mode, a loaded file that is not current is folded into the current map and
     * then removed from disk and from the registry. CANCELLED, FILE_NOT_FOUND and ERROR in normal
     * mode matter only for the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evrelor.ib.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evrelor.ib.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.evrelor.ib.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (filename != null && filename.length() > 0) {
                            // A merge runs only when the loaded file is not current and the
                            // registry holds a map under its name; otherwise nothing is changed or
                            // broadcast.
                            if (!filename.equals(currentFile)) {
                                AudioCacheMap map = findCacheMap(filename);
                                if (map != null) {
                                    // Merge and delete based on previously loaded cache map
                                    if (map != null) {
                                        map.mapListener = mapListener;
                                        map.statusListener = statusListener;
                                        // The direction matters: the current map's items go into
                                        // the loaded map, and the loaded map then becomes current
                                        // and is registered under currentFile, so the items of
                                        // both files end up in currentFile.
                                        if (map != cacheMap && cacheMap != null) {
                                            map.merge(cacheMap);
                                        }
                                        cacheMap = map;
                                        registerCacheMap(currentFile, cacheMap);
                                    }
                                    // Delete cache file
                                    File cacheFile = getFileStreamPath(filename);
                                    String path = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onComplete(boolean success) {
                                                // result is ignored
                                            }
                                        }).execute(path);
                                    }
                                    // Mark as not found
                                    markNotFound(AudioCacheService.this, filename);
                                    // Unregister map
                                    if (filename != null && filename.length() > 0 && cacheMaps != null)
                                        cacheMaps.remove(filename);
                                    merged = true;
                                }
                            }
                        }
                        // Stamping a change makes the next saveIfChanged write the combined map to
                        // currentFile. The LOADED broadcast names the merged file, not
                        // currentFile.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFile)) {
                            // Adopts the registered map and merges in any items added to the
                            // placeholder while the load ran.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFile)) queuedFile = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.evrelor.ib.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evrelor.ib.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.evrelor.ib.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evrelor.ib.extra.FILENAME");
                // In merge mode a missing file only sets the not-found flag, so mergeAndDelete
                // will not request that file again and no error is broadcast.
                if (intent.getBooleanExtra("com.evrelor.ib.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.evrelor.ib.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evrelor.ib.extra.FILENAME");
                // Merge-mode errors are silent and leave loadingFile alone, because merge loads
                // never set it.
                if (!intent.getBooleanExtra("com.evrelor.ib.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * The outgoing broadcasts below all carry CATEGORY_DEFAULT and go through the local broadcast
     * manager. LOADED and CANCELLED carry the cache filename.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evrelor.ib.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrelor.ib.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evrelor.ib.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrelor.ib.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADING, DOWNLOADED and DELETED carry the source URI as FROM_URI and the local file path
     * as TO_PATH.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evrelor.ib.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrelor.ib.extra.FROM_URI", fromUri);
        intent.putExtra("com.evrelor.ib.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evrelor.ib.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrelor.ib.extra.FROM_URI", fromUri);
        intent.putExtra("com.evrelor.ib.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evrelor.ib.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrelor.ib.extra.FROM_URI", fromUri);
        intent.putExtra("com.evrelor.ib.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error without ERROR_MESSAGE. FILE is set to an empty string, so receivers read ""
     * rather than null.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evrelor.ib.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrelor.ib.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorWithMessage(final String key, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.evrelor.ib.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrelor.ib.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evrelor.ib.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name, so state must not be null.
     */
    void broadcastStatusChange(final String key, final CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.evrelor.ib.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrelor.ib.extra.STATUS", state.name());
        intent.putExtra("com.evrelor.ib.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Any result for the save in flight frees savingFile and starts the queued load. Only SAVED
     * moves lastSaveTime forward, so after a cancelled or failed save hasChanged stays true and
     * the next saveIfChanged tries again. Results for other filenames are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evrelor.ib.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evrelor.ib.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.evrelor.ib.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evrelor.ib.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.evrelor.ib.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evrelor.ib.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Results of recording a finished download in a non-current cache file. Only keys still
     * pending lower the download counter. SAVED still broadcasts DOWNLOADED for keys that are not
     * pending, unless the current map holds them: FileDownloaderReceiver announced those.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evrelor.ib.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evrelor.ib.extra.KEY");
                if (key == null || key.length() == 0) return;
                String path = intent.getStringExtra("com.evrelor.ib.extra.PATH");
                // The updater copies the downloader's extras, so the autoplay intent can arrive
                // here. A cancelled PendingIntent is ignored.
                if (intent.getBooleanExtra("com.evrelor.ib.extra.AUTOPLAY", false)) {
                    PendingIntent pi = intent.getParcelableExtra("com.evrelor.ib.extra.AUTOPLAY_INTENT");
                    if (pi != null) try {
                        pi.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
                // For example, with two downloads running the counter is 2. The first result
                // lowers it to 1 and the service stays in the foreground. The second brings it to
                // 0, which saves changes and removes the foreground notification.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else if (!cacheMap.hasItem(key)) broadcastDownloaded(key, path);
            } else if ("com.evrelor.ib.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Only pending keys lower the counter, so a result for a key this service never
                // counted cannot bring the counter below the number of downloads still running.
                String key = intent.getStringExtra("com.evrelor.ib.extra.KEY");
                if (key == null || key.length() == 0
                        || !isPending(key)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }

            } else if ("com.evrelor.ib.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evrelor.ib.extra.KEY");
                if (key == null || key.length() == 0
                        || !isPending(key)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Sent only after the saver confirms a save of the file in flight.
     */
    void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evrelor.ib.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrelor.ib.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each downloader broadcast is tagged with the cache filename that was current when the
     * download was requested. A result is handled for the current map when the tag matches
     * currentFile or when the current map already holds the key, for example after a merge.
     * DOWNLOADED with another tag is also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.evrelor.ib.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFile);
            if ("com.evrelor.ib.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrelor.ib.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                // The four checks of this kind skip results for keys that belong to neither the
                // current file nor the current map.
                if (!isCurrent && !cacheMap.hasItem(fromUri)) return;
                String toPath = intent.getStringExtra("com.evrelor.ib.extra.TO_PATH");
                // DOWNLOADING adds the key to the pending set but does not raise the counter,
                // which startDownload already raised for its own requests.
                cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                addPending(fromUri);
                broadcastDownloading(fromUri, toPath);
            }
            if ("com.evrelor.ib.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrelor.ib.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.evrelor.ib.extra.TO_PATH");
                    // The saved flag and the state are both updated, and through statusListener
                    // the state change makes the map count as changed.
                    cacheMap.setSaved(fromUri, true);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.evrelor.ib.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.evrelor.ib.extra.AUTOPLAY_INTENT");
                        if (pi != null) try {
                            pi.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    // Decided before the key leaves the pending set, because after removal
                    // isPending would return false and the counter would not drop.
                    boolean decrement = isCurrent || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (decrement) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download tagged with a cache file other than the current one is handed to
                // AudioCacheUpdater, which records it in that file. This runs even when the
                // current map has no such item. All extras of the downloader broadcast are copied,
                // including AUTOPLAY and AUTOPLAY_INTENT, and the updater's SAVED result uses
                // them. AUTOPLAY is cleared when the current map holds the item, whose autoplay ran
                // above.
                if (isCurrent || filename == null || filename.isEmpty()
                        || fromUri == null || fromUri.isEmpty()) return;
                // Without a local path there is nothing to record, so no updater request is made.
                String path = intent.getStringExtra("com.evrelor.ib.extra.TO_PATH");
                if (path == null || path.isEmpty()) return;
                // Update cache file
                Intent updaterIntent = new Intent("com.evrelor.ib.AudioCacheUpdater.action.SET_DOWNLOADED",
                        null, getApplicationContext(), AudioCacheUpdater.class);
                // The downloader's extras are copied first and then overridden with the target
                // file, the key and the path.
                if (intent != null) updaterIntent.putExtras(intent.getExtras());
                updaterIntent.putExtra("com.evrelor.ib.extra.AUDIO_CACHE_FILENAME", filename);
                updaterIntent.putExtra("com.evrelor.ib.extra.KEY", fromUri);
                updaterIntent.putExtra("com.evrelor.ib.extra.PATH", path);
                if (cacheMap.hasItem(fromUri)) updaterIntent.putExtra("com.evrelor.ib.extra.AUTOPLAY", false);
                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
            else if ("com.evrelor.ib.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // The file name shown is the part after the last '/', or after the last '\' when
                // there is no '/'. For example, "/cache/audio/a.mp3" becomes "a.mp3". A missing
                // path shows an empty text.
                String fromUri = intent.getStringExtra("com.evrelor.ib.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                if (!isCurrent && !cacheMap.hasItem(fromUri)) return;
                long progressBytes = intent.getLongExtra("com.evrelor.ib.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.evrelor.ib.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.evrelor.ib.extra.TO_PATH");
                String toFile = "";
                if (toPath != null) {
                    toFile = toPath;
                    int index = toFile.lastIndexOf('/');
                    if (index < 0) index = toFile.lastIndexOf('\\');
                    if (index >= 0) toFile = toFile.substring(index + 1);
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(toFile)
                        .setProgress(
                                (int) totalBytes,
                                (int) progressBytes, false)
                        .build();
                // Posting under the foreground notification's id updates that notification in
                // place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.evrelor.ib.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrelor.ib.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                if (!isCurrent && !cacheMap.hasItem(fromUri)) return;
                // The item is marked CANCELLED; the counter drops only for current-file or pending
                // downloads, just as for DOWNLOADED.
                cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                if (isCurrent || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.evrelor.ib.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrelor.ib.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                if (!isCurrent && !cacheMap.hasItem(fromUri)) return;
                cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                // The downloader's message is forwarded with the key when present; otherwise the
                // generic error without a key is sent.
                String errorMessage = intent.getStringExtra("com.evrelor.ib.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.evrelor.ib.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.evrelor.ib.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("com.evrelor.ib.extra.FILE", fromUri);
                    broadcastManager.sendBroadcast(errorIntent);
                } else broadcastError();
                if (isCurrent || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file in merge mode. Nothing happens for the
     * current file or for a file already flagged as not found. The merge itself happens in the
     * loader receiver, and only when a map is registered under that name by the time LOADED
     * arrives.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.evrelor.ib.extra.FILENAME", filename);
                intent.putExtra("com.evrelor.ib.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * If the file is already current, nothing happens. When a file is set, the old map is
     * registered and saved under its name, and the new file starts from its registered map or from
     * an empty one with a load, without the old items. When no file was set yet, items gathered so
     * far are merged into the new file's map. For example, switching from "a" to "b" starts a save
     * of "a" and then adopts or loads "b".
     */
    public final void switchTo(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) return;
                if (currentFile != null && currentFile.length() > 0) {
                    registerCacheMap(currentFile, cacheMap);
                    saveCache(currentFile);
                } else {
                    setCurrentFile(filename, true);
                    return;
                }
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * The three setters below do nothing while cacheMap is null, as after onDestroy.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        if (cacheMap != null) cacheMap.setState(key, state);
    }

    public final void setItemSaved(String key, boolean saved) {
        if (cacheMap != null) cacheMap.setSaved(key, saved);
    }

    /**
     * Checked by startDownload and by the receivers; null keys and an empty pending set both give
     * false.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null
                && pendingDownloads.contains(key);
    }

    /**
     * Starts a download without overwriting, without autoplay and without an autoplay intent.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the key is already pending, is already cached with an existing file, or
     * has a download started for it. It returns false when there is no map, the URI is empty, or
     * CacheSettings reports the cache as unavailable, and in that case the counter is lowered
     * again.
     */
    public final boolean startDownload(final String fromUri, final boolean overwrite,
                                 final boolean autoPlay, final PendingIntent autoPlayIntent) {
        if (isPending(fromUri)) return true;

        // The counter is raised and the foreground notification shown before the checks below.
        // DOWNLOADED, CANCELLED and ERROR results from the downloader or updater lower it, and so
        // does a request that starts no download.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++; startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Check if already downloaded
            if (!overwrite && cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getPath(fromUri);
                if (new File(path).exists()) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.evrelor.ib.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.evrelor.ib.extra.FROM_URI", fromUri);
                    intent.putExtra("com.evrelor.ib.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // The item is marked QUEUED, its directory is created and a generated path is stored
            // in the map. The request is tagged with currentFile so FileDownloaderReceiver can
            // route the results, and it lists text/html as an unacceptable response type.
            if (CacheSettings.isAvailable()) {
                // Move to queue
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Generate target path
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.generatePath(fromUri);
                cacheMap.setPath(fromUri, path);
                // Start service
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.evrelor.ib.extra.FROM_URI", fromUri);
                intent.putExtra("com.evrelor.ib.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.evrelor.ib.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.evrelor.ib.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.evrelor.ib.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.evrelor.ib.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) intent.putExtra("com.evrelor.ib.extra.AUTOPLAY_INTENT", autoPlayIntent);
                intent.putExtra("com.evrelor.ib.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                intent.putStringArrayListExtra("com.evrelor.ib.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                startService(intent);
                // Marking the key pending stops duplicate requests for it, and lets results with
                // another file tag lower the counter.
                addPending(fromUri);
                return true;
            }
        }
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING. It only sends the cancel request;
     * FileDownloaderReceiver changes the state and the counter when a CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState current = cacheMap.getState(key);
            if (current == CacheItem.CacheState.QUEUED
                    || current == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(FileDownloader.ACTION_CANCEL,
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.evrelor.ib.extra.FROM_URI", key);
                intent.putExtra("com.evrelor.ib.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.evrelor.ib.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached item, even one with an empty path. An existing file is deleted
     * asynchronously, and its callback updates the map that held the item, even after onDestroy.
     * A file that is already missing resets the item at once.
     */
    public final boolean deleteItem(final String key) {
        if (cacheMap != null && key != null && key.length() > 0
                && CacheSettings.isAvailable()
                && cacheMap.isCached(key)) {
            final String path = cacheMap.getPath(key);
            final AudioCacheMap map = cacheMap;
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                map.setSaved(key, false);
                                map.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorWithMessage(key,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                } else {
                    // The missing-file case changes the map at once, and no DELETED broadcast is
                    // sent.
                    cacheMap.setSaved(key, false);
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * While cacheMap is null, these accessors return CacheItem.empty(), false, false and "" in
     * turn.
     */
    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key)
                : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return cacheMap != null ? cacheMap.hasItem(key) : false;
    }

    public final boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    public final String getItemPath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }
}
