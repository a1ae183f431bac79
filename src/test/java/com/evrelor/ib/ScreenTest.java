/*
 * Runs each of the app's screens in turn under Robolectric, once per name in AppHost.SCREENS,
 * acting on views, menus and the seek bar as a user would. Each test then checks both the
 * AudioService player and what the screen shows. open() opens the screen for every test, and
 * almost every test first calls host.run() so the playlist load the screen began is finished. Each
 * helper that taps, clicks or picks a menu entry calls host.run() again so the assertions see the
 * result. Row helpers lay the list out by hand before looking up a row.
 */
package com.evrelor.ib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What the screens do, each run as a user runs it, with the player and the manager behind them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return AppHost.SCREENS;
    }

    @ParameterizedRobolectricTestRunner.Parameter
    public String name;
    private final AppHost host = new AppHost();
    /**
     * Field initializers run in order, so host must be built before app and player are read from
     * it.
     */
    private final Application app = host.app;
    private final AudioService player = host.player;
    private Activity screen;
    private String[] titles;

    /**
     * The media info provider is set before the screen opens, so every track any player prepares
     * reports 187000 ms, the 3:07 the time assertions expect. getIdentifier gives 0 for a screen
     * without a titles array, and the lookup then throws, failing every test of that screen.
     */
    @Before
    public void open() throws Exception {
        // Every source holds a track of 3:07.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(187000, 0));
        titles = app.getResources().getStringArray(
                app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName()));
        screen = host.open(name);
    }

    /**
     * Runs everything queued on the main looper, for steps that post work without going through
     * host.run().
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.recycler);
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * The RecyclerView is never laid out on its own here, so it is measured and laid out into a
     * 480 by 2000 area first. Without that, no view holders are bound and
     * findViewHolderForAdapterPosition returns null.
     */
    private View row(int position) {
        list().measure(0, 0);
        list().layout(0, 0, 480, 2000);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A row title with no typeface set counts as not bold.
     */
    private boolean bold(int position) {
        android.graphics.Typeface face = ((TextView) row(position).findViewById(R.id.row_title)).getTypeface();
        return face != null && face.getStyle() == android.graphics.Typeface.BOLD;
    }

    private void tapTrack(int position) throws Exception {
        row(position).performClick();
        host.run();
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        host.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /**
     * Reads the preferences file named after AudioActivity with mode 0 (private); a key that was
     * never written gives null.
     */
    private String pref(String key) {
        return app.getSharedPreferences("com.evrelor.ib.AudioActivity", 0).getString(key, null);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each share must be read exactly
     * once and in order.
     */
    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Play and pause swap places: exactly one of them is visible, and which one must match what
     * the player reports.
     */
    private void assertPlaying(boolean playing) {
        assertEquals(playing, player.isPlaying());
        assertEquals(playing ? View.GONE : View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, view(R.id.pause).getVisibility());
    }

    /**
     * Right after opening, nothing plays, so the track title shows the no_track string.
     */
    @Test
    public void opensWithTitleControlsAndExpandedList() throws Exception {
        assertEquals(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string",
                app.getPackageName())), ((Toolbar) view(R.id.toolbar)).getTitle().toString());
        assertPlaying(false);
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        // No playlist file yet: the load fails and the screen has the list expanded, spinner running.
        boolean[] spinning = new boolean[1];
        // The listener only records that the refresh action view was expanded while host.run()
        // loads. By the end the view has collapsed again, so the test checks both the flag and the
        // collapsed state.
        menuItem(R.id.refresh).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            public boolean onMenuItemActionExpand(MenuItem item) {
                return spinning[0] = true;
            }

            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });
        host.run();
        assertTrue(spinning[0]);
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
        // The M3U entry became its two tracks; no track is current yet.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertFalse(bold(0));
        // The first row shows its description and the second hides it, so both visibilities of the
        // description view are covered.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_description).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.row_description).getVisibility());
    }

    /**
     * Tapping the second row makes its track the player's current item. The title label, the bold
     * row and the 0:00 / 3:07 times all follow from that.
     */
    @Test
    public void tapPlaysTheTrack() throws Exception {
        host.run();
        tapTrack(1);
        assertPlaying(true);
        assertEquals(titles[1], player.getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        // The current track's title is bold.
        assertTrue(bold(1));
        assertFalse(bold(0));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("3:07", text(R.id.time_total));
    }

    /**
     * Pause leaves the player paused rather than stopped, and next and prev step between rows 0
     * and 1. The seek bar listener is called directly with fromUser true: a progress of 42 ends as
     * player position 42 and the label "0:42".
     */
    @Test
    public void buttonsAndSeekBarDriveThePlayer() throws Exception {
        host.run();
        tapTrack(0);
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertPlaying(false);
        click(R.id.play);
        assertPlaying(true);
        click(R.id.next);
        assertEquals(titles[1], player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[0], player.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 42, true);
        idle();
        assertEquals(42, player.getCurrentPosition());
        assertEquals("0:42", text(R.id.time_current));
    }

    /**
     * Repeat starts at OFF, so three clicks cycle through ONE_TRACK, ALL_TRACKS and back to OFF.
     * Each click shows a toast, sets the player and stores the enum's name under REPEAT_MODE; only
     * the first step's icon is checked.
     */
    @Test
    public void shuffleAndRepeatButtonsSetStoreAndTell() throws Exception {
        host.run();
        tapTrack(0);
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player.getRepeatMode());
            assertEquals(modes[i].name(), pref("REPEAT_MODE"));
            if (i == 0) assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                    ((android.widget.ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        }
        // Shuffle is stored under the PLAYLIST_MODE key, not under a key of its own name.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
    }

    /**
     * The menu is invalidated and the looper idled before the check marks are read, so they come
     * from the menu as prepared again after both choices.
     */
    @Test
    public void menuSubmenusSetAndCheckTheModes() throws Exception {
        host.run();
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_on);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        screen.invalidateOptionsMenu();
        idle();
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menuItem(R.id.repeat_mode_off).isChecked());
    }

    /**
     * With no current track, share falls back to the app's name and goto_current_track only shows
     * the no_current_track toast. Once track 2 plays, the shared text begins with its title;
     * startsWith allows for whatever text follows.
     */
    @Test
    public void optionsMenuSharesGoesToCurrentStopsAndRefreshes() throws Exception {
        host.run();
        // Nothing plays and no track is current: the app's name.
        menu(R.id.share);
        assertEquals("Listening to " + app.getString(R.string.app_name), sharedText());
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tapTrack(2);
        menu(R.id.share);
        assertTrue(sharedText().startsWith("Listening to " + titles[2]));
        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertPlaying(false);
        // Refresh has the manager expand the list again, spinner running meanwhile.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        idle();
        // The spinner is checked after idling but before host.run() lets the manager answer, which
        // is the only window in which it is expanded.
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        // peekNextStartedService leaves the intent in place, and only the action's ending
        // ".action.EXPAND" is compared.
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith(".action.EXPAND"));
        host.run();
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    /**
     * The activity goes through pause and stop, then restart and resume, with host.run() after
     * each step.
     */
    @Test
    public void restartedScreenReloadsThePlaylistSavedOnStop() throws Exception {
        host.run();
        host.controller.pause().stop();
        host.run();
        // The broadcast action is built from the screen name. The list is checked only after the
        // restarted screen has run, and by then it must hold exactly one PLAYLIST_LOADED intent.
        List<Intent> loaded = host.broadcasts("com.evrelor.ib." + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
        host.controller.restart().resume();
        host.run();
        assertEquals(1, loaded.size());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    /**
     * While paused, the current time label turns invisible after 500 ms and visible again after
     * another 500 ms. After play and a further 1500 ms, it must still be visible.
     */
    @Test
    public void pausedTrackMakesTheTimeBlink() throws Exception {
        host.run();
        tapTrack(0);
        click(R.id.pause);
        View time = view(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void recreatedScreenKeepsItsState() throws Exception {
        host.run();
        tapTrack(3);
        String playing = text(R.id.track_title);
        // The playlist saved on stop is loaded again by the new screen, which finds the player going on.
        screen = host.controller.recreate().get();
        host.run();
        assertEquals(5, list().getAdapter().getItemCount());
        // Row 3 still holds the track that was playing, and the recreation did not stop the
        // player.
        assertEquals(playing, ((PlaylistAdapter) list().getAdapter()).getItem(3).title);
        assertEquals(playing, text(R.id.track_title));
        assertPlaying(true);
    }

    @Test
    public void longPressOpensTheTrackMenuOfTheScreen() throws Exception {
        host.run();
        // The long press brings up the track menu as an AlertDialog, so its entries are clicked
        // through the dialog's shadow.
        assertTrue(row(0).performLongClick());
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The last entry shares the track; the screen's onContextItemSelected starts the share.
        shadowOf(menu).clickOnItem(menu.getListView().getAdapter().getCount() - 1);
        idle();
        assertTrue(sharedText().startsWith("Listening to " + titles[0]));
    }

    /**
     * The failing track's URL is read from the adapter after the load, and ShadowMediaPlayer is
     * told to throw an IOException for that data source, so preparing it fails. The player ends
     * stopped, and the title label shows unable_to_play_track filled with the track's title.
     */
    @Test
    public void aTrackThatFailsShowsItsError() throws Exception {
        host.run();
        String url = ((PlaylistAdapter) list().getAdapter()).getItem(1).url;
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        tapTrack(1);
        assertTrue(player.isStopped());
        assertEquals(app.getString(R.string.unable_to_play_track, titles[1]), text(R.id.track_title));
    }
}
