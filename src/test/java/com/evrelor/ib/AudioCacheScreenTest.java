package com.evrelor.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A screen joined to the cache: its sync on connecting, and its download case. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioCacheScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio590352"}, {"Audio590354"}, {"Audio590358"}});
    }

    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> workers = new HashMap<>();
    private final List<Intent> otherStarts = new ArrayList<>();
    private ActivityController<? extends Activity> controller;

    public AudioCacheScreenTest(String name) {
        this.name = name;
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        for (Service worker : workers.values()) worker.onDestroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private void bind(Class<? extends Service> type, Intent intent) {
        Service service = Robolectric.buildService(type).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    @Test
    public void syncResetsGoneFilesAndDownloadCaseDownloads() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        bind(AudioService.class, new Intent("com.evrelor.ib.audio.action.START", null, app, AudioService.class));
        bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        controller = Robolectric.buildActivity(Class.forName("com.evrelor.ib." + name).asSubclass(Activity.class));
        Activity screen = controller.setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        AudioCacheServiceTest.runUntil(workers, otherStarts,
                () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        // The sync runs each time the screen connects to the cache: here, when the user comes back.
        controller.pause().stop().restart().resume();
        AudioCacheServiceTest.runUntil(workers, otherStarts, () -> !cache.isCached(remote));
        assertTrue(cache.isCached("chime.wav"));
        assertTrue(kept.exists());

        try (LoopbackServer server = new LoopbackServer().serve("/a.mp3", "audio/mpeg", new byte[5000])) {
            AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(1);
            item.url = server.url("/a.mp3");
            RoboMenuItem download = new RoboMenuItem(1);
            download.setGroupId(12);
            assertTrue(screen.onContextItemSelected(download));
            AudioCacheServiceTest.runUntil(workers, otherStarts, () -> cache.isCached(item.url));
            assertEquals(5000, new File(cache.getPath(item.url)).length());
        }
    }
}
