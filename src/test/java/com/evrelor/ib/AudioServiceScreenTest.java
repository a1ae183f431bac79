package com.evrelor.ib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player driven from the screens: tap a track, the controls, the seek bar, a track that fails. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioServiceScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio590354"}, {"Audio590358"}});
    }

    private final String name;
    private Application app;
    private AudioService player;
    private Activity screen;

    public AudioServiceScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void open() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every source holds a track of 3:07.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(187000, 0));
        player = Robolectric.buildService(AudioService.class).create().get();
        bind(new Intent("com.evrelor.ib.audio.action.START", null, app, AudioService.class), player);
        bind(new Intent(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get());
        screen = Robolectric.buildActivity(Class.forName("com.evrelor.ib." + name).asSubclass(Activity.class)).setup().get();
        pump();
    }

    private void bind(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    // Runs what the screen started: the player's commands, the manager's intents as its worker does.
    private void pump() throws Exception {
        for (Intent intent; (intent = next()) != null; ) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                player.onStartCommand(intent, 0, 1);
            } else if (service.getSimpleName().endsWith("_PlaylistManager")) {
                Service manager = Robolectric.buildService(service.asSubclass(Service.class), intent).create().get();
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            }
        }
    }

    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String tap(int position) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        pump();
        return ((PlaylistAdapter) list.getAdapter()).getItem(position).title;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        pump();
    }

    @Test
    public void tapATrackThenTheControlsAndTheSeekBar() throws Exception {
        String first = tap(0);
        assertTrue(player.isPlaying());
        assertEquals(first, text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("3:07", text(R.id.time_total));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shows(R.id.play));
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertTrue(shows(R.id.pause));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60, true);
        pump();
        assertEquals(60, player.getCurrentPosition());
        assertEquals("1:00", text(R.id.time_current));
        click(R.id.next);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals(player.getCurrentItem().title, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(first, text(R.id.track_title));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        pump();
        assertTrue(player.isStopped());
        assertTrue(shows(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aTrackThatFailsShowsItsError() throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        String url = ((PlaylistAdapter) list.getAdapter()).getItem(1).url;
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        String title = tap(1);
        assertTrue(player.isStopped());
        assertEquals(app.getString(R.string.unable_to_play_track, title), text(R.id.track_title));
    }
}
