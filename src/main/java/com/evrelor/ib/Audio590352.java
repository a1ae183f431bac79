/*
 * Runs one audio playlist screen. It builds or loads the playlist, binds AudioService for playback
 * and AudioCacheService for downloads, and mirrors the player's state into a seek bar, time
 * labels, a title, play and pause buttons, and the list rows. onStart binds both services and
 * registers three local receivers; onStop saves the playlist, cancels the cache scan, unbinds and
 * unregisters. Commands go out as startService intents built from the service's action getters,
 * and results come back through AudioServiceReceiver and PlaylistManagerReceiver. This screen and
 * the service share one playlist instance whenever isSameAs holds, and the playlist manager passes
 * playlists through its static current-playlist slot. Context-menu group ids choose per-track
 * actions, including a two-step permission chain before a sound is set.
 */
package com.evrelor.ib;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Demonstrates MP3 streaming, showing information about the track,
 * and downloading the audio file.
 */
public class Audio590352 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener
{
    /**
     * Resolved once through SiteInfo.getNameId in onCreate while it is still -1. It is read only
     * to name the site when a share text would otherwise be empty.
     */
    int siteNameId = -1; // -1 means 'use default specified in SiteInfo'.
    private static boolean initialized = true;


    /**
     * Saved under StatusText and restored in onCreate, so a recreated screen shows the same title
     * before the service reconnects. Several handlers compare it with the no-track string before
     * they overwrite the title.
     */
    private String statusText;
    /**
     * Holds the last primary colour passed to onToolbarSwatchReady. A -1 from the swatch never
     * reaches this field, so the old value stays in that case.
     */
    private int toolbarColor;

    /**
     * The pending sound request: the context-menu group (1 ringtone, 2 notification, 3 alarm) and
     * the track index, held across permission prompts. -1 means none.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart. The intents built in this class send
     * PLAYER_TYPE 0 whatever this field holds.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and reused for every later message on this screen.
     */
    private Toast toast = null;

    /**
     * ParentChecker has no fields, so one static instance serves every Audio590352.
     * isParentReachable always calls it with the material style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * applyThemeColors overwrites this from a swatch colour or from the toolbar theme. The shuffle
     * and repeat indicators use it as their active tint, and play, pause, prev, next and the time
     * texts always use it.
     */
    private int defaultIconColor = 0xdfffffff; // Default to white.
    /**
     * Starts equal to defaultIconColor and is recomputed after it in applyThemeColors, with the
     * new defaultIconColor as the fallback. It tints inactive indicators.
     */
    private int iconColor = defaultIconColor; // Default to white.

    /**
     * Assigned in onServiceConnected and set to null in onDestroy. Almost every use is guarded
     * either by a null test or by isPlayingCurrentPlaylist, which already implies a non-null
     * service.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until unbinding. serviceBindRequested covers
     * the gap after bindService.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Menu enable flags.
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * shareActionEnabled controls the toolbar share item in onCreateOptionsMenu, and
     * shareMenuEnabled controls the per-track share entry. All of these flags are assigned only
     * here.
     */
    private boolean shareActionEnabled = true;

    /**
     * Obtained in onCreate, before onStart registers the three receivers with it and onStop
     * unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A receiver field is non-null exactly while that receiver is registered. onStart tests for
     * null, so each receiver is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Current time text blinks when track is paused.
    private boolean blinkState = false;


    /**
     * Created while the activity is constructed on the main thread, so posted work runs there.
     */
    private final Handler handler = new Handler();


    /**
     * Assigned in onCreate and then used directly by many methods through getAdapter(), so the
     * layout must provide R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Created together with the recycler. savePlaylistState reads the first fully visible row from
     * it, and refreshPlaylistView scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh action item.
    private MenuItem refreshMenuItem;

    /**
     * True while a spinner has been requested before the refresh item existed. It is saved and
     * restored, so the request survives a recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * True for playlists built through the manager. onCreateOptionsMenu removes the refresh item
     * when it is false.
     */
    private boolean needRefreshAction;

