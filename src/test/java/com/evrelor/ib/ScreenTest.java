package com.evrelor.ib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The screens' own jobs, each run as a user runs it, with the player and the manager behind them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio590352"}, {"Audio590354"}, {"Audio590358"}});
    }

    private final String name;
    private Application app;
    private AudioService player;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private String[] titles;

    public ScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void open() throws Exception {
        app = RuntimeEnvironment.getApplication();
        titles = app.getResources().getStringArray(
                app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName()));
        // Every source holds a track of 3:07.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(187000, 0));
        player = Robolectric.buildService(AudioService.class).create().get();
        bind(new Intent("com.evrelor.ib.audio.action.START", null, app, AudioService.class), player);
        bind(new Intent(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get());
        controller = Robolectric.buildActivity(Class.forName("com.evrelor.ib." + name).asSubclass(Activity.class));
        screen = controller.setup().get();
    }

    private void bind(Intent intent, android.app.Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Runs what the screen started: the manager's intents as its worker does, the player's commands. */
    private void pump() throws Exception {
        while (step()) ;
    }

    private boolean step() throws Exception {
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                player.onStartCommand(intent, 0, 1);
            } else if (service.getSimpleName().endsWith("_PlaylistManager")) {
                Object manager = Robolectric.buildService(service.asSubclass(android.app.Service.class), intent).create().get();
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            }
            idle();
        }
        return intent != null;
    }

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

    private void tapTrack(int position) throws Exception {
        list().measure(0, 0);
        list().layout(0, 0, 480, 2000);
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        pump();
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        pump();
    }

    private void menu(int id) throws Exception {
        assertTrue(shadowOf(screen).clickMenuItem(id));
        pump();
    }

    @Test
    public void opensWithTitleControlsAndExpandedList() throws Exception {
        assertEquals(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string",
                app.getPackageName())), ((Toolbar) view(R.id.toolbar)).getTitle().toString());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        // No playlist file yet: the load fails and the screen has the list expanded, spinner running.
        step();
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        pump();
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        System.out.println("count " + adapter.getItemCount());
        list().measure(0, 0);
        list().layout(0, 0, 480, 2000);
        for (int i = 0; i < adapter.getItemCount(); i++) { View row = list().findViewHolderForAdapterPosition(i).itemView;
          System.out.println("row " + ((TextView) row.findViewById(R.id.row_title)).getText() + " | " + ((TextView) row.findViewById(R.id.row_description)).getText() + " " + ((TextView) row.findViewById(R.id.row_description)).getVisibility()); }
    }
}
