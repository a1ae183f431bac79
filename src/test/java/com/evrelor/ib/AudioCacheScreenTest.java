/*
 * Parameterized over the three screen classes, these tests open a real screen against AppHost's
 * live player and cache services and drive it through context-menu picks. The first checks that
 * reconnecting to the cache clears a remote entry whose file is gone but keeps an asset entry
 * whose file exists, then downloads from a local server. The second walks the play, pause, restart
 * and stop cases against the player, then download-and-play, delete, and a download cancelled
 * before it runs.
 */
package com.evrelor.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.List;

/** A screen joined to the cache: its sync on connecting, and its track cases that reach the cache and the player. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioCacheScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return AppHost.SCREENS;
    }

    @ParameterizedRobolectricTestRunner.Parameter
    public String name;
    private final AppHost host = new AppHost();
    private final Application app = host.app;

    @Test
    public void syncResetsGoneFilesAndDownloadCaseDownloads() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Index 1 of the screen's own track_files array is used as the remote track; the array is
        // looked up by name because each screen has its own.
        String remote = app.getResources().getStringArray(app.getResources().getIdentifier(
                name + "_track_files", "array", app.getPackageName()))[1];
        // The shared cache holds the asset track, whose file is there, and the remote track, whose
        // file is gone.
        AudioCacheMap cache = new AudioCacheMap(null);
        File kept = new File(cache.getDirectory(), "chime.wav");
        kept.getParentFile().mkdirs();
        assertTrue(kept.createNewFile());
        cache.setPath("chime.wav", kept.getPath());
        cache.setSaved("chime.wav", true);
        cache.setPath(remote, kept.getParent() + "/gone.mp3");
        cache.setSaved(remote, true);
        // Registered under the shared file name, so the service uses this map instead of loading
        // one from storage.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        Activity screen = host.open(name);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Waits until the list holds more than one item, since position 1 is used below.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        // The sync runs each time the screen connects to the cache: here, when the user comes back.
        host.controller.pause().stop().restart().resume();
        host.runUntil(() -> !cache.isCached(remote));
        assertTrue(cache.isCached("chime.wav"));
        assertTrue(kept.exists());

        try (LoopbackServer server = new LoopbackServer().serve("/a.mp3", "audio/mpeg", new byte[5000])) {
            AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(1);
            // Pointing the item at the local server makes the download's content known: 5000
            // bytes.
            item.url = server.url("/a.mp3");
            RoboMenuItem download = new RoboMenuItem(1);
            // Group 12 is the case this test expects to download, and the item id 1 is the track's
            // position in the list.
            download.setGroupId(12);
            assertTrue(screen.onContextItemSelected(download));
            host.runUntil(() -> cache.isCached(item.url));
            assertEquals(5000, new File(cache.getPath(item.url)).length());
        }
    }

    /**
     * The menu item's group chooses the case and its id is the track position; the screen receives
     * it as a context-menu choice.
     */
    private void pick(Activity screen, int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    @Test
    public void trackCasesReachThePlayerAndTheCache() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a duration of 187000 ms, so playback can start and seek
        // without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(187000, 0));
        Activity screen = host.open(name);
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        AudioService player = host.player;
        // Group 14 starts track 0; run then delivers the player's start command.
        pick(screen, 14, 0);
        host.run();
        assertTrue(player.isPlaying());
        player.seekTo(30);
        // After the seek to 30, group 16 pauses, group 18 returns the position to 0 and group 17
        // stops.
        pick(screen, 16, 0);
        host.run();
        assertTrue(player.isPaused());
        pick(screen, 18, 0);
        host.run();
        assertEquals(0, player.getCurrentPosition());
        pick(screen, 17, 0);
        host.run();
        assertTrue(player.isStopped());

        try (LoopbackServer server = new LoopbackServer().serve("/a.mp3", "audio/mpeg", new byte[5000])) {
            AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(1);
            item.url = server.url("/a.mp3");
            // Download, then play: the download fires the play request it carries.
            pick(screen, 11, 1);
            // The wait covers the download, the play request it fires, and the player starting
            // that same item.
            host.runUntil(() -> player.isPlaying() && item.matches(player.getCurrentItem()));
            File file = new File(host.cache.getItemPath(item.url));
            assertEquals(5000, file.length());
            pick(screen, 19, 1);
            // Group 19 removes both the cached file and the cache entry.
            host.runUntil(() -> !file.exists() && !host.cache.isCached(item.url));
            // A download cancelled before it runs leaves no file.
            pick(screen, 12, 1);
            // Group 13 follows group 12 before the host runs the queued download, so the download
            // meets an item already cancelled.
            pick(screen, 13, 1);
            host.runUntil(() -> host.cache.getItem(item.url).state == CacheItem.CacheState.CANCELLED);
            assertTrue(!file.exists());
        }
    }
}