    // Current playlist.
    private Playlist playlist;
    /**
     * Cached views. onStop drops seekBar, and both onStop and playTrack drop titleView, so those
     * two are looked up again on next use. The time views, play and pause stay cached for the life
     * of the instance.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set false in onCreate, and consumed by onServiceConnected or refreshPlaylistView.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Set from Playlist.hasResourceTracks on a fresh load. True means the playlist goes through
     * the manager, which makes onStop save it and onRestart reload or re-expand it. The value is
     * also saved across recreation.
     */
    private boolean playlistExpandable;
    private int rotation = -1;
    /**
     * Read from the launching intent's AutoPlayTrack extra in onCreate. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service resets
     * it to -1.
     */
    private int autoPlayTrackIndex = -1;


    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * A new task is made on every cache connection, and onStop cancels and drops it, so at most
     * one running scan is tracked.
     */
    private CacheSyncTask cacheTask;
    /**
     * While this is null, download and delete requests fall back to intents sent to
     * AudioCacheService, and cancel-download and progress reset are skipped.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * One connection object serves the bind in onStart, the rebind in playTrack and the unbind in
     * onStop, so the callbacks below update whichever binding is live.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder hands over the service through a reference. audioService is null-checked
            // below before any use.
            audioService = (AudioService) ((AudioCacheBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Initialize UI to reflect current state.
            updatePlaybackUi();
            // A paused track must show the blinking time as soon as the activity reconnects.
            // Receivers are unregistered while stopped, so the Paused broadcast may have been
            // missed.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // When playback is paused, the blinker is
                        // supposed to be running.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Without a local playlist there is nothing to share and no auto-play can run, but the
            // indicators at the end are still refreshed.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    // Adopting the service's instance makes the list and the player share one
                    // current index and one state, so later changes from either side show in both.
                    if (playlist.isSameAs(pl)) {
                        // Current playlist is the same as the service's playlist.
                        // Use the service's instance and update the adapter.
                        playlist = pl;
                        // Each hand-over resets the retry count and turns auto-start off, the same
                        // pair used before play, pause and stop requests elsewhere in this class.
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        // The adapter is null until refreshPlaylistView has run once, so an early
                        // connection only swaps the playlist field.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }
                else {
                    // Just set the service's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit index from the launching intent takes precedence over the generic
                // auto-play flag. Both are cleared, so auto-play happens at most once.
                if (autoPlayTrackIndex >= 0) {
                    // Set from our intent.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators show the stored preference modes, because getShuffleMode and
            // getRepeatMode read the preferences before they look at any playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }


        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes. audioService keeps its reference until onDestroy, and onStop
            // still unbinds while serviceBindRequested is set.
            serviceBound = false;
        }
    };

    /**
     * Bound next to the player connection in onStart and unbound with it in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((AudioCacheBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first. Then the file named after this activity is
            // merged into it and deleted.
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio590352_cache.dat");
            // Every connection starts a fresh scan, which reconciles the cache states with the
            // files after the merge above.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio590352.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible. blinkState
     * starts false, so the first tick hides the text. The flag flips only while the view is
     * cached.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service reports playing, so a pause
            // or stop ends the chain on the next tick. A position of -1 means unknown and shows
            // 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        // setProgress receives -1 here. ProgressBar clamps progress into its
                        // range, so the bar shows its start.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache's per-item states with the files on disk and with the player, off the
     * UI thread. The activity field must be set before execute(), because doInBackground
     * dereferences it without a check. The Boolean result tells onPostExecute whether the list
     * needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio590352 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set by any write to the cache service's item state or saved flag. onPostExecute
            // redraws the list only when it is true.
            boolean playlistChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once, so every item in this pass is judged by the same
                // values even if they change during the scan.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean prefetchEnabled = CacheSettings.isPrefetchEnabled();
                if (activity.audioService != null) {
                    // True whenever this playlist is the service's playlist, whether or not
                    // anything is playing. The per-item test below narrows it to the service's
                    // current item.
                    boolean samePlaylist =
                            (activity.playlist.isSameAs(activity.audioService.getPlaylist()));

                    // When another playlist is playing, the per-item match below runs against
                    // AudioItem.empty() instead of a real current item.
                    AudioItem playerItem = 
                        (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The size is read once, so items added during the scan are not visited.
                    int numItems = activity.playlist.size();
                    // isCancelled() is checked per item, so cancel(true) in onStop ends the scan
                    // at the next track.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean playerItemIsCurrentItem = (item.matches(playerItem));

                        // First update DOWNLOADED items.
                        if (activity.cacheService.hasItem(url)) {
                            // Fetched only after hasItem has confirmed that the cache service
                            // knows the URL.
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A saved item keeps its flag only while caching is enabled and its
                            // file exists. With caching disabled, every saved item loses the flag
                            // on this pass.
                            if (cacheItem.saved) {
                                boolean exists = false;
                                // An item counts as present only when caching is on, the stored
                                // path is non-empty and a file exists at getItemPath(url). The
                                // inner cacheService test repeats the outer one.
                                if (cacheEnabled && activity.cacheService != null) {
                                    if (cacheItem.path != null && cacheItem.path.length() > 0) {
                                        String itemPath =
                                                activity.cacheService.getItemPath(url);
                                        File f = new File(itemPath);
                                        if (f.exists()) {
                                            exists = true;
                                        }
                                    }
                                }
                                if (!exists) {
                                    // exists is false here, so this always clears the saved flag.
                                    // For example, a saved track whose file was deleted outside
                                    // the app loses the flag, and the list is redrawn.
                                    activity.cacheService.setItemSaved(url, exists);
                                    playlistChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED item whose file is present is promoted to saved;
                                // with the file gone, it drops back to NONE. Both outcomes redraw
                                // the list.
                                boolean exists = false;
                                if (cacheEnabled && activity.cacheService != null) {
                                    if (cacheItem.path != null && cacheItem.path.length() > 0) {
                                        String itemPath =
                                                activity.cacheService.getItemPath(url);
                                        File f = new File(itemPath);
                                        if (f.exists()) {
                                            exists = true;
                                        }
                                    }
                                }
                                if (exists) {
                                    activity.cacheService.setItemSaved(url, exists);
                                }
                                else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are resubmitted only while prefetch is on, and never
                            // for live streams or items that cannot be downloaded.
                            if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                // Still queued for pre-fetch download.
                                if (item.canDownload()) {
                                    if (!item.source.isLive()) {
                                        activity.cacheService.download(item.url);
                                    }
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // Here for items that the cache thinks are
                                // playing or streaming.
                                if (!samePlaylist || !playerItemIsCurrentItem) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                        }

                        // Mirrors the player onto the current item: STREAMING or PLAYING while
                        // playing, PAUSED while paused. A stopped player leaves the state as it
                        // is.
                        if (samePlaylist && playerItemIsCurrentItem) {
                            // Update current item state if necessary.
                            if (activity.audioService.isPlaying()) {
                                // While playing, isStreaming chooses between the STREAMING and
                                // PLAYING marks.
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                                playlistChanged = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                playlistChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Just check saved items to see if their files still exist.
                    int numItems = activity.playlist.size();
                    // Without a player, only the saved and DOWNLOADED checks run. Queued
                    // prefetches and playing marks are left as they are until a service is bound.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;

                        // First update DOWNLOADED items.
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.saved) {
                                boolean exists = false;
                                if (cacheEnabled && activity.cacheService != null) {
                                    if (cacheItem.path != null && cacheItem.path.length() > 0) {
                                        String itemPath =
                                                activity.cacheService.getItemPath(url);
                                        File f = new File(itemPath);
                                        if (f.exists()) {
                                            exists = true;
                                        }
                                    }
                                }
                                if (!exists) {
                                    activity.cacheService.setItemSaved(url, exists);
                                    playlistChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (cacheEnabled && activity.cacheService != null) {
                                    if (cacheItem.path != null && cacheItem.path.length() > 0) {
                                        String itemPath =
                                                activity.cacheService.getItemPath(url);
                                        File f = new File(itemPath);
                                        if (f.exists()) {
                                            exists = true;
                                        }
                                    }
                                }
                                if (exists) {
                                    activity.cacheService.setItemSaved(url, exists);
                                }
                                else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back and unboxes.
            return playlistChanged;
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled scan never
         * redraws. Cache writes made before the cancel are kept.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // doInBackground always returns a Boolean, so neither the cast nor the unboxing in the
            // flag test can meet null.
            Boolean flag = (Boolean)obj;
            if (!isCancelled()) {
                if (flag) {
                    // Update the playlist.
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Set when the info dialog is filled and shown, and cleared by its OK and cancel listeners. It
     * is saved across recreation so that onCreate can force a fresh playlist load.
     */
    boolean showingTrackInfo;
    private View infoView;
    /**
     * Captured from the dialog's scroll view on save, restored in onCreate, and applied after
     * layout by updateTrackInfoViews.
     */
    int infoScrollY;
    // The url of the track the info is about, and its title tag (or its title with the stream's
    // song title). This screen keeps no year.
    String infoUrl;
    String infoTitle;

    /**
     * Each of these fills one optional section of the info dialog, and a null or empty value hides
     * that section. infoExtra is saved under TrackInfoShoutcast and holds the stream status lines
     * built in showTrackInfo.
     */
    String infoAlbum;
    String infoArtist;
    String infoExtra;
    String infoDescription;


    /**
     * Set before showDialog(3) so that onPrepareDialog knows which item to look up. It is
     * parcelled on save and cleared when the lookup finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Holds whichever stream, asset or item lookup is running, so that cancelling the progress
     * dialog or onDestroy can cancel it.
     */
    MetadataTask pendingTask;
    /**
     * Compared by isNewErrorUrl and carried across recreation under LastBad7Html. volatile makes a
     * write from any thread visible to the next read.
     */
    volatile String errorUrl;


