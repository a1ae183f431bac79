/*
 * Runs one MediaPlayer for the app as a started and bound service. Action intents in
 * onStartCommand and the player's prepared, completion and error callbacks drive it, all on the
 * main thread. A PLAY for a playlist it does not hold records the wanted id and index, publishes
 * itself in the static waitingService and fires the load PendingIntent. A manager's worker thread
 * later calls onPlaylistLoaded or onPlaylistExpanded, which posts takePlaylist back onto the main
 * looper. startTrack always releases the old player before preparing a new one, and setState
 * mirrors every change into the playlist and a STATE_CHANGED broadcast, which is how the screens
 * follow playback.
 */
package com.evrelor.ib;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The player every screen binds to. It plays its playlist's tracks with the platform's MediaPlayer
 * and tells the screens what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The constant's name is sent as the STATE extra, so renaming one changes what the receiving
     * screens get.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * onStartCommand compares actions against these strings, and the getters at the end hand them
     * to the screens so they can build their intents without copying the literals.
     */
    private static final String ACTION_PLAY = "com.evrelor.ib.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.evrelor.ib.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.evrelor.ib.audio.action.STOP";
    private static final String ACTION_NEXT = "com.evrelor.ib.audio.action.NEXT";
    private static final String ACTION_PREV = "com.evrelor.ib.audio.action.PREV";

    /**
     * A track that fails is tried again this many times before ERROR is broadcast.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * The service that waits for a playlist it has asked a manager to load. Set on the main thread;
     * read by the managers' worker threads in onPlaylistLoaded and onPlaylistExpanded.
     */
    private static volatile AudioService waitingService;

    /**
     * Times the current track has been tried again after an error. The screens reset it with each
     * command they give, and this service when it moves to the next or previous track.
     */
    int retryCount;

    /**
     * True while a PLAY for a playlist this service does not hold waits for that playlist. A
     * screen that takes over the player clears it, so a playlist handed over later does not start.
     */
    private boolean autoStart;
    /**
     * Set by awaitPlaylist and matched by takePlaylist; only a handed-over playlist with this id
     * is taken.
     */
    private String awaitedPlaylistId;
    /**
     * The index to play once the awaited playlist arrives; -1 lets play() fall back to the current
     * or the first track.
     */
    private int awaitedTrackIndex = -1;

    /**
     * Null until a playlist is handed over or a screen sets one; until then play, NEXT and PREV do
     * nothing.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * A new MediaPlayer for each track; null whenever released.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The last PLAYER_TYPE extra received, echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;

    /**
     * Created on the main looper so handOver can move work off the managers' worker threads onto
     * the thread that owns all the other fields.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new AudioCacheBinder holding this service; the screens reach the
        // public getters and setters through it.
        return new AudioCacheBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built in onCreate, before any command can arrive, because handOver dereferences
        // service.handler.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * START only starts the service (the screens bind with it). PLAY plays TRACK_INDEX of the
     * playlist, or first has the playlist named by PLAYLIST_ID loaded when this service does not
     * hold it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or action does nothing; an action that matches no branch, such as
        // START, also only leaves the service running.
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
            return START_NOT_STICKY;
        // The current value is the default, so a command without the extra keeps the last type,
        // and it is updated before dispatch so this command's broadcasts already carry it.
        playerType = intent.getIntExtra("com.evrelor.ib.extra.PLAYER_TYPE", playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra("com.evrelor.ib.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.evrelor.ib.extra.PLAYLIST_ID");
            // Example: holding playlist "a" and receiving PLAYLIST_ID "b", the service waits for
            // "b"; the same id, or no id at all, plays the playlist it already holds.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(playlistId, index,
                        (PendingIntent) intent.getParcelableExtra("com.evrelor.ib.extra.PLAYLIST_LOAD_INTENT"));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A player that is still Preparing can't be paused, so a PAUSE then is dropped and the
            // track starts once prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // Cleared first so a playlist handed over after the stop does not start playing.
            autoStart = false;
            stop();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            retryCount = 0;
            // advance returns false past the end unless ALL_TRACKS is set, and the current track
            // then keeps playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                startTrack();
        } else if (ACTION_PREV.equals(action)) {
            retryCount = 0;
            if (playlist != null && playlist.previous())
                startTrack();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared only when it still points at this instance, so handOver never posts to a
        // destroyed service.
        if (waitingService == this)
            waitingService = null;
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Called by the playlist managers on their worker threads when they have loaded a playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by the playlist managers on their worker threads when they have expanded a playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist loaded) {
        // Read once into a local so a clear from the main thread can't null it between the check
        // and the post; takePlaylist filters out playlists with other ids.
        final AudioService service = waitingService;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    /**
     * Records the id and index before sending the load intent, so a manager that answers at once
     * still finds the service waiting. Without a load intent the service just waits, and a
     * CanceledException leaves the wait armed.
     */
    private void awaitPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        awaitedPlaylistId = playlistId;
        awaitedTrackIndex = index;
        autoStart = true;
        waitingService = this;
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    // Runs on the main thread. Only the awaited playlist is taken, and only while autoStart holds.
    private void takePlaylist(Playlist loaded) {
        // Example: awaiting "b" while autoStart holds, a loaded "a" is ignored and "b" is set and
        // played at awaitedTrackIndex.
        if (autoStart && loaded.id != null && loaded.id.equals(awaitedPlaylistId)) {
            autoStart = false;
            awaitedPlaylistId = null;
            // Cleared so later loads from the managers no longer post to this service.
            if (waitingService == this)
                waitingService = null;
            setPlaylist(loaded);
            play(awaitedTrackIndex);
        }
    }

    /**
     * An index out of range plays the playlist's current track, or its first. A paused track is
     * resumed, and a track already playing or preparing is left alone.
     */
    private void play(int index) {
        if (playlist == null)
            return;
        // Example: with index -1 and current index 3 valid, track 3 plays; with current index -1
        // too, track 0. An empty playlist gives no item at 0, so play returns.
        if (!playlist.isValidIndex(index))
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        playlist.setCurrentIndex(index);
        // Only the same item in an active or preparing state is kept: Paused resumes, Playing and
        // Preparing are left alone, and a different item or the Stopped state starts the track
        // over.
        if (state != PlaybackState.Stopped && AudioItem.isSameItem(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            startTrack();
        }
    }

    // Prepares the playlist's current track: an asset from the playlist's folder, anything else
    // from its url.
    private void startTrack() {
        // Releasing first keeps at most one MediaPlayer alive; a playlist with no current item
        // ends in Stopped.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Example: folder "audio" and url "a.mp3" open "audio/a.mp3"; an empty folder uses
                // the url as the whole asset path.
                String folder = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" : "";
                AssetFileDescriptor fd = getAssets().openFd(folder + currentItem.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(currentItem.url);
            }
            // The screens hear of the new track, the Preparing state and the title before
            // prepareAsync is started.
            broadcast(new Intent("com.evrelor.ib.broadcast.TRACK_CHANGED"));
            setState(PlaybackState.Preparing);
            broadcast(new Intent("com.evrelor.ib.broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra("com.evrelor.ib.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while opening or setting the source is handled like a player error,
            // through fail.
            fail();
        }
    }

    // Tries the current track again, or stops and broadcasts ERROR once the retries are used up.
    private void fail() {
        // With MAX_RETRIES at 2 a failing track is started up to three times: retryCount goes 0 to
        // 1 to 2, and the third failure stops.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            startTrack();
            return;
        }
        // Stopping first means the Stopped STATE_CHANGED reaches the screens before ERROR.
        stop();
        broadcast(new Intent("com.evrelor.ib.broadcast.ERROR").putExtra("com.evrelor.ib.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, getNowPlayingText())));
    }

    private void stop() {
        releasePlayer();
        // Skipped when already stopped, so no duplicate Stopped broadcast is sent.
        if (state != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback begins as soon as preparation ends, whatever command arrived while Preparing.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist's repeat and shuffle modes decide the next track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        retryCount = 0;
        // Under ONE_TRACK advance returns true without moving, so startTrack prepares the same
        // track again; past the last track without ALL_TRACKS the player stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
            startTrack();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrored into the playlist so a saved playlist file records the state.
        if (playlist != null)
            playlist.playbackState = newState;
        broadcast(new Intent("com.evrelor.ib.broadcast.STATE_CHANGED")
                .putExtra("com.evrelor.ib.extra.STATE", newState.name())
                .putExtra("com.evrelor.ib.extra.PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        // Local broadcasts match every category of the intent against the receiver's filter, so
        // each receiver must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without stopping; the track playing keeps on until the next
     * startTrack.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * A screen clears it to cancel a pending PLAY that waits for its playlist.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // Playing or paused
    public boolean isActive() {
        return isPlaying() || isPaused();
    }

    // Playing a remote track
    public boolean isStreaming() {
        // currentItem is set by startTrack before any player can start, so it is not null while
        // Playing.
        return isPlaying() && currentItem.isRemote();
    }

    /**
     * The track the player holds, or held last; empty before the first.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getNowPlayingText() {
        if (currentItem == null)
            return getString(R.string.no_track);
        // An empty or null title falls back to the url.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /**
     * In seconds, -1 when unknown.
     */
    public int getCurrentPosition() {
        // Example: 61500 ms from the player gives 61.
        return isActive() ? player.getCurrentPosition() / 1000 : -1;
    }

    /**
     * In seconds, -1 when unknown (a live stream has none).
     */
    public int getDuration() {
        int duration = isActive() ? player.getDuration() : -1;
        // Example: 125999 ms gives 125; a negative duration from the player stays -1.
        return duration < 0 ? -1 : duration / 1000;
    }

    /**
     * Seconds from the start of the track; broadcast as POSITION_CHANGED.
     */
    public void seekTo(int seconds) {
        if (isActive()) {
            // The player takes milliseconds, so 90 seconds becomes 90000.
            player.seekTo(seconds * 1000);
            broadcast(new Intent("com.evrelor.ib.broadcast.POSITION_CHANGED")
                    .putExtra("com.evrelor.ib.extra.SEEK_POSITION", seconds));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored while no playlist is held; the getters below then report OFF and SEQUENTIAL.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }
}
