/*
 * Tests AudioService by sending its command intents straight to onStartCommand and moving the main
 * looper's fake clock forward, so tracks play, finish and fail as set up by ShadowMediaPlayer.
 * setUp gives each asset and the streamed song a length, and builds a three-track playlist that
 * most tests hand to the service. The helpers read back the STATE_CHANGED, TRACK_CHANGED,
 * POSITION_CHANGED and ERROR broadcasts the host collected, in the order they were sent. One test
 * instead has the service wait for a playlist it doesn't hold, which the playlist manager then
 * loads.
 */
package com.evrelor.ib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService run through its intents, with Robolectric's MediaPlayer told the length of each source. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The only remote track, at index 1. Its media info is keyed by this string alone, so it needs
     * no file descriptor.
     */
    private static final String SONG = "http://media.example.com/audio/song.mp3";
    /**
     * Prefix of every broadcast action the service sends. The helpers below add the short action
     * name to it.
     */
    private static final String B = "com.evrelor.ib.broadcast.";
    private final AppHost host = new AppHost();
    private final Application app = host.app;
    private final AudioService service = host.player;
    private Playlist playlist;
    /**
     * Filled in send order with every broadcast that has one of these five actions, so states(),
     * last() and count() see the whole run.
     */
    private final List<Intent> broadcasts = host.broadcasts(B + "STATE_CHANGED", B + "NOW_PLAYING_TEXT_CHANGED",
            B + "POSITION_CHANGED", B + "TRACK_CHANGED", B + "ERROR");

    /**
     * Runs before each test, so every test starts with the same media lengths and a fresh playlist
     * whose current index the tests then move.
     */
    @Before
    public void setUp() throws IOException {
        // Asset sources are told apart by their place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Chime lasts 3000 ms and bell 2000 ms; the repeat-mode test idles just past each of these
        // lengths.
        length("audio/chime.wav", 3000);
        length("audio/bell.wav", 2000);
        // 187000 ms with no preparation delay, so the song reaches Playing as soon as the looper
        // idles, and getDuration gives 187.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(187000, 0));
        // Titles Chime, Song and Bell at indexes 0, 1 and 2, with empty descriptions. The two
        // assets have type asset and the http track has type file.
        playlist = new Playlist.Builder("test/playlist", "Test").addTracks(
                new String[] {"audio/chime.wav", SONG, "audio/bell.wav"}, new String[] {"Chime", "Song", "Bell"},
                new String[] {"", "", ""}, new String[] {"asset", "file", "asset"}).build();
    }

    /**
     * Registers a length for an asset under the key built from its descriptor and offset, the same
     * key the shadow builds when a player gets that asset's descriptor.
     */
    private void length(String asset, int millis) throws IOException {
        AssetFileDescriptor fd = app.getAssets().openFd(asset);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    private Intent command(String action) {
        // An explicit intent for AudioService; the action is the service's action prefix plus the
        // short name, such as PLAY or NEXT.
        return new Intent("com.evrelor.ib.audio.action." + action, null, app, AudioService.class);
    }

    private void send(Intent intent) {
        // Calls onStartCommand directly, with start id 1, instead of starting the service through
        // the system.
        service.onStartCommand(intent, 0, 1);
        // Runs the tasks the command posted to the main looper without moving the clock, so the
        // state broadcasts are in before the test asserts.
        idle(0);
    }

    private void play(int index) {
        // The playlist is set before PLAY on every call, so PLAY's index always refers to this
        // test's playlist.
        service.setPlaylist(playlist);
        send(command("PLAY").putExtra("com.evrelor.ib.extra.TRACK_INDEX", index));
    }

    private void idle(long millis) {
        // Moves the paused main looper's clock forward by millis and runs every task due in that
        // time, which is how playback position and track completion advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * STATE_CHANGED extras in send order. For example, starting the song gives [Preparing,
     * Playing].
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts)
            if ((B + "STATE_CHANGED").equals(intent.getAction()))
                states.add(intent.getStringExtra("com.evrelor.ib.extra.STATE"));
        return states;
    }

    /**
     * Returns the newest broadcast with the given short action, or null when none was sent.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts)
            if ((B + action).equals(intent.getAction()))
                found = intent;
        return found;
    }

    @Test
    public void playPauseSeekNextPreviousStop() {
        play(1);
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Song", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.evrelor.ib.extra.NOW_PLAYING_TEXT"));
        // Duration and position come back in whole seconds: 187000 ms gives 187.
        assertEquals(187, service.getDuration());
        // The http track counts as streaming even though its type is file.
        assertTrue(service.isStreaming());
        idle(5000);
        // 5000 ms of fake time at normal speed puts the position at 5 seconds.
        assertEquals(5, service.getCurrentPosition());
        send(command("PAUSE"));
        assertTrue(service.isPaused());
        // Play on the paused track goes on from where it was.
        send(command("PLAY").putExtra("com.evrelor.ib.extra.TRACK_INDEX", 1));
        assertTrue(service.isPlaying());
        assertEquals(5, service.getCurrentPosition());
        service.seekTo(60);
        // seekTo is called directly, so the looper must idle to deliver POSITION_CHANGED.
        idle(0);
        assertEquals(60, last("POSITION_CHANGED").getIntExtra("com.evrelor.ib.extra.SEEK_POSITION", 0));
        assertEquals(60, service.getCurrentPosition());
        // From Song at index 1, NEXT goes to Bell at index 2, whose 2000 ms length reads as 2.
        send(command("NEXT"));
        assertEquals("Bell", service.getNowPlayingText());
        assertEquals(2, service.getDuration());
        send(command("PREV"));
        assertEquals("Song", service.getCurrentItem().title);
        send(command("STOP"));
        assertTrue(service.isStopped());
        // After STOP the position reads -1 instead of a time.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void repeatModeDecidesTheTrackAfterAFinishedOne() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Chime lasts 3000 ms, so 3100 ms of idling runs past its end exactly once.
        play(0);
        idle(3100);
        assertEquals("Chime", service.getNowPlayingText());
        // One TRACK_CHANGED for the first start and one for ONE_TRACK starting Chime again.
        assertEquals(2, count("TRACK_CHANGED"));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Bell is the last track; ALL_TRACKS wraps past it to index 0 once its 2000 ms are up.
        play(2);
        idle(2100);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Chime", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        // With repeat OFF, finishing the last track stops playback and leaves the current index on
        // that track.
        idle(2100);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    /**
     * Counts the broadcasts with the given short action over the whole test so far.
     */
    private int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts)
            if ((B + action).equals(intent.getAction()))
                n++;
        return n;
    }

    @Test
    public void playForAPlaylistItDoesNotHoldHasTheManagerLoadIt() throws Exception {
        // Writes the playlist to the file the load intent names, so the manager has something to
        // load.
        new Playlist.PlaylistFile(playlist).save(app, "test_playlist.json");
        Intent load = Audio590354_PlaylistManager.createLoadIntent(app, "test_playlist.json");
        // The service doesn't hold playlist test/playlist, so instead of playing it fires the
        // pending intent to load it and waits.
        send(command("PLAY").putExtra("com.evrelor.ib.extra.TRACK_INDEX", 1)
                .putExtra("com.evrelor.ib.extra.PLAYLIST_ID", "test/playlist")
                .putExtra("com.evrelor.ib.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0)));
        // Nothing is loaded until the host runs the manager that the pending intent started.
        assertNull(service.getPlaylist());
        // Runs the started manager. Once it has loaded the playlist, the waiting PLAY goes on with
        // track index 1.
        host.run();
        assertEquals(load.getAction(), host.started(Audio590354_PlaylistManager.class).getAction());
        assertEquals("test/playlist", service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Song", service.getNowPlayingText());
    }

    @Test
    public void aTrackThatFailsGivesError() {
        // Any data source taken from the song's string now throws this IOException, so the track
        // fails before it can play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG), new IOException("gone"));
        play(1);
        assertTrue(service.isStopped());
        // The error text is the app's format string filled in with the failing track's title.
        assertEquals(app.getString(R.string.unable_to_play_track, "Song"),
                last("ERROR").getStringExtra("com.evrelor.ib.extra.ERROR_MESSAGE"));
    }

    @Test
    public void aTrackThatFailsWhilePlayingGivesErrorAfterItsRetries() {
        // The same 187000 ms song, but with an error scheduled 1000 ms into playback.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(187000, 0);
        failing.scheduleErrorAtOffset(1000, 1, 0);
        // Added after setUp's entry for the same source, so this one takes its place.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), failing);
        play(1);
        idle(10000);
        // Ten seconds gives room for every attempt: three TRACK_CHANGED broadcasts in all, for the
        // first start and each retry after the error, before the service stops and reports it.
        assertEquals(3, count("TRACK_CHANGED"));
        assertEquals("Stopped", states().get(states().size() - 1));
        assertEquals(app.getString(R.string.unable_to_play_track, "Song"),
                last("ERROR").getStringExtra("com.evrelor.ib.extra.ERROR_MESSAGE"));
    }
}