    /**
     * This named file is shared by all three audio screens, unlike getPreferences() in
     * savePlaylistState, which is this activity's own. It holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        // MODE_PRIVATE keeps the file readable only by this app.
        return getSharedPreferences("com.evrelor.ib.AudioActivity", MODE_PRIVATE);
    }


    private boolean isNewErrorUrl(String url)
    {
        // A null URL never counts as new. Any other value counts as new unless it equals
        // errorUrl.
        return url != null && !url.equals(errorUrl);
    }

// Messages from service.


    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Registered through LocalBroadcastManager, which delivers on the main thread, so views
         * can be touched directly here.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless this activity's playlist is the one the service
            // holds, so another playlist's progress and titles never reach this screen.
            String action = intent.getAction();

            // Not interested in progress updates or status updates unless
            // the current playlist is the one that's playing.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.evrelor.ib.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.evrelor.ib.extra.STATE");
                intent.getIntExtra("com.evrelor.ib.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState, because valueOf throws on null or on
                // an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A pause leaves the position and times on screen and starts the blinker on
                    // the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // A new track is loading. The title comes from the service, and the position
                    // is reset to zero before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // updatePlaybackUi also restarts the once-a-second progress updates.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop clears the cached field.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // The title is blanked unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(Audio590352.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Runs on every state change so the row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evrelor.ib.broadcast.POSITION_CHANGED".equals(action)) {
                // A position update is dropped while the seek bar is not cached. updatePlaybackUi
                // looks the bar up again and sets the position itself.
                if (seekBar != null) {
                    // A missing extra reads as 0, which moves the bar to its start.
                    int position = intent.getIntExtra("com.evrelor.ib.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.evrelor.ib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.evrelor.ib.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the player is stopped, new text
                // replaces only a blank or no-track title, and any other title is cleared instead.
                // For example, a stopped player showing "Song A" that receives "Song B" ends with
                // an empty title.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(Audio590352.this.getString(R.string.no_track))) {
                            // Update the title only if it was previously blank or has
                            // the no track string id value.
                        }
                        else {
                            s = "";
                        }
                    }
                }

                // s cannot be null here, because a null or empty text was replaced above.
                if (s != null) {
                    setTrackTitle(s);
                }

            }
            else if ("com.evrelor.ib.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.evrelor.ib.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title as it is.
                String error = intent.getStringExtra("com.evrelor.ib.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evrelor.ib.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.evrelor.ib.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Registered with the local broadcast manager in onStart and removed in onStop, so results
         * that arrive while the screen is stopped are not seen here.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the playlist manager's results. LOADED and EXPANDED both replace the
            // playlist, and LOADED also saves it. NOT_LOADED falls back to rebuilding from
            // resources.
            String action = intent.getAction();

            if ("com.evrelor.ib.Audio590352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced below, because the test compares the
                // service's playlist with the old one. After the swap it would compare against the
                // freshly loaded instance instead.
                boolean updateServicePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // The modes are read before the swap and written onto the loaded playlist, so the
                // stored user choice wins over whatever the playlist file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The result is read from the manager's static slot, not from the intent.
                Playlist loaded = Audio590352_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Depending on the service's playlist, this may already push the new playlist.
                    // The block below can push it again under the test taken before the swap.
                    syncServicePlaylist(playlist);

                    // Binds the new playlist to the adapter, restores the scroll position, and may
                    // start a pending auto-play now that a playlist exists.
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the LOADED path saves here. The EXPAND request already carries
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // The playlist is pushed only when the service had none or was already on this
                    // one. A service playing another activity's playlist keeps it.
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // The controls are redrawn after the swap because isPlayingCurrentPlaylist can
                    // change with the new instance.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                // When playback is paused, the blinker is
                                // supposed to be running.
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.evrelor.ib.Audio590352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the list is built from the resource
                // arrays instead.
                expandPlaylist();
            }
            else if ("com.evrelor.ib.Audio590352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Taken before the swap for the same reason as in the LOADED branch.
                boolean updateServicePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio590352_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is stopped even when no expanded playlist was available.
                stopRefreshSpinner();
            }
            else if ("com.evrelor.ib.Audio590352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Item successfully saved.
            }
            else if ("com.evrelor.ib.Audio590352.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An ERROR without STATUS changes nothing, so a running spinner keeps spinning.
                String status = intent.getStringExtra("com.evrelor.ib.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus, because valueOf throws on an
                    // unknown name. Only an expand error stops the refresh spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track and playback state where the playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // The service is left alone when there is no service or no new playlist. If the service's
        // playlist neither matches this activity's playlist nor is the same as the new one,
        // nothing is handed over. Both receivers assign playlist to newPlaylist before calling, so
        // in those paths the matches test compares against the new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist pl = audioService.getPlaylist();
            if (pl != null) {
                Playlist.checkConsistency();
                if (!pl.matches(playlist)) {
                    if (!pl.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only while it still points at the item the
                    // service is on. Otherwise the item is looked up in the new list, first by
                    // object and then by URL. An index of -1 or out of range leaves the new
                    // playlist's current index as it is.
                    int index = pl.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.isSameItem(pl.getItem(index), audioService.getCurrentItem())) {
                        // Try locating the current item in the new playlist,
                        // by item first, then by its url.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, a current item now at position 5 of the new list gives
                            // 5. An item that neither lookup finds gives -1, and the new playlist
                            // keeps its own index.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service whether or not the index was
                // carried over, so the list shows the same marks as the player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, or when one of the tests above let the
            // hand-over through.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Returns the analytics event name.
     */
    private static String buildEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * AndromoActivity.getParentClass walks this array to find the target of Up.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio590352_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returning true makes the base install the layout's toolbar, and later report its colour to
     * onToolbarSwatchReady.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item whose info lookup was running is stored so that onCreate can tell a lookup was
        // in progress. In that case onCreate forces a fresh playlist load with a max age of 0.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // These keys must match the reads in onCreate, including "LastBad7Html".
        outState.putString("LastBad7Html", errorUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is shown. Otherwise
        // nothing is stored, and onCreate restores 0.
        if (showingTrackInfo) {
            // infoView exists only once the info dialog has been created, so no offset is stored
            // before that.
            if (infoView != null) {
                View scrollView =
                        infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        // The info fields are written even when null, so a restore reproduces them exactly, nulls
        // included.
        outState.putString("TrackInfoUrl", infoUrl);
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoShoutcast", infoExtra);
        outState.putString("TrackInfoDescription", infoDescription);
        // Stored under this key so the refresh spinner can be restarted once the options menu has
        // been created again.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        // onCreate restores these. When the manager is idle, however, it recomputes
        // playlistExpandable from resources and overrides the restored value.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The base posts this once, a second after the first onResume. It repeats, on the same layout,
     * the content-ad load done in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout llAd = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, llAd);
    }


    /**
     * Sets the mode on this activity's playlist and on the service's, reshuffling each for
     * SHUFFLE. The service's playlist is not shuffled again when it already holds the same tracks
     * as this one. The choice is persisted under PLAYLIST_MODE and read back by getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = (audioService != null) ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both names refer to one object, as after onServiceConnected adopts the
                // service's instance, the shuffle above has already run on it.
                if (playlist == null || !pl.hasSameTracks(playlist)) {
                    pl.shuffle();
                }
            }
        }

        // The indicator follows the argument, so it changes before the choice is written below.
        updateShuffleIndicator(mode);

        // Update in saved prefs.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf, so renaming a constant makes old
                // stored values throw when read.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on this thread before it returns.
                editor.commit();
            }
        }

        // Menu choices pass null and stay silent, while indicator taps pass a message.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * This tint convention is shared with the repeat indicator: defaultIconColor marks an active
     * mode, and iconColor marks an inactive one.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                // SHUFFLE changes only the tint and keeps whatever drawable the button already
                // shows.
                case SHUFFLE:
                    button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The service is updated first, so the player follows the new mode even when this activity has
     * no playlist. The mode is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // Update the current service playlist (if any).
        if (audioService != null) {
            // The service is told through setRepeatMode, while the local playlist gets its field
            // written directly.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Update in saved prefs.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The stored name wins, and SEQUENTIAL is the default when nothing was stored. valueOf throws
     * on an unknown name. The fallbacks below apply only when no preferences could be read.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // For example, nothing stored gives SEQUENTIAL, and a stored SHUFFLE gives SHUFFLE.
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same rules as getShuffleMode, with OFF as the default and REPEAT_MODE as the key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }



    /**
     * ONE_TRACK and ALL_TRACKS get the active tint. OFF and any other value get the inactive tint
     * with the plain repeat icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Save current playlist to JSON file.
     */
    private void savePlaylist()
    {
        // The file name must match the one that loadPlaylist and expandPlaylist send, or a later
        // load would not find this save.
        Intent intent = new Intent(
                "com.evrelor.ib.Audio590352.PlaylistManager.action.SAVE",
                null, this, Audio590352_PlaylistManager.class);
        intent.putExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME",
                "Audio590352_playlist.json");

        // The manager takes the playlist from its static slot, so the slot is filled before the
        // service is started.
        Audio590352_PlaylistManager.setCurrentPlaylist(playlist);

        // A PLAYLIST_SAVED or ERROR_SAVING answer changes nothing on this screen.
        startService(intent);
    }

