/*
 * Tests FileDownloader's failures: each test starts the service to download a URL into a fixed
 * cache file, runs it through the host, and checks the one broadcast that comes back. An error
 * must be the ERROR broadcast, echo the source URL and carry a message, and must leave the target
 * absent or unchanged. LoopbackServer stands in for the remote host, or, once closed, for a host
 * that isn't there.
 */
package com.evrelor.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** FileDownloader's error paths: each is an ERROR broadcast with a message, and no file is left. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.evrelor.ib.";
    private final AppHost host = new AppHost();
    private final Application app = host.app;
    /**
     * Collects both outcomes, so a DOWNLOADED broadcast would make error()'s size and action
     * checks fail.
     */
    private final List<Intent> broadcasts = host.broadcasts(P + "FileDownloader.broadcast.ERROR",
            P + "FileDownloader.broadcast.DOWNLOADED");
    /**
     * The same target for every test; the last test creates it before the download to check it
     * isn't overwritten.
     */
    private final File target = new File(app.getCacheDir(), "track.mp3");

    /** Runs one download to the target and returns the message of its ERROR broadcast. */
    private String error(String url) throws Exception {
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", target.getPath()));
        // Runs the started service to the end, so its broadcast is in before the asserts.
        host.run();
        assertEquals(1, broadcasts.size());
        assertEquals(P + "FileDownloader.broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals(url, broadcasts.get(0).getStringExtra(P + "extra.FROM_URI"));
        return broadcasts.get(0).getStringExtra(P + "extra.ERROR_MESSAGE");
    }

    @Test
    public void httpErrorStatus() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // No path is served, so the server answers 404 and the message is expected to contain
            // that status.
            assertTrue(error(server.url("/missing.mp3")).contains("404"));
        }
        assertFalse(target.exists());
    }

    @Test
    public void noServer() throws Exception {
        String url;
        try (LoopbackServer server = new LoopbackServer()) {
            // The server is closed when the try block ends, so the URL points at a loopback port
            // with nothing listening.
            url = server.url("/a.mp3");
        }
        // The message for a refused connection is only required to be non-empty.
        assertTrue(error(url).length() > 0);
        assertFalse(target.exists());
    }

    @Test
    public void existingFileIsNotOverwritten() throws Exception {
        // A 3-byte file already at the target; the server would send 10 bytes, so a length of 3
        // afterwards shows it wasn't written.
        Files.write(target.toPath(), new byte[] {1, 2, 3});
        try (LoopbackServer server = new LoopbackServer().serve("/a.mp3", "audio/mpeg", new byte[10])) {
            assertTrue(error(server.url("/a.mp3")).contains("exists"));
        }
        assertEquals(3, target.length());
    }
}
