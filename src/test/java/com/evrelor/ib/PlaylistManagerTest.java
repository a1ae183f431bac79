/*
 * Runs once for each screen in AppHost.SCREENS against that screen's playlist manager, an
 * IntentService found by name. Each test starts it with LOAD, EXPAND, SAVE or CANCEL intents as
 * its screen would send them, and the host runs them. The broadcasts the manager sent, shortened
 * to name and status, are then compared, along with the status it stored and its current playlist,
 * read through its static methods by reflection. cancelWhileWorking swaps in a manager whose
 * context delivers CANCEL partway through its work, which lets a test check cancelled loads and
 * expansions.
 */
package com.evrelor.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Each screen's playlist manager, started with the intents its screen sends and run by the host;
 * the broadcasts and stored status are read back.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra the managers take and send, such as FILENAME and STATUS.
     */
    private static final String EXTRA = "com.evrelor.ib.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return AppHost.SCREENS;
    }

    @ParameterizedRobolectricTestRunner.Parameter
    public String screen;
    private final AppHost host = new AppHost();
    private final Application app = host.app;
    private Class<? extends IntentService> type;
    private String prefix;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        // The class name is the screen name followed by _PlaylistManager; asSubclass fails the
        // setup if it isn't an IntentService.
        type = Class.forName("com.evrelor.ib." + screen + "_PlaylistManager").asSubclass(IntentService.class);
        prefix = (String) call("getActionPrefix");
        // Every action and broadcast name below is built on this prefix, so the check ties the
        // manager to the screen it is named for.
        assertEquals("com.evrelor.ib." + screen + ".PlaylistManager.", prefix);
        received = host.broadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    /** The broadcasts received, each as its name and status. */
    private String broadcasts() {
        StringBuilder text = new StringBuilder();
        for (Intent intent : received) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Adding 10 skips the broadcast. part after the prefix, so prefix plus
            // broadcast.PLAYLIST_SAVED shows as PLAYLIST_SAVED, with :STATUS added when the intent
            // carries one.
            text.append(intent.getAction().substring(prefix.length() + 10)).append(status != null ? ":" + status : "").append(' ');
        }
        return text.toString();
    }

    /** Calls the manager's static method whose name starts with the given one. */
    private Object call(String name, Object... args) throws Exception {
        // Takes the first declared method whose name starts with the given text, and
        // getDeclaredMethods has no set order, so each text passed must start only one method's
        // name.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().startsWith(name)) {
                method.setAccessible(true);
                // A null receiver, so only static methods can be called this way.
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Intent intent(String action, String file) {
        // The file name may be null or empty; the tests use this to check how the manager handles
        // a missing name.
        return new Intent(prefix + "action." + action, null, app, type).putExtra(EXTRA + "FILENAME", file);
    }

    private void handle(Intent intent) throws Exception {
        app.startService(intent);
        // Runs the started manager to the end, so its broadcasts and stored status are in place
        // when the test reads them.
        host.run();
    }

    /**
     * An empty playlist with no tracks, keyed by screen name plus /playlist, the same key the
     * player's PLAY names.
     */
    private Playlist shell() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = screen + "/playlist";
        return builder.build();
    }

    private Intent expandIntent() {
        Intent expand = intent("EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Builds each array's resource name, for example TRACK_TYPES gives the screen name
            // plus _track_types and FILES gives the screen name plus _track_files.
            String name = screen + "_track_" + array.toLowerCase().replace("track_", "");
            // getIdentifier gives 0 for a name that has no array resource.
            expand.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
        }
        return expand;
    }

    @Test
    public void expandSavesTheFileThatLoadThenLoads() throws Exception {
        // Expanding works on the manager's current playlist, so a shell has to be set first.
        call("setCurrentPlaylist", shell());
        // The player waits for this playlist, as after a PLAY that names a playlist it does not hold.
        host.player.onStartCommand(new Intent("com.evrelor.ib.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.evrelor.ib.extra.PLAYLIST_ID", screen + "/playlist")
                .putExtra("com.evrelor.ib.extra.TRACK_INDEX", 1), 0, 1);
        handle(expandIntent());
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED ", broadcasts());
        assertEquals(PlaylistStatus.SAVED, call("read", app));
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        // The player got the expanded playlist itself, the same object the manager holds.
        assertSame(expanded, host.player.getPlaylist());
        // Three tracks, then the two the asset M3U lists (its bell.wav is in the M3U's folder).
        assertEquals(5, expanded.size());
        assertEquals("audio", expanded.folder);
        assertEquals("bell.wav", expanded.getItemUrl(3));
        assertTrue(expanded.getItem(3).isAsset() && expanded.getItem(4).canDownload());
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        // Clearing the current playlist means the next check can only pass if LOAD reads it back
        // from the saved file.
        call("setCurrentPlaylist", (Object) null);
        handle((Intent) call("createLoadIntent", app, FILE));
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED PLAYLIST_LOADED ", broadcasts());
        // A successful load stores FRESH, replacing the SAVED status stored by the expansion.
        assertEquals(PlaylistStatus.FRESH, call("read", app));
        assertTrue(expanded.isSameAs((Playlist) call("getCurrentPlaylist")));
    }

    @Test
    public void loadReportsStaleMissingAndNamelessFiles() throws Exception {
        new Playlist.PlaylistFile(shell()).save(app, FILE);
        // The file is now at least 5 ms old, older than the 1 ms maximum age, so it reports STALE.
        Thread.sleep(5);
        handle(intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        handle(intent("LOAD", "missing.json"));
        handle(intent("LOAD", ""));
        assertEquals("PLAYLIST_NOT_LOADED:STALE PLAYLIST_NOT_LOADED:NOT_FOUND ERROR:ERROR_LOADING ", broadcasts());
        // The stored status is the last request's, here the empty file name.
        assertEquals(PlaylistStatus.ERROR_LOADING, call("read", app));
    }

    @Test
    public void expandAndSaveNeedAPlaylistAndAName() throws Exception {
        // No current playlist is set yet, so expanding fails with ERROR_EXPANDING.
        handle(expandIntent());
        call("setCurrentPlaylist", shell());
        // A null file name makes SAVE fail even with a playlist set.
        handle(intent("SAVE", null));
        handle(intent("SAVE", FILE));
        assertEquals("ERROR:ERROR_EXPANDING ERROR:ERROR_SAVING PLAYLIST_SAVED ", broadcasts());
        assertEquals(PlaylistStatus.SAVED, call("read", app));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        // What was saved reads back as the same content as a new shell.
        assertTrue(shell().isSameAs(file.toPlaylist(app)));
    }

    /** Has the next manager get CANCEL, as onStartCommand gets it on the main thread, when its work opens a file. */
    private void cancelWhileWorking() throws Exception {
        // Created outside the host, so this test can change its context before it runs.
        IntentService manager = Robolectric.buildService(type).create().get();
        // Registered under its class, so the next intent of that type goes to this instance.
        host.workers.put(type, manager);
        // Replaces the service's base context through ContextWrapper's private field, because the
        // service has no setter for it.
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        base.set(manager, new ContextWrapper((Context) base.get(manager)) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                // Start id 2 gives CANCEL its own start, delivered while the work is still
                // running, just as onStartCommand would deliver it on the main thread.
                manager.onStartCommand(intent("CANCEL", null), 0, 2);
                return super.openFileInput(name);
            }

            @Override
            public AssetManager getAssets() {
                // An expansion reaches the assets for the screen's files, so CANCEL comes in the
                // middle of it in the same way as in a load.
                manager.onStartCommand(intent("CANCEL", null), 0, 2);
                return super.getAssets();
            }
        });
    }

    @Test
    public void cancelStopsALoadOrAnExpansionUnderWay() throws Exception {
        // A saved file, so the load gets as far as opening it before CANCEL arrives.
        new Playlist.PlaylistFile(shell()).save(app, FILE);
        cancelWhileWorking();
        handle(intent("LOAD", FILE));
        assertNull(call("getCurrentPlaylist"));
        // Another new instance: the first one already got its CANCEL during the load.
        cancelWhileWorking();
        call("setCurrentPlaylist", shell());
        handle(expandIntent());
        // The cancelled expansion added none of the screen's tracks to the empty shell.
        assertEquals(0, ((Playlist) call("getCurrentPlaylist")).size());
        assertEquals("ERROR:CANCELLED_LOADING ERROR:CANCELLED_EXPANDING ", broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call("read", app));
    }
}