    /**
     * Called from onStart, onServiceConnected, the playlist-load handlers, Playing broadcasts and
     * play requests. It rebuilds the seek bar, the times, the title, the buttons and the seek
     * listener from the service's state.
     */
    private void updatePlaybackUi()
    {
        // Looked up on every call because onStop clears the cached seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) { return; }

        // Without a service, or while the service holds another playlist, every control is reset
        // to the idle state and the seek bar is disabled.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            // The no-track string set here is what later handlers test for before they overwrite
            // the title.
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        // Enable the seek bar, and update it to the current track's
        // duration and position.
        seekBar.setEnabled(true);

        // An inactive service gives the bar no new range, so it shows 0 and keeps its old max.
        if (audioService.isActive()) {
            seekBar.setMax(audioService.getDuration());

            // Update only if there is no current title.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // The progress and the max both come from the service, so they share its units.
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // A duration of -1 means unknown and shows 0:00.
            int duration = audioService.getDuration();
            setTotalTime(
                    (duration != -1) ? TimeFormatter.format(duration)
                            : "0:00");

            // A paused player keeps a still bar, because the once-a-second chain is started only
            // while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // A user drag seeks the player only while this playlist is playing. The time label follows
        // the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

                // fromUser filters out the setProgress calls this class makes, so only a drag can
                // seek.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }
        });

        // updatePlayPauseButtons still filters this value through isPlayingCurrentPlaylist.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Exactly one of the play and pause buttons is visible at a time.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // The pause button is shown only while this playlist is playing.
        playing = playing && isPlayingCurrentPlaylist();

