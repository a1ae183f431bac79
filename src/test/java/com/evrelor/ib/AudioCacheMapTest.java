/*
 * Tests of AudioCacheMap on its own, without the service. They cover merging two maps, the file
 * deletion and listener call that unsaving triggers, and how generatePath picks a fresh file name
 * under the map's directory. The map under test reports each deletion to a listener that records
 * key, path and success as one string.
 */
package com.evrelor.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules of AudioCacheMap that the cache service rests on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> deleted = new ArrayList<>();
    private final AudioCacheMap map = new AudioCacheMap(
            (key, path, success) -> deleted.add(key + " " + path + " " + success));

    private File file(String name) throws Exception {
        File file = new File(map.getDirectory(), name);
        file.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, so each name must be new
        // within a test.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void mergeTakesOnlyTheMissingItems() {
        map.setProgress("both", 1);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setProgress("both", 2);
        other.setSaved("new", true);
        other.setPath("new", "/x/new.mp3");
        // map keeps its own progress of 1 for the key both maps hold, and gains only the key it
        // lacked.
        map.merge(other);
        assertEquals(1, map.getItem("both").progress);
        assertTrue(map.isCached("new"));
        assertEquals("/x/new.mp3", map.getPath("new"));
        // The check that follows shows that map's item does not follow later changes made to
        // other.
        other.setSaved("new", false);
        assertTrue(map.isCached("new"));
    }

    @Test
    public void unsavingAnItemDeletesItsFile() throws Exception {
        File kept = file("kept.mp3");
        map.setPath("k", kept.getPath());
        map.setSaved("k", true);
        // Going from saved to unsaved deletes the file and reports it with success true.
        map.setSaved("k", false);
        assertFalse(kept.exists());
        assertEquals("[k " + kept.getPath() + " true]", deleted.toString());
        // Without a file, or for an item never saved, nothing is deleted or reported.
        map.setSaved("k", false);
        File unsaved = file("unsaved.mp3");
        map.setPath("u", unsaved.getPath());
        map.setSaved("u", false);
        assertTrue(unsaved.exists());
        assertEquals(1, deleted.size());
    }

    @Test
    public void generatedPathIsANewFileInTheDirectory() throws Exception {
        assertTrue(map.getDirectory().startsWith(Environment.getExternalStorageDirectory().getPath()));
        // Only the last path segment, without the query, names the file.
        String first = map.generatePath("http://host/music/song.mp3?x=1");
        assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), first);
        map.setPath("http://host/music/song.mp3?x=1", first);
        // A key that already has a path gets that same path back.
        assertEquals(first, map.generatePath("http://host/music/song.mp3?x=1"));
        // A different key asking for the same name gets the -1 suffix, since song.mp3 is already a
        // mapped path. Once song-1.mp3 exists on disk, the next free name is song-2.mp3.
        assertEquals(new File(map.getDirectory(), "song-1.mp3").getPath(),
                map.generatePath("http://other/song.mp3"));
        file("song-1.mp3");
        assertEquals(new File(map.getDirectory(), "song-2.mp3").getPath(),
                map.generatePath("http://other/song.mp3"));
    }
}
