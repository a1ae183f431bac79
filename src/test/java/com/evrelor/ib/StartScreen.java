package com.evrelor.ib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: builds the screens named by -Dscreen (all three by default) through
 * create, start and resume, and prints what each shows. Run it with
 * mvn -q test -Dtest=StartScreen -Dscreen=Audio590354
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        for (String name : System.getProperty("screen", "Audio590352,Audio590354,Audio590358").split(",")) {
            Activity screen = Robolectric.buildActivity(
                    Class.forName("com.evrelor.ib." + name.trim()).asSubclass(Activity.class)).setup().get();
            RecyclerView list = screen.findViewById(R.id.recycler);
            // An expandable list arrives from the screen's playlist manager, on its worker thread.
            for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("== " + name + ": " + screen.getTitle());
            System.out.println("   now playing: " + text(screen, R.id.track_title) + "  "
                    + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total)
                    + "  [shuffle] [prev] " + (visible(screen, R.id.play) ? "[play]" : "[pause]") + " [next] [repeat]");
            PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                AudioItem item = adapter.getItem(i);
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
