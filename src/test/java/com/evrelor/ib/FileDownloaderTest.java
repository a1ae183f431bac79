package com.evrelor.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** FileDownloader's error paths: each is an ERROR broadcast with a message, and no file is left. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.evrelor.ib.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private final File target = new File(app.getCacheDir(), "track.mp3");

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        downloader.onDestroy();
    }

    /** Runs one download to the target and returns the message of its ERROR broadcast. */
    private String error(String url) {
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.ERROR");
        filter.addAction(P + "FileDownloader.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.TO_PATH", target.getPath());
        downloader.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals(P + "FileDownloader.broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals(url, broadcasts.get(0).getStringExtra(P + "extra.FROM_URI"));
        return broadcasts.get(0).getStringExtra(P + "extra.ERROR_MESSAGE");
    }

    @Test
    public void httpErrorStatus() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            assertTrue(error(server.url("/missing.mp3")).contains("404"));
        }
        assertFalse(target.exists());
    }

    @Test
    public void noServer() throws Exception {
        String url;
        try (LoopbackServer server = new LoopbackServer()) {
            url = server.url("/a.mp3");
        }
        assertTrue(error(url).length() > 0);
        assertFalse(target.exists());
    }

    @Test
    public void existingFileIsNotOverwritten() throws Exception {
        Files.write(target.toPath(), new byte[] {1, 2, 3});
        try (LoopbackServer server = new LoopbackServer().serve("/a.mp3", "audio/mpeg", new byte[10])) {
            assertTrue(error(server.url("/a.mp3")).contains("exists"));
        }
        assertEquals(3, target.length());
    }
}
