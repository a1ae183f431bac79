package com.evrelor.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
import java.util.Arrays;
import java.util.List;

/**
 * Each screen's playlist manager, driven with the intents its screen sends; the worker's
 * onHandleIntent runs on the test thread, and the broadcasts and stored status are read back.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.evrelor.ib.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio590352"}, {"Audio590354"}, {"Audio590358"}});
    }

    private final String screen;
    private Class<?> type;
    private IntentService manager;
    private String prefix;
    private final StringBuilder broadcasts = new StringBuilder();

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        type = Class.forName("com.evrelor.ib." + screen + "_PlaylistManager");
        manager = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
        prefix = (String) call("getActionPrefix");
        assertEquals("com.evrelor.ib." + screen + ".PlaylistManager.", prefix);
        call("setCurrentPlaylist", (Object) null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                broadcasts.append(intent.getAction().substring(prefix.length() + 10))
                        .append(status != null ? ":" + status : "").append(' ');
            }
        }, filter);
    }

    /** Calls the manager's static method whose name starts with the given one. */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().startsWith(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Intent intent(String action, String file) {
        return new Intent(prefix + "action." + action, null, manager, type).putExtra(EXTRA + "FILENAME", file);
    }

    private void handle(Intent intent) throws Exception {
        Method method = type.getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Playlist shell() {
        Playlist.Builder builder = new Playlist.Builder(manager);
        builder.key = screen + "/playlist";
        return builder.build();
    }

    private Intent expandIntent() {
        Intent expand = intent("EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            String name = screen + "_track_" + array.toLowerCase().replace("track_", "");
            expand.putExtra(EXTRA + array + "_RES_ID", manager.getResources().getIdentifier(name, "array", manager.getPackageName()));
        }
        return expand;
    }

    @Test
    public void expandSavesTheFileThatLoadThenLoads() throws Exception {
        call("setCurrentPlaylist", shell());
        handle(expandIntent());
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED ", broadcasts.toString());
        assertEquals(PlaylistStatus.SAVED, call("read", manager));
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        // Three tracks, then the two the asset M3U lists (its bell.wav is in the M3U's folder).
        assertEquals(5, expanded.size());
        assertEquals("audio", expanded.folder);
        assertEquals("bell.wav", expanded.getItemUrl(3));
        assertTrue(expanded.getItem(3).isAsset() && expanded.getItem(4).canDownload());
        assertTrue(new File(manager.getFilesDir(), FILE).exists());

        call("setCurrentPlaylist", (Object) null);
        handle((Intent) call("createLoadIntent", manager, FILE));
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED PLAYLIST_LOADED ", broadcasts.toString());
        assertEquals(PlaylistStatus.FRESH, call("read", manager));
        assertTrue(expanded.isSameAs((Playlist) call("getCurrentPlaylist")));
    }

    @Test
    public void loadReportsStaleMissingAndNamelessFiles() throws Exception {
        new Playlist.PlaylistFile(shell()).save(manager, FILE);
        Thread.sleep(5);
        handle(intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        handle(intent("LOAD", "missing.json"));
        handle(intent("LOAD", ""));
        assertEquals("PLAYLIST_NOT_LOADED:STALE PLAYLIST_NOT_LOADED:NOT_FOUND ERROR:ERROR_LOADING ", broadcasts.toString());
        assertEquals(PlaylistStatus.ERROR_LOADING, call("read", manager));
    }

    @Test
    public void expandAndSaveNeedAPlaylistAndAName() throws Exception {
        handle(expandIntent());
        call("setCurrentPlaylist", shell());
        handle(intent("SAVE", null));
        handle(intent("SAVE", FILE));
        assertEquals("ERROR:ERROR_EXPANDING ERROR:ERROR_SAVING PLAYLIST_SAVED ", broadcasts.toString());
        assertEquals(PlaylistStatus.SAVED, call("read", manager));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(manager, FILE);
        assertTrue(shell().isSameAs(file.toPlaylist(manager)));
    }

    /** Sends CANCEL, as onStartCommand gets it on the main thread, when the work opens a file. */
    private void cancelWhileWorking() throws Exception {
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        base.set(manager, new ContextWrapper((Context) base.get(manager)) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                manager.onStartCommand(intent("CANCEL", null), 0, 2);
                return super.openFileInput(name);
            }

            @Override
            public AssetManager getAssets() {
                manager.onStartCommand(intent("CANCEL", null), 0, 2);
                return super.getAssets();
            }
        });
    }

    @Test
    public void cancelStopsALoadOrAnExpansionUnderWay() throws Exception {
        new Playlist.PlaylistFile(shell()).save(manager, FILE);
        cancelWhileWorking();
        handle(intent("LOAD", FILE));
        assertNull(call("getCurrentPlaylist"));
        manager = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
        cancelWhileWorking();
        call("setCurrentPlaylist", shell());
        handle(expandIntent());
        assertEquals(0, ((Playlist) call("getCurrentPlaylist")).size());
        assertEquals("ERROR:CANCELLED_LOADING ERROR:CANCELLED_EXPANDING ", broadcasts.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call("read", manager));
    }
}