        // Both buttons are looked up once and kept, and onStop does not clear them.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // This is the identity test used throughout: this screen drives the player only while
        // isSameAs holds for the service's playlist.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * If the refresh item does not exist yet, startProgressWhenActionReady stays true so that
     * onCreateOptionsMenu starts the spinner once the item exists. Once the spinner starts here,
     * the flag is cleared.
     */
    private void startRefreshSpinner()
    {
        boolean needRefreshValue = true;
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the spinner, and collapsing it in
            // stopRefreshSpinner hides it.
            refreshMenuItem.expandActionView();
            needRefreshValue = false;
        }
        startProgressWhenActionReady = needRefreshValue;
    }

    /**
     * Also drops any pending request, so a later onCreateOptionsMenu does not restart the spinner.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenActionReady = false;
    }

    private void setTotalTime(String strTime)
    {
        // Cached on first use. Unlike titleView, onStop never clears it.
        TextView view = totalTimeView;
        if (view == null) {
            view = (TextView)findViewById(R.id.time_total);
            totalTimeView = view;
        }
        if (view != null) {
            view.setText(strTime);
        }
    }

    /**
     * statusText always mirrors the intended title, even when the view is missing. Several callers
     * compare it with the no-track string to decide whether to overwrite it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        TextView view = titleView;
        if (view == null) {
            view = (TextView)findViewById(R.id.track_title);
            titleView = view;
        }
        if (view != null) {
            view.setText(title);
        }
        return;
    }

    private void setCurrentTime(String s)
    {
        // Looked up once and cached. Unlike titleView and seekBar, onStop does not clear this
        // field.
        TextView view = currentTimeView;
        if (view == null) {
            view = (TextView)findViewById(R.id.time_current);
            currentTimeView = view;
        }
        if (view != null) {
            view.setText(s);
        }
    }

    private void stopBlink()
    {
        // Does nothing until setCurrentTime has cached the current-time view.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE); // Make sure it's always on when stopped.
        }
    }

    @Override
    protected void onDestroy() {
        // The pending metadata lookup is cancelled and its item forgotten before this instance,
        // which owns the track-info dialogs, goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        // Only the reference is dropped here. The binding itself is released in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Return from the system write-settings screen. The result code is not used;
            // canWriteSettings() decides instead. If permission is now granted, the pending sound
            // request continues with the storage check; otherwise it is dropped.
            case 50: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        // Re-enters the storage step with the saved mode and index, which may
                        // prompt again or set the sound at once.
                        handleStoragePermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * maxAge is in milliseconds. Callers pass 24 * 60 * 60 * 1000 = 86,400,000 (one day) or 0.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.evrelor.ib.Audio590352.PlaylistManager.action.LOAD", null, this, Audio590352_PlaylistManager.class);
        intent.putExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME", "Audio590352_playlist.json");
        intent.putExtra("com.evrelor.ib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // The answer is handled in PlaylistManagerReceiver, and the current playlist stays on
        // screen until it arrives.
        startService(intent);
    }

    /**
     * UI click handler for the player controls.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) { return; }

        int id = view.getId();

        if (id == R.id.play) {
            // The whole playlist is handed to the service, and playback starts at its current
            // index, or at 0 without a playlist.
            if (audioService != null) {
                // Play always hands this screen's playlist to the service, so tapping play here
                // takes over a service that was playing another screen's playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                // The action strings and the target class come from the bound service object, so
                // the intent reaches the same service that is bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                // For example, a playlist whose current index is 3 starts at track 3. Without a
                // playlist, the index sent is 0.
                intent.putExtra("com.evrelor.ib.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evrelor.ib.extra.PLAYER_TYPE", 0);

                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop skip the isPlayingCurrentPlaylist test, so they act on whatever the
            // service is playing.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While another playlist plays, prev and next only move this playlist's current index
            // and redraw the list. Nothing is sent to the player.
            if (isPlayingCurrentPlaylist()) {
                // audioService is non-null here, because isPlayingCurrentPlaylist has checked it.
                Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else {
                // Handle offline.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else {
                // Handle offline.
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The toggle flips the stored mode, not the indicator's look.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
             // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
             Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        // super.onCreate already calls setContentView() and installs the toolbar, so the lookups
        // below find the layout's views.
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Sets the activity title, which the installed toolbar shows.
        setToolbarTitle(R.string.Audio590352_activity_title);

        // The controls are inflated before the play, pause, prev and next lookups below, which
        // would otherwise find nothing. NO_ID keeps the id declared on the inflated layout's root.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields for later visibility changes. Prev, next and the
        // indicators are looked up only to attach this listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler, because it is used below without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size tells the recycler that adapter changes do not resize the recycler itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance, and a value set earlier is kept.
        if (siteNameId == -1) {
            siteNameId = SiteInfo.getNameId(this);
        }

        boolean needTrackInfo = false;
        // Restores what onSaveInstanceState wrote. A pending info item means the info dialog was
        // in the middle of a lookup.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            errorUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needTrackInfo = true;
            }

            infoUrl = savedInstanceState.getString("TrackInfoUrl");
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoExtra = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The layout already exists, so the restored title reaches its view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The track index to play once the service connects, or -1 when the extra is absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading, no second request is started. The expandable flag
        // is recomputed only on a fresh launch, and the spinner resumes if an expand is in flight.
        if (!Audio590352_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Playlists that need expanding go through the manager and its file cache. The cached
            // file is accepted for one day, or not at all (maxAge 0) when the track info dialog
            // was open or in the middle of a lookup.
            playlistExpandable = Playlist.hasResourceTracks(this,
                    R.array.Audio590352_track_types,
                    R.array.Audio590352_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a recreation with the info dialog open passes 0, while an ordinary
                // launch passes 86,400,000.
                loadPlaylist(showingTrackInfo || needTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // Otherwise the playlist is built in place from the resource arrays.
                Playlist.Builder builder = new Playlist.Builder(this);
                // expandPlaylist uses the same key, and both builders must agree on it.
                builder.key = "Audio590352/playlist_1029524_869516_590352";

                builder = builder.withResources(this,
                        R.array.Audio590352_track_files,
                        R.array.Audio590352_track_titles,
                        R.array.Audio590352_track_descriptions,
                        R.array.Audio590352_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.owner = getClass().getName();
                playlist = builder.build();
                // audioService is still null during onCreate, so this only builds the adapter and
                // restores the scroll position. Any auto-play waits for the service connection.
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResourceTracks(this,
                        R.array.Audio590352_track_types,
                        R.array.Audio590352_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean expanding = Audio590352_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshSpinner();
            }
        }

        // Make sure volume buttons control the music stream instead of the
        // phone ring.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad later repeats this call on the same layout.
        LinearLayout view = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, view);

        // rotation stays -1 if no display is available.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a
        // background color.
        applyThemeColors(-1);
    }

    /**
     * Runs when the menu is first built and again after invalidation, and each run looks up
     * refreshMenuItem afresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);



        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // The share text comes from the active service first, then from the playlist's current
        // item, and finally from the site name.
        boolean handled = false;
        switch (menuItem.getItemId())
        {
            case R.id.share:
            {
                String playingText = "";

                // Check currently playing first.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The no-track text is never shared. playingText stays empty, so only a
                        // remote URL or the site name can follow.
                        if (title.equals(getString(R.string.no_track))) {
                            title = "";
                        } else {
                            playingText = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem item = audioService.getCurrentItem();
                    // A remote item adds its URL after a space.
                    if (item != null && item.isRemote()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += item.url;
                    }
                } else {
                    // Get from playlist (if any)
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        // buildNowPlayingText returns its text already wrapped in listening_to.
                        playingText = buildNowPlayingText(item);
                    }
                }
                // As a last resort, the site name fills the listening-to text.
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to,
                            SiteInfo.getName(this, siteNameId));
                }

                // Build and send an intent to the activity chooser.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The shuffle entries leave handled false, so the item also goes to the base class,
            // which acts only on Up.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries need a playlist. Without one, the choice is dropped and the
                // base class sees the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position and playlist state are stored before the playlist is rebuilt
                // from resources.
                savePlaylistState();

                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Like the stop button, this acts on whatever the service is playing.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens, so the check marks follow the stored modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int shuffleId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(shuffleId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any unexpected value leaves the off entry checked.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = submenu.findItem(repeatId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the track position, and the group id picks the action. -1 means no
        // track and goes to the superclass.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent = null;
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Setting a sound needs the system write-settings permission first. Once that is
            // granted, the storage permission is checked.
            case 1: // Ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        // The group id becomes the mode, so 1, 2 and 3 reach the mode switch in
                        // handleStoragePermission.
                        handleStoragePermission(1, index);
                    }
                    else {
                        handleSettingsPermission(1, index);
                    }
                }
                return true;
            case 2: // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, index);
                    }
                    else {
                        handleSettingsPermission(2, index);
                    }
                }
                return true;
            case 3: // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, index);
                    }
                    else {
                        handleSettingsPermission(3, index);
                    }
                }
                return true;
            case 4: // Share
                // Builds the same text as the toolbar share, but for the long-pressed row.
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String playingText = buildNowPlayingText(item);
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to,
                                        SiteInfo.getName(this, siteNameId));
                            }

                            // Build an intent for the activity chooser.
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                // Returns true even when sharing is disabled or fails, so the menu event ends
                // here.
                return true;

            case 6: { // Track info.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.source.isLive();
                        // showDialog creates the progress dialog once and calls onPrepareDialog
                        // before every showing, and that prepare step starts the lookup for this
                        // item.
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                return true;
            }

            // Live streams and items that cannot be downloaded are ignored. The bound cache
            // service is used when present; otherwise the same request goes out as an intent.
            case 12: { // Download.
                if (playlist == null) { return true; }
                AudioItem item = playlist.getItem(index);
                if (item == null) { return true; }
                if (!item.canDownload() || item.source.isLive()) { return true; }
                if (cacheService != null) {
                    cacheService.download(item.url);
                    return true;
                }
                else {
                    // The application context keeps the request independent of this activity.
                    Intent downloadIntent = new Intent("com.evrelor.ib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.evrelor.ib.extra.FROM_URI", item.url);
                    downloadIntent.putExtra("com.evrelor.ib.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }

            case 13: { // Cancel download.
                if (playlist == null) { return true; }
                // Cancelling needs the bound cache service, and there is no intent path for it.
                if (cacheService == null) { return true; }
                AudioItem item = playlist.getItem(index);
                if (item == null) { return true; }
                cacheService.cancelDownload(item.url);
                return true;
            }

            case 11: // Download, then play.
            {
                if (playlist == null) { return true; }
                AudioItem item = playlist.getItem(index);
                if (item == null) { return true; }
                if (!item.canDownload() || item.source.isLive()) { return true; }
                // The play request is wrapped in a PendingIntent that the cache side can fire
                // later, since AUTOPLAY is true. Each PendingIntent gets its own request code from
                // NotificationIds.nextId(), because the system shares PendingIntents that have equal
                // intents and the same request code.
                int notificationId = NotificationIds.nextId();
                String title = item.title;
                PendingIntent pendingIntent = null;
                Intent playIntent = new Intent("com.evrelor.ib.audio.action.PLAY",
                        null, this, AudioService.class);
                playIntent.putExtra("com.evrelor.ib.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.evrelor.ib.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    playIntent.putExtra("com.evrelor.ib.extra.PLAYLIST_ID",
                            playlist.id);
                }
                playIntent.putExtra("com.evrelor.ib.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio590352_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.evrelor.ib.extra.TITLE", title);
                }

                // A pending LOAD request travels with the play request and points at the same
                // playlist file.
                Intent loadIntent = Audio590352_PlaylistManager.createLoadIntent(this, "Audio590352_playlist.json");
                PendingIntent pendingLoadIntent = PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0);

                playIntent.putExtra("com.evrelor.ib.extra.PLAYLIST_LOAD_INTENT",
                        pendingLoadIntent);

                pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                if (cacheService != null) {
                    // The bound path passes the PendingIntent directly. The intent path below
                    // carries it as AUTOPLAY_INTENT, with AUTOPLAY true.
                    cacheService.startDownload(item.url, false, true, pendingIntent);
                }
                else {
                    Intent downloadIntent = new Intent("com.evrelor.ib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.evrelor.ib.extra.FROM_URI", item.url);
                    downloadIntent.putExtra("com.evrelor.ib.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.evrelor.ib.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(downloadIntent);
                }
                // break rather than return, so the analytics calls below still run.
                break;
            }

            case 18: // Reset playback position.
            {
                if (audioService == null || playlist == null) {
                    return true;
                }
                // The player is touched only when this playlist is the service's and the index is the
                // current track. Otherwise only the stored progress is reset, which needs the cache
                // service.
                boolean isSelectedCurrent = (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index));

                boolean reset = false;
                if (isSelectedCurrent) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    // Rewinds the playing track. The stored progress is reset as well when the
                    // cache service is bound.
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUrl(index), 0);
                    }
                    reset = true;
                }
                else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getItemUrl(index), 0);
                    reset = true;
                }
                // The list is redrawn only when a reset actually happened.
                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            case 19: { // Delete file.
                if (playlist == null) { return true; }
                AudioItem item = playlist.getItem(index);
                if (item == null) { return true; }
                // With the cache service bound, the delete goes through it directly; otherwise a
                // DELETE intent carrying the URL asks the service.
                if (cacheService != null) {
                    cacheService.deleteItem(item.url);
                    return true;
                }
                else {
                    Intent deleteIntent = new Intent("com.evrelor.ib.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.evrelor.ib.extra.FROM_URI", item.url);
                    startService(deleteIntent);
                    return true;
                }
            }

            case 17: // Stop.
            {
                if (audioService == null || playlist == null) {
                    return true;
                }
                // Stop and pause reach the player only when this playlist is the service's and the
                // chosen index is the current track.
                boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index));
                if (isCurrent) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case 16: // Pause.
            {
                if (audioService == null || playlist == null) {
                    return true;
                }
                boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index));
                if (isCurrent) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            // Both play groups play the row at index and then fall through to the analytics calls.
            case 14: // Play.
            case 15: // Play.
                playTrack(index);
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Reached only through break, that is, from download-then-play and the two play entries.
        buildEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved on every pause so refreshPlaylistView can restore the scroll position.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Stores the list position and the playlist's state in the activity preferences.
     */
    private void savePlaylistState()
    {
        // Uses getPreferences, which is separate from getPrefs. A position of -1 (no row fully
        // visible) is stored as 0.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // For example, with rows 4 to 9 fully visible, 4 is stored, and
                    // refreshPlaylistView later scrolls back to row 4.
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showToast(String s)
    {
        if (s != null && s.length() > 0) {
            // One Toast is reused, so quick repeated toggles replace its text instead of queuing
            // new toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Shared by list taps, the context-menu play entries and auto-play.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            // The current index is set even when nothing can be played, so a later play starts
            // there.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Playback needs an adapter row at that index and a service instance.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            // The playlist is handed over first, so TRACK_INDEX refers to this screen's playlist.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evrelor.ib.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so that setTrackTitle looks the view up again.
            titleView = null;
            // If the binding was lost, the same intent binds again, and the UI is refreshed from
            // onServiceConnected.
            if (!serviceBound) {
                // Marks the bind as requested, so onStart does not start a second one while this
                // one connects.
                serviceBindRequested = true;
                // The play intent doubles as the bind intent, and the service has already been
                // started with it above.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

// Ringtones.


    private void handleStoragePermission(int mode, int index)
    {
        // Context-menu groups 1, 2 and 3 become ringtone types 1, 2 and 4, the values
        // getRingtoneTypeName accepts. The mode doubles as the permission request code, which
        // onRequestPermissionsResult maps back. Both pending fields hold the request until a
        // terminal path resets them to -1.
        permissionRequestCode = mode;
        permissionTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {

            // This is true after an earlier denial in which the user did not ask never to be asked
            // again, so the reason is shown before the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Provide a dialog explaining why we need it.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE: // No - clear action.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: // Yes, request the permission.
                                // The request code is read from the field at the moment the button
                                // is tapped.
                                ActivityCompat.requestPermissions(
                                        Audio590352.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default: // Some other value -- clear action.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, okListener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mode);
            }
        }
        else {
            // Permission already granted; set the sound now.
            switch (mode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }


    /**
     * Sends the user to the system screen that grants write-settings to this package. The answer
     * returns through onActivityResult with request code 50.
     */
    private void handleSettingsPermission(final int mode, final int index) {
        permissionRequestCode = mode;
        permissionTrackIndex = index;
        DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app rather than
                        // the general list.
                        intent.setData(Uri.parse("package:com.evrelor.ib"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, yesNoListener, cancelListener);
    }

    private void setRingtone(int index, int ringtoneType) {
        // The checks run in order: storage, playlist, valid index, not a live stream, then phone
        // service for ringtone type 1 only.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem =
                        (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (selectedItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                else if (selectedItem.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService()) {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // The item is parcelled together with the playlist's folder and the type for
                // SetRingtoneService.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.evrelor.ib.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.evrelor.ib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.evrelor.ib.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only 1, 2 and 4, and anything else throws IllegalArgumentException. Every caller
     * passes one of these.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * A themeColor of -1 derives defaultIconColor from the toolbar theme, and a resolved attribute
     * of 0 leaves the previous value. Play, pause, prev, next and the texts use defaultIconColor.
     * The shuffle and repeat indicators use iconColor, which is the toolbar style's color with
     * defaultIconColor as the fallback.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor != -1) {
            defaultIconColor = themeColor;
        }
        else {
            int paletteTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (paletteTheme != 0) {
                defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, paletteTheme));
            }
        }
        iconColor = defaultIconColor;

        int paletteTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (paletteTheme != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getTheme(this, paletteTheme), defaultIconColor);
        }

        // Views missing from the layout are skipped, so this can run before or after the controls
        // exist.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(defaultIconColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(defaultIconColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(defaultIconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int detailBackgroundColor) {
        // -1 means no primary color was found, and the control bar keeps its background.
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        // The base class always passes -1 as the second argument, so applyThemeColors then takes
        // the colours from the toolbar theme.
        applyThemeColors(detailBackgroundColor);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Runs before every showing, so the info dialog always reflects the current info
            // fields.
            case 2: { // Track info dialog.
                updateTrackInfoViews();
                return;
            }
            case 3: { // Retrieve track info progress dialog.
                // Preparing the progress dialog starts the lookup. Live streams are queried only
                // when the URL differs from the last bad one; otherwise the title and description
                // alone are shown. Assets are opened from the app's assets, and all other items go
                // through ItemInfoTask.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewErrorUrl(item.url)) {
                            pendingTrackItem = item;
                            StreamMetadataTask streamTask = new StreamMetadataTask(new Audio590352$16(this, item));
                            pendingTask = streamTask;
                            streamTask.execute(new String[] { item.url });
                            return;
                        }
                        // When the URL equals errorUrl, no request is made and Audio590352$18 is
                        // posted instead.
                        handler.post(new Audio590352$18(this, item));
                        return;
                    }

                    pendingTrackItem = item;
                    Audio590352$17 listener = new Audio590352$17(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        pendingTask = assetTask;
                        try {
                            // Asset tracks live in the playlist's folder, if it has one.
                            String assetUrl = item.url;
                            // For example, folder "tracks" and url "a.mp3" open "tracks/a.mp3". A
                            // null or empty folder uses the url alone.
                            String folder = (playlist != null) ? playlist.folder : null;
                            String assetPath = (folder != null && !"".equals(folder))
                                    ? folder + "/" + assetUrl : assetUrl;

                            // openFd throws for a missing asset and for one stored compressed, and
                            // both cases land in the catch below.
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            // The task closes fd when it is done, so it is not closed here.
                            assetTask.execute(new AssetFileDescriptor[] {fd});
                            return;
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            // The dialog is removed and the failure told through a post, so this
                            // happens after the current prepare step rather than inside it.
                            if (handler != null) {
                                handler.post(new Audio590352$19(this));
                            }
                            return;
                        }
                    }

                    ItemInfoTask infoTask = new ItemInfoTask(listener);
                    pendingTask = infoTask;
                    infoTask.execute(new String[] { item.url });
                    return;
                }
                else {
                    // Remove the dialog.
                    if (handler != null) {
                        // Posting keeps the removal out of the prepare step itself.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Fills the track info dialog's views from the info fields.
     */
    void updateTrackInfoViews()
    {
        // Each optional section hides its heading, separator line and text together when
        // its value is empty, and shows all three otherwise.
        if (showingTrackInfo && infoView != null) {
            TextView tv = (TextView) infoView.findViewById(R.id.title_text);
            if (tv != null) {
                // Without a title tag, the title of the playlist's track at infoUrl heads the
                // dialog.
                AudioItem infoItem = (playlist != null && infoUrl != null)
                        ? playlist.getItem(playlist.indexOf(infoUrl)) : null;
                String title = (infoTitle != null && infoTitle.length() > 0) ? infoTitle
                        : (infoItem != null) ? infoItem.title : null;
                // For example, with no title tag and no playlist item at infoUrl, the
                // track_has_no_title text heads the dialog.
                tv.setText(
                        (title != null && title.length() > 0) ? title :
                                getString(R.string.track_has_no_title));
            }

            View artistHeading = infoView.findViewById(R.id.artist_heading);
            View artistLine = infoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
            if (infoArtist == null || infoArtist.length() == 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(infoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }

            View albumHeading = infoView.findViewById(R.id.album_heading);
            View albumLine = infoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
            if (infoAlbum == null || infoAlbum.length() == 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(infoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }

            // This screen keeps no year, so the year section stays hidden.
            for (int yearId : new int[] { R.id.year_heading, R.id.year_line, R.id.year_text }) {
                View yearView = infoView.findViewById(yearId);
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading =
                    infoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine =
                    infoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText =
                    (TextView) infoView.findViewById(R.id.shoutcast_text);

            if (infoExtra == null || infoExtra.length() == 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(infoExtra);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }

            View descriptionHeading = infoView.findViewById(R.id.description_heading);
            View descriptionLine = infoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);

            if (infoDescription == null || infoDescription.length() == 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(infoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                            (ScrollView)infoView.findViewById(R.id.scrollview);
                    // Posted so the scroll happens after the dialog's layout pass. The
                    // offset is restored only when a description is shown.
                    if (scrollView != null) {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Clears the info fields and the scroll offset. The lookup is over by then, so its
     * pending task and item are dropped too.
     */
    void resetTrackInfo()
    {
        infoUrl = infoTitle = infoArtist = infoAlbum = null;
        infoExtra = infoDescription = null;
        infoScrollY = 0;
        pendingTask = null;
        pendingTrackItem = null;
    }

    /**
     * Removes a track info dialog still on screen (or kept hidden), so that showDialog(2) creates
     * and prepares it afresh.
     */
    void dismissTrackInfo()
    {
        removeDialog(2);
    }

    @Override
    public final void onTrackSelected(int pos) {
        // Negative positions are ignored.
        if (pos < 0) {
            return;
        }
        playTrack(pos);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        // The group ids here must match the cases in onContextItemSelected, and the item id
        // carries the track position. The ringtone entry is hidden without phone service, matching
        // the check in setRingtone.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only for a real item.
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Not available on devices without phone service.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Below API 23 there is no write-settings permission to grant, so it always counts as
        // granted.
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this));
    }

    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as no phone service. A missing TelephonyManager counts as
        // having one.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onRequestPermissionsResult(int code,
                                           String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the modes sent by handleStoragePermission. An empty grantResults array,
        // as for an interrupted request, sets nothing. The pending request is cleared for every
        // code.
        switch (code) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permissionTrackIndex is read here, before the reset at the end clears it.
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default: {
                super.onRequestPermissionsResult(code, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.evrelor.ib.Audio590352.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio590352_PlaylistManager.class);

        // An empty playlist with this activity's key and modes is placed in the manager's slot
        // before the service starts. The resource arrays to expand from follow as extras.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio590352/playlist_1029524_869516_590352";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Audio590352_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.evrelor.ib.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio590352_track_files);
        intent.putExtra("com.evrelor.ib.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio590352_track_titles);
        intent.putExtra("com.evrelor.ib.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio590352_track_descriptions);
        intent.putExtra("com.evrelor.ib.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio590352_track_types);

        intent.putExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME",
                "Audio590352_playlist.json");
        // Because the manager is asked to save after expanding, the EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.evrelor.ib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed. A stored EXPANDED status re-expands, and SAVED
        // reloads with a one-day max age.
        if (playlistExpandable) {
            AdLoader.refresh();

            // Any other status leaves the current playlist as it is.
            PlaylistStatus status = Audio590352_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }


    /**
     * Attaches or updates the adapter, restores the saved list position, and runs any pending
     * auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) { return; }

        // Update the list view.
        if (recyclerView.getAdapter() == null) {
            // This activity serves as the context and as both the track click listener and the
            // track menu listener.
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio590352));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the position stored by savePlaylistState, or 0 if none was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // An explicit index plays only when the service isStopped() or is paused on another
            // playlist, and it is cleared either way. The pending flag is cleared whenever both a
            // playlist and a service exist.
            if (autoPlayTrackIndex >= 0) {
                boolean sameAsMyPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // For example, a service paused on another screen's playlist plays the requested
                // track here, while one that is playing, or paused on this playlist, is left
                // alone.
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !sameAsMyPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                if (!autoPlayPending) {
                    // autoPlayPending is already false, so nothing remains to clear.
                    return;
                }
                boolean sameAsMyPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !sameAsMyPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested prevents a second bind while the first is still connecting. onStop
        // clears both flags after unbinding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.evrelor.ib.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evrelor.ib.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache bind shares the guard, so both services are bound together here and
            // unbound together in onStop.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // This receiver gets messages from AudioService.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrelor.ib.broadcast.STATE_CHANGED");
            filter.addAction("com.evrelor.ib.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evrelor.ib.broadcast.POSITION_CHANGED");
            filter.addAction("com.evrelor.ib.broadcast.TRACK_CHANGED");
            filter.addAction("com.evrelor.ib.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Audio590352.AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrelor.ib.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evrelor.ib.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // This receiver gets messages from the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrelor.ib.Audio590352.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evrelor.ib.Audio590352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evrelor.ib.Audio590352.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evrelor.ib.Audio590352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evrelor.ib.Audio590352.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the connection arrives, this shows the idle state; onServiceConnected refreshes
        // it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so two saves are not started together.
        if (playlistExpandable && !Audio590352_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            // The cache scan checks isCancelled() per item, so it stops soon after this call.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Clearing all three flags lets the next onStart bind afresh.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views cached by the setters are dropped and looked up again on next use.
        titleView = null;
        seekBar = null;
        // A running spinner is collapsed, and any pending restart is forgotten.
        stopRefreshSpinner();
    }

    /**
     * Create (but don't show) a dialog appropriate to the given ID.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // 2: track info dialog.
        // 3: getting metadata progress dialog.
        switch (id) {
            // The inflated view is kept in infoView so that onPrepareDialog can fill it each
            // time the dialog is shown. Closing the dialog either way clears showingTrackInfo.
            case 2: // Track info dialog.
                infoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                            int which) {
                                        // OK only clears the flag. The dialog object stays until
                                        // dismissTrackInfo removes it.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // Cancelling the progress dialog cancels the lookup and removes the dialog. The next
            // request then creates and prepares it afresh.
            case 3: { // Retrieve track info progress dialog.
                ProgressDialog newDialog = new ProgressDialog(this);
                newDialog.setMessage(getString(R.string.getting_track_info));
                newDialog.setIndeterminate(true);
                newDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Without a pending task, the cancel only dismisses the dialog,
                                // which stays created for the next showDialog(3).
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });

                return newDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    // Build the "listening to" text for the given item.
    private String buildNowPlayingText(AudioItem item) {
        // The format is the title, then album, artist and year in that order inside parentheses,
        // separated by commas, then the URL for remote items. For example, title "Song", artist
        // "Band" and year "1999" give "Song (Band, 1999)". Without a title, only the URL is used.
        // The result is always wrapped in the listening_to string.
        String playingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                playingText = title;
                if (haveAlbum || haveArtist || haveYear) {
                    playingText = title + " (";
                    if (haveAlbum) {
                        playingText += album;
                        if (haveArtist) {
                            playingText += ", " + artist;
                        }
                        if (haveYear) {
                            playingText += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        playingText += artist;
                        if (haveYear) {
                            playingText += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        playingText += year;
                    }
                    playingText += ")";
                }
                if (item.isRemote()) {
                    if (playingText.length() > 0) {
                        playingText += " ";
                    }
                    playingText += item.url;
                }
            }
            else if (item.url != null && item.url.length() > 0) {
                playingText = item.url;
            }
        }
        return
                getString(R.string.listening_to,
                        playingText);
    }

    void showTrackInfo(final AudioItem item, final MetadataInfo info)
    {
        // The pending lookup is cleared right away, and the dialog work is posted to the handler's
        // thread.
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // Get rid of the track metadata task dialog.
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // MetadataInfo.empty() is compared by identity. Any other info adds the online
                    // status, listener counts and bitrate, one per line.
                    if (info != null && info != MetadataInfo.empty()) {
                        final String sep = System.getProperty("line.separator");
                        // For example, item title Radio with stream title Song gives Radio, a
                        // blank line, then Song.
                        if (info.getStreamTitle().length() > 0) {
                            infoTitle = item.title + sep + sep +
                                    info.getStreamTitle();
                        }
                        else {
                            infoTitle = item.title;
                        }
                        shoutcastInfo =
                                getString(info.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                        shoutcastInfo += sep + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcastInfo += sep + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        shoutcastInfo += sep + getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        shoutcastInfo += sep + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    else {
                        infoTitle = item.title;
                    }

                    // infoUrl lets updateTrackInfoViews find the playlist item when the title is
                    // missing.
                    infoUrl = item.url;
                    infoExtra = shoutcastInfo;
                    // Artist and album are always cleared here, so those sections stay hidden.
                    infoArtist = "";
                    infoAlbum = "";
                    // The description comes from the playlist item, so it shows even when the
                    // lookup returned nothing.
                    infoDescription = item.description;
                    // A newly filled dialog starts scrolled to the top.
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    dismissTrackInfo();
                    showDialog(2);

                    isNewErrorUrl(item.url);
                }
            });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument: -1 for OK and
     * -2 for cancel.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);
        alert.setPositiveButton(android.R.string.ok, listener);
        alert.setNegativeButton(android.R.string.cancel, listener);
        alert.setOnCancelListener(cancelListener);
        alert.create().show();
    }

    /**
     * Called from AndromoActivity.onCreate. audio_main must hold R.id.recycler, which onCreate
     * uses without a check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
