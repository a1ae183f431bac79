/*
 * Runs StreamMetadataTask against LoopbackServer pages and records every callback in calls, in
 * order: a MetadataInfo for onTrackDetails and a "url code" string for onPathResult. Tasks run
 * inline, and load() idles the main looper after execute so results posted there arrive before the
 * assertions.
 */
package com.evrelor.ib;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** StreamMetadataTask reads the SHOUTCAST status line from /7.html on the stream's host and port. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoStreamTest {
    /**
     * Holds both kinds of callback in arrival order, so a single list compare checks both sequence
     * and content.
     */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void load(String url) {
        new StreamMetadataTask(new TrackLoader.Callback() {
            @Override
            public void onTrackDetails(MetadataInfo info) {
                calls.add(info);
            }

            @Override
            public void onPathResult(String path, int code) {
                calls.add(path + " " + code);
            }
        }).execute(url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first six comma-separated numbers map to current listeners, status, peak, max, unique
     * listeners and bitrate. Everything after the sixth comma, commas included, becomes the stream
     * title.
     */
    @Test
    public void statusLineBecomesMetadataInfo() throws Exception {
        try (LoopbackServer server = new LoopbackServer().serve("/7.html", "text/html",
                "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + "12,1,30,100,9,128,Band - Song, live</body></html>")) {
            load(server.url("/stream"));
        }
        assertEquals(1, calls.size());
        MetadataInfo info = (MetadataInfo) calls.get(0);
        assertEquals(asList(12, 1, 30, 100, 9, 128), asList(info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Band - Song, live", info.getStreamTitle());
    }

    /**
     * A page with only four numbers reports html with -1, and a server with no /7.html reports
     * missing with -1. After the try block closes both servers, loading html again reports -3.
     * Each report is followed by an empty MetadataInfo, which must equal MetadataInfo.empty().
     */
    @Test
    public void noStatusLineOrNoConnectionReportsTheUrlThenEmptyInfo() throws Exception {
        String html;
        String missing;
        try (LoopbackServer server = new LoopbackServer().serve("/7.html", "text/html",
                "<html><body>12,1,30,100 listeners</body></html>");
             LoopbackServer noPage = new LoopbackServer()) {
            html = server.url("/stream");
            missing = noPage.url("/stream");
            load(html);
            load(missing);
        }
        load(html);
        MetadataInfo empty = MetadataInfo.empty();
        assertEquals(asList(html + " -1", empty, missing + " -1", empty, html + " -3", empty), calls);
    }
}
