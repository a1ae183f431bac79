/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each step through local broadcasts and a status written to shared preferences.
 * Static helpers read that stored status, so other components can check progress without a bound
 * service. The static currentPlaylist is shared state: a successful load or expand replaces it,
 * expand uses it as its template and save writes it out. Cancel requests arrive in onStartCommand
 * on the main thread and reach the worker through the volatile cancelled flag and the loader and
 * expander fields.
 */
package com.evrelor.ib;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio590358_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix. The preferences file name is the
     * same prefix without its trailing dot, "com.evrelor.ib.Audio590358.PlaylistManager".
     */
    private static final String ACTION_PREFIX = "com.evrelor.ib.Audio590358." + "PlaylistManager.",
        ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
        SHARED_PREF_APP_PREFIX = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /**
     * Static, so it outlives any one service instance and is shared with the static accessors; it
     * is replaced only after a load or expand succeeds.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set in onCreate, which runs before any intent is handled; broadcastError and every success
     * path depend on it being non-null.
     */
    private LocalBroadcastManager broadcaster = null;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread; nothing in this
     * class resets it to false.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError copies it into the
     * error intent and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields, not locals, so cancel and destroy on the main thread can stop the work in
     * progress; loader is reused by both load and save.
     */
    private volatile Playlist.Builder expander = null;
    private volatile Playlist.PlaylistFile loader = null;

    public Audio590358_PlaylistManager() {
        super("Audio590358_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_APP_PREFIX, Context.MODE_PRIVATE);
        if(pref != null && pref.contains("STATUS")) {
            result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both checks are true during
     * an expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus storedStatus = readStoredStatus(context);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus storedStatus = readStoredStatus(context);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * MAX_AGE is set to 0, which turns off the age check in loadPlaylist; an intent built without
     * this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Audio590358_PlaylistManager.class);
        result.putExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME", filename)
                .putExtra("com.evrelor.ib.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        final String action = intent.getAction();
        // The status is stored before the filename is checked, so an empty name moves straight
        // from LOADING to ERROR_LOADING.
        if(ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME");
            final long maxAge = intent.getLongExtra("com.evrelor.ib.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            Playlist loadedPlaylist = null;
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                loadedPlaylist = loadPlaylist(filename, maxAge);
            }
            // Cancellation is tested before the null result, so a cancelled load sends an ERROR
            // broadcast with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
            if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if(loadedPlaylist == null) {
                Intent loadFailureIntent = new Intent();
                loadFailureIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                loadFailureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadFailureIntent.putExtra("com.evrelor.ib.PlaylistManager.extra.STATUS",
                        status.name());
                loadFailureIntent.putExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(loadFailureIntent);
            } else {
                if(loadedPlaylist != null) {
                    Intent loadSuccessIntent = new Intent();
                    loadSuccessIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    loadSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new playlist; loadPlaylist has already set FRESH.
                    currentPlaylist = loadedPlaylist;
                    loadSuccessIntent
                            .putExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME", filename)
                            .putExtra("com.evrelor.ib.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcaster.sendBroadcast(loadSuccessIntent);
                }
            }
        } else if((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist template = currentPlaylist;
            Playlist expanded = null;
            if(template != null) {
                // Each id defaults to 0 when the extra is missing; the four arrays are passed to
                // addTracks together.
                int filesResId = intent.getIntExtra("com.evrelor.ib.PlaylistManager.extra.FILES_RES_ID", 0),
                        titlesResId = intent.getIntExtra("com.evrelor.ib.PlaylistManager.extra.TITLES_RES_ID", 0),
                        descriptionsResId = intent.getIntExtra("com.evrelor.ib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                        trackTypesResId = intent.getIntExtra("com.evrelor.ib.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME");
                // A missing filename passes this test, since "".equals(null) is false;
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean save = (! "".equals(filename)) && intent.getBooleanExtra("com.evrelor.ib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, template.id);
                } else if(template != null) {
                    Resources res = getResources();
                    if(res != null) {
                        // Assigned to the field before the long addTracks call, so a cancel
                        // arriving meanwhile can reach it through expander.cancel().
                        expander = new Playlist.Builder(template.id, template.title);
                        if(expander != null) {
                            String[] files = res.getStringArray(filesResId),
                                    titles = res.getStringArray(titlesResId),
                                    descriptions = res.getStringArray(descriptionsResId),
                                    trackTypes = res.getStringArray(trackTypesResId);
                            expander.author = template.author;
                            expander.link = template.link;
                            expander.description = template.description;
                            expander.image = template.image;
                            expander.context = this;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Catches a cancel that arrived while tracks were being built.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, template.id);
                } else if(expanded != null) {
                    // EXPANDED is stored and AudioService notified before the broadcast; the
                    // optional save afterwards moves the status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if(expanded != null) {
                        Intent expandSuccessIntent = new Intent();
                        expandSuccessIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        expandSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        expandSuccessIntent.putExtra("com.evrelor.ib.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcaster.sendBroadcast(expandSuccessIntent);
                    }
                    if(save) {
                        savePlaylist(expanded, filename);
                    }
                } else if(status != PlaylistStatus.CANCELLED_EXPANDING) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, template.id);
                }
            } else {
                // No current playlist to expand, so the error carries neither a filename nor a
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if((ACTION_PREFIX + "action.SAVE").equals(action)) {
            // savePlaylist sets SAVING again itself; a null currentPlaylist or filename ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME"));
        } else if((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            // handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so a cancel
     * takes effect while the worker is still busy; the cancel intent is still queued by super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * An in-progress save is spared while the in-memory status is SAVING, so only a load is
     * stopped; a running expand is always cancelled.
     */
    @Override
    public void onDestroy() {
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isStarted() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null on cancel, loader failure, a stale file or an I/O error, and leaves the reason
     * in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        Playlist result = null;
        loader = new Playlist.PlaylistFile();
        if(loader != null) {
            try {
                // Captured before load, so the age is measured from when loading began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.isCancelled() || loader.hasFailed()) {
                    return result;
                }
                long age = now - loader.timestamp;
                // With the default one-day limit of 86,400,000 ms, a file stamped two days earlier
                // has age 172,800,000 and is STALE; a timestamp in the future gives a negative age
                // and is also STALE; a limit of 0 skips the test.
                if(maxAgeMilliseconds > 0L && (age < 0 || age > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    result = null;
                } else {
                    result = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reuses the loader field, so cancel in onStartCommand can still reach a running save;
     * onDestroy does not touch it while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set only by the catch, so the error status and broadcast happen after the try block
        // ends.
        boolean broadcast = false;
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if(loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
            } catch(IOException e) {
                e.printStackTrace();
                broadcast = true;
            }
        }
        if(broadcast) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated before persisting; commit() writes synchronously, so readStoredStatus
     * in other components sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(SHARED_PREF_APP_PREFIX, Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers call setStatus first, as each call site in this class
     * does; filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent
                .putExtra("com.evrelor.ib.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            errorIntent.putExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            errorIntent.putExtra("com.evrelor.ib.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }
}
