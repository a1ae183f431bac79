/*
 * Checks two helpers the screens rely on: TimeFormatter, which turns whole seconds into the time
 * labels, and PlaylistAdapter, which must stay within its playlist's bounds. The adapter test
 * builds a real Playlist from the Audio590354 resource arrays in Robolectric's application
 * context.
 */
package com.evrelor.ib;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens' time views and track list rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

    /**
     * Seconds always get two digits, and minutes get two digits only when an hour is shown: 187
     * gives "3:07", while 3723 = 3600 + 2·60 + 3 gives "1:02:03"; 3599 stays "59:59".
     */
    @Test
    public void timesShowMinutesAndSecondsAndHoursOnlyWhenThereAreAny() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59));
        assertEquals("3:07", TimeFormatter.format(187));
        assertEquals("59:59", TimeFormatter.format(3599));
        assertEquals("1:00:00", TimeFormatter.format(3600));
        assertEquals("1:02:03", TimeFormatter.format(3723));
    }

    /**
     * getItem returns null instead of throwing for -1, for size(), and for any position once the
     * playlist is set to null, which also drops the count to 0.
     */
    @Test
    public void adapterHasNoItemOutOfRangeOrWithoutPlaylist() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist.Builder(context).withResources(context, R.array.Audio590354_track_files,
                R.array.Audio590354_track_titles, R.array.Audio590354_track_descriptions,
                R.array.Audio590354_track_types).build();
        PlaylistAdapter adapter = new PlaylistAdapter(context, null, null, playlist, R.layout.audio_list_row_audio590354);
        assertEquals(playlist.size(), adapter.getItemCount());
        assertNotNull(adapter.getItem(playlist.size() - 1));
        assertNull(adapter.getItem(-1));
        assertNull(adapter.getItem(playlist.size()));
        adapter.setPlaylist(null);
        assertEquals(0, adapter.getItemCount());
        assertNull(adapter.getItem(0));
    }
}
