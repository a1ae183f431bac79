/*
 * Tests Playlist on its own: moving between tracks under each repeat and shuffle mode, growing the
 * list from M3U entries while it is built, and writing it to a file and reading it back. builder()
 * makes a list from file paths alone, choosing each track's type from the path, and walk() records
 * the indexes that advance visits as a digit string that is easy to compare. The M3U test serves
 * its list from a LoopbackServer, and the file tests use the app's private files.
 */
package com.evrelor.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Titles are the paths themselves and the description array is empty. A path ending in .m3u is
     * type m3u, one under audio/ is an asset, and anything else is type file.
     */
    private static Playlist.Builder builder(String... files) {
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            types[i] = files[i].endsWith(".m3u") ? "m3u" : files[i].startsWith("audio/") ? "asset" : "file";
        }
        return new Playlist.Builder("id", "title").addTracks(files, files, new String[0], types);
    }

    /**
     * Starts with the current index, then appends one index for each advance that returns true.
     * For example, three tracks with repeat OFF from index -1 give -1012.
     */
    private static String walk(Playlist playlist, Playlist.AdvanceReason reason) {
        StringBuilder path = new StringBuilder().append(playlist.getCurrentIndex());
        while (path.length() < 10 && playlist.advance(reason)) path.append(playlist.getCurrentIndex());
        return path.toString();
    }

    @Test
    public void navigationFollowsRepeatAndShuffle() {
        Playlist playlist = builder("http://h/a.mp3", "http://h/b.mp3", "http://h/c.mp3").build();
        // A new playlist has no current track; the first advance goes to the first.
        assertEquals("-1012", walk(playlist, Playlist.AdvanceReason.COMPLETED));
        playlist.setCurrentIndex(0);
        // With repeat OFF, previous at the first track returns false and stays there.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // A finished track under ONE_TRACK stays on the same index, while the MANUAL walk below
        // still moves on and stops after the last track.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("012", walk(playlist, Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From 2, ALL_TRACKS wraps to 0, and the walk is cut off at 10 characters: 2012012012.
        assertEquals("2012012012", walk(playlist, Playlist.AdvanceReason.COMPLETED));
        playlist.setCurrentIndex(0);
        // Under ALL_TRACKS, previous from the first track wraps to the last.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // Shuffled, every track plays once, starting from the current one, in the new order.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        boolean reordered = false;
        // With the current track kept first, only 012 and 021 are possible; 30 tries make it very
        // unlikely that a working shuffle never gives 021 when both orders can come up.
        for (int i = 0; i < 30; i++) {
            playlist.setCurrentIndex(0);
            playlist.shuffle();
            String order = walk(playlist, Playlist.AdvanceReason.MANUAL);
            assertTrue(order, order.equals("012") || order.equals("021"));
            reordered |= order.equals("021");
            assertTrue(playlist.previous());
            // After the walk ends on the last track, previous goes back to the second track of
            // this shuffled order.
            assertEquals(order.charAt(1) - '0', playlist.getCurrentIndex());
        }
        assertTrue(reordered);
    }

    @Test
    public void addTracksExpandsM3uEntries() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // The #EXTINF line gives the next entry a title, the relative path is resolved against
            // the M3U's folder, and the blank line gives no track.
            server.serve("/lists/a.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:5,Song A\nsong-a.mp3\n\nhttp://example.com/b.mp3\n");
            Playlist.Builder builder = builder("audio/chime.wav", server.url("/lists/a.m3u"));
            Playlist playlist = builder.build();
            // The M3U entry is replaced by its two tracks, giving three in all.
            assertEquals(3, playlist.size());
            assertEquals("audio", playlist.folder);
            // Asset tracks keep the shared audio folder in folder and their own name as the item
            // URL.
            assertEquals("chime.wav", playlist.getItemUrl(0));
            assertEquals(server.url("/lists/song-a.mp3"), playlist.getItemUrl(1));
            assertEquals("Song A", playlist.getItem(1).title);
            // An entry with no #EXTINF line is titled with its file name.
            assertEquals("b.mp3", playlist.getItem(2).title);
            assertTrue(playlist.getItem(2).canDownload());
            // An M3U that can't be read fails the expansion; a cancelled one adds nothing more.
            assertNull(builder("http://h/a.mp3", server.url("/none.m3u")).build());
            Playlist.Builder cancelled = new Playlist.Builder("id", "title");
            cancelled.cancel();
            // Cancelled before any tracks are added, so build returns null instead of a partial
            // list.
            assertNull(cancelled.addTracks(new String[] {"http://h/a.mp3"}, null, null, new String[] {"file"}).build());
        }
    }

    @Test
    public void fileKeepsTracksModesAndPlace() throws Exception {
        Playlist playlist = builder("audio/chime.wav", "http://h/a.mp3", "http://h/b.mp3", "http://h/c.mp3").build();
        playlist.getItem(1).album = "Album";
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.playbackState = AudioService.PlaybackState.Paused;
        // Shuffling last means the saved order is the shuffled one, which the two walks at the end
        // compare.
        playlist.shuffle();
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).save(context, "rt.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "rt.json");
        // The save time goes into the file and must fall between before and the moment after
        // loading.
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        Playlist loaded = file.toPlaylist(context);
        assertTrue(loaded.isSameAs(playlist) && loaded.matches(playlist));
        assertEquals("audio", loaded.folder);
        assertEquals("Album", loaded.getItem(1).album);
        assertEquals(AudioService.PlaybackState.Paused, loaded.playbackState);
        // Walking both lists in the same shuffled order from the same place must visit the same
        // indexes.
        assertEquals(walk(playlist, Playlist.AdvanceReason.MANUAL), walk(loaded, Playlist.AdvanceReason.MANUAL));

        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        // A loader already in the CANCELLED state still reads the file, but gives no playlist.
        cancelled.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        cancelled.load(context, "rt.json");
        assertNull(cancelled.toPlaylist(context));
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // Cut off after the tracks key, so the JSON can't be parsed.
            out.write("{\"tracks\":".getBytes());
        }
        try {
            file.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
            // The failure is also recorded in the loader, not only thrown.
            assertTrue(file.hasFailed());
        }
    }
}
