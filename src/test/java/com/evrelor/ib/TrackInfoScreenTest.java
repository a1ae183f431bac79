/*
 * Checks the track info dialog that each screen opens from a row's context menu, for an asset, a
 * remote file and a stream. File metadata comes from ShadowMediaMetadataRetriever entries keyed by
 * data source, and stream status from a LoopbackServer whose URL replaces the stream's. AsyncTasks
 * run inline by default; some tests swap in an executor that only collects tasks in held, to see
 * whether a task was started or to run it after a cancel. shown() flattens the dialog into its
 * visible sections, so one string compare covers what is shown and what is hidden.
 */
package com.evrelor.ib;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** "Track info" from a track's context menu on each screen: tracks 0 asset, 1 remote file, 2 stream. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoScreenTest {
    /**
     * shown() joins sections in this order, so expected strings list title, artist, album, year,
     * stream status and description in that order.
     */
    private static final int[] SECTIONS = {R.id.title_text, R.id.artist_text, R.id.album_text,
            R.id.year_text, R.id.shoutcast_text, R.id.description_text};

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // keepsYear is false for Audio590352, whose dialog is expected to have no year section.
        return Arrays.asList(new Object[][]{{"Audio590352", false}, {"Audio590354", true},
                {"Audio590358", true}});
    }

    @Parameter(0)
    public String screen;
    @Parameter(1)
    public boolean keepsYear;
    /**
     * Tasks handed to an executor that adds them here are held, not run, until a test runs them
     * itself.
     */
    private final List<Runnable> held = new ArrayList<>();
    private final AppHost host = new AppHost();
    private PlaylistAdapter adapter;

    @Before
    public void openScreen() throws Exception {
        // This is set before the screen opens, so any AsyncTask it starts runs at once on the
        // calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host.open(screen);
        host.run();
        adapter = (PlaylistAdapter) ((RecyclerView) host.controller.get().findViewById(R.id.recycler)).getAdapter();
    }

    private AudioItem track(int position) {
        return adapter.getItem(position);
    }

    /** Long-presses the track's row, picks "Track info" and returns the dialog then on screen. */
    private Dialog trackInfo(int position) {
        Activity activity = host.controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The context menu is built straight from the row view into a ContextMenuBuilder; laying
        // the list out first makes sure the row's view holder exists.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(activity.getString(R.string.audio_context_menu_track_info))) {
                // The item goes to the activity's onContextItemSelected as a chosen context entry
                // would. Every item carrying the track info title is selected.
                activity.onContextItemSelected(item);
            }
        }
        // Idling lets the dialog be shown before the latest one is taken; with a holding executor,
        // that dialog is the progress dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The info dialog's visible sections, joined by "|". */
    private static String shown(Dialog dialog) {
        assertTrue(dialog.isShowing());
        StringBuilder text = new StringBuilder();
        for (int id : SECTIONS) {
            TextView view = dialog.findViewById(id);
            // Hidden sections are left out entirely, so no empty field appears between "|"
            // separators.
            if (view.getVisibility() == View.VISIBLE) {
                text.append(text.length() > 0 ? "|" : "").append(view.getText());
            }
        }
        return text.toString();
    }

    /**
     * Metadata is keyed by the data source string, so the URL must match the track's url exactly.
     */
    private void tag(String url, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, year);
    }

    /**
     * Builds the expected text for a tagged file. The year appears only where keepsYear holds and
     * the description only when non-empty, mirroring what shown() joins.
     */
    private String tagsOf(AudioItem item, String artist, String album, String year) {
        return item.title + "|" + artist + "|" + album + (keepsYear ? "|" + year : "")
                + (item.description.isEmpty() ? "" : "|" + item.description);
    }

    /**
     * The stream's URL is pointed at the loopback server. The title section then holds the title,
     * a blank line and the song. The next section holds the status as lines: 12 current listeners,
     * 9 unique, peak 30, max 100 and 128 kbps.
     */
    @Test
    public void liveStreamShowsItsServersStatusAndSong() throws Exception {
        AudioItem stream = track(2);
        try (LoopbackServer server = new LoopbackServer().serve("/7.html", "text/html",
                "<html><body>12,1,30,100,9,128,Band - Song</body></html>")) {
            stream.url = server.url("/live");
            assertEquals(stream.title + "\n\nBand - Song|Stream is online\nListeners: 12 (9 unique)\n"
                    + "Peak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps|" + stream.description,
                    shown(trackInfo(2)));
        }
    }

    /**
     * A page without a status line leaves just the title and description. After that, the executor
     * holds tasks instead of running them; the second open shows the same dialog while held stays
     * empty, so no new task was started for this stream.
     */
    @Test
    public void streamWithPlainHtmlStatusShowsTheDialogWithoutItAndIsNotAskedAgain() throws Exception {
        AudioItem stream = track(2);
        try (LoopbackServer server = new LoopbackServer().serve("/7.html", "text/html",
                "<html><body>Welcome</body></html>")) {
            stream.url = server.url("/live");
            assertEquals(stream.title + "|" + stream.description, shown(trackInfo(2)));
        }
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        assertEquals(stream.title + "|" + stream.description, shown(trackInfo(2)));
        assertTrue(held.isEmpty());
    }

    @Test
    public void assetAndRemoteFileShowTheirTags() {
        // Assets are opened by file descriptor, so every descriptor is mapped to the data source
        // "asset", which lets the tags registered under that key reach track 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tag("asset", "Asset Band", "Chimes", "2001");
        tag(track(1).url, "Remote Band", "Songs", "1999");
        assertEquals(tagsOf(track(0), "Asset Band", "Chimes", "2001"), shown(trackInfo(0)));
        assertEquals(tagsOf(track(1), "Remote Band", "Songs", "1999"), shown(trackInfo(1)));
    }

    @Test
    public void trackWithoutTagsShowsTitleAndDescriptionOnly() {
        // No tags are registered, so only the title and description sections are visible.
        assertEquals(track(0).title + "|" + track(0).description, shown(trackInfo(0)));
    }

    /**
     * With tasks held, asking for info shows a ProgressDialog. Cancelling it and only then running
     * the held task must leave that progress dialog as the latest and hidden, so the finished task
     * shows no info dialog.
     */
    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        tag(track(1).url, "Remote Band", "Songs", "1999");
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Dialog progress = trackInfo(1);
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void infoDialogSurvivesRecreation() throws Exception {
        tag(track(1).url, "Remote Band", "Songs", "1999");
        // The text read before recreation must still be what the latest dialog shows after the new
        // activity has run.
        String shown = shown(trackInfo(1));
        host.controller.recreate();
        host.run();
        assertEquals(shown, shown(ShadowDialog.getLatestDialog()));
    }
}
