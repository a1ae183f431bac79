/*
 * Opens each screen named in the screen system property in one AppHost and lets it load its track
 * list. For each screen it prints the title, the player row (showing play or pause, whichever is
 * visible) and a numbered list of tracks. It asserts nothing, so it passes whenever the screens
 * open.
 */
package com.evrelor.ib;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: builds the screens named by -Dscreen (all three by default) through
 * create, start and resume, runs what they start, and prints what each shows. Run it with
 * mvn -q test -Dtest=StartScreen -Dscreen=Audio590354
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // Names are split on commas and trimmed before opening, but the printed header uses the
        // untrimmed name.
        for (String name : System.getProperty("screen", "Audio590352,Audio590354,Audio590358").split(",")) {
            Activity screen = host.open(name.trim());
            // The track list arrives from the screen's playlist manager.
            host.run();
            System.out.println("== " + name + ": " + screen.getTitle());
            System.out.println("   now playing: " + text(screen, R.id.track_title) + "  "
                    + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total)
                    + "  [shuffle] [prev] " + (visible(screen, R.id.play) ? "[play]" : "[pause]") + " [next] [repeat]");
            PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
            // A screen whose list has no adapter prints no tracks instead of failing.
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                AudioItem item = adapter.getItem(i);
                // Tracks are numbered from 1, and " - " plus the description is added only when
                // the description is non-null and non-empty.
                System.out.println("   " + (i + 1) + ". " + item.title
                        + (item.description != null && !item.description.isEmpty() ? " - " + item.description : ""));
            }
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean visible(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
