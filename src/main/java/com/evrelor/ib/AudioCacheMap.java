/*
 * A concurrent table from track url to CacheItem, with a binary format for keeping it on disk.
 * Every setter goes through obtain, which creates the entry on first use, so any setter call adds
 * its key. Getters never add and return a detached empty item for unknown keys. setState reports
 * to statusListener and setSaved to mapListener, on whatever thread calls them. save and load
 * write and read the same field sequence, so the two must change together.
 */
package com.evrelor.ib;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached tracks of one cache file, keyed by url. The setters add an item for an unknown key.
 * The map is read on the screens' sync thread and by the saver while the main thread changes it.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * A shared empty map. AudioCacheService replaces it before attaching a listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * ConcurrentHashMap lets the sync thread and the saver iterate while other threads add
     * entries, without ConcurrentModificationException; it also rejects null, so a setter given a
     * null key throws NullPointerException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    /**
     * Told when the map deletes the file of an item that stops being saved.
     */
    MapListener mapListener;
    /**
     * Told about every state change.
     */
    AudioCacheListener statusListener;

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * Synchronized because get-then-put is not atomic: two threads asking for the same new key get
     * one shared item instead of each putting its own.
     */
    private synchronized CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The item itself, or an empty item that is not in the map.
     */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * An unchanged state is not reported, so repeating the same state notifies the listener only
     * once.
     */
    public void setState(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * An item that stops being saved while its file is still there has the file deleted.
     */
    public void setSaved(String key, boolean saved) {
        CacheItem item = obtain(key);
        boolean wasSaved = item.saved;
        item.saved = saved;
        // Deletes only on a true-to-false change with a non-empty path. For example, true then
        // false with path /x/a.mp3 deletes that file, while false then false, or an empty path,
        // deletes nothing. The listener hears only about files that existed.
        if (wasSaved && !saved && item.path.length() > 0) {
            File file = new File(item.path);
            if (file.exists()) {
                boolean success = file.delete();
                if (mapListener != null) mapListener.onDeleted(key, item.path, success);
            }
        }
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public boolean isCached(String key) {
        return getItem(key).saved;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public void setPath(String key, String path) {
        // A null path is stored as an empty string, so setSaved can call length() without a null
        // check.
        obtain(key).path = path != null ? path : "";
    }

    /**
     * The folder downloads go to: the app's files folder on the external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.evrelor.ib/files/audio_cache").getPath();
    }

    /**
     * A file in getDirectory() named after the uri's last segment, numbered when a file of that
     * name exists or another item already goes to it.
     */
    public String generatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) name = "audio";
        // Anything other than ASCII letters, digits, underscore, dot and hyphen becomes an
        // underscore, so "my song.mp3" becomes "my_song.mp3".
        name = name.replaceAll("[^\\w.-]", "_");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Counts up from 1 until neither a file on disk nor another key's item uses the name: with
        // song.mp3 and song-1.mp3 taken, the result is song-2.mp3. The same key may get back its
        // own path.
        for (int n = 1; file.exists() || isPathTaken(file.getPath(), uri); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    private boolean isPathTaken(String path, String uri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && path.equals(entry.getValue().path)) return true;
        }
        return false;
    }

    /**
     * Takes copies of the other map's items whose keys this map lacks.
     */
    public void merge(AudioCacheMap other) {
        // Keys already present keep their item. For a new key, path, saved, state and progress are
        // copied field by field into an item from CacheItem.empty(), and no listener is told.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                CacheItem item = CacheItem.empty();
                item.path = entry.getValue().path;
                item.saved = entry.getValue().saved;
                item.state = entry.getValue().state;
                item.progress = entry.getValue().progress;
                items.put(entry.getKey(), item);
            }
        }
    }

    /**
     * Writes the items to the app's private file of that name.
     */
    void save(Context context, String filename) throws IOException {
        // Copying the entries first keeps the count written by writeInt equal to the number of
        // records that follow, even if the map grows during the write.
        ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // Layout is an int count, then for each item the key as UTF, the path as UTF, saved as
            // a boolean, the state name as UTF and progress as an int.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.saved);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Reads the items of the app's private file of that name into this map. Throws
     * FileNotFoundException when there is no such file.
     */
    void load(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
            // A zero or negative count reads nothing. A file shorter than its count throws
            // EOFException to the caller, after the items read so far are already in the map.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = CacheItem.empty();
                item.path = in.readUTF();
                item.saved = in.readBoolean();
                // An unknown state name makes valueOf throw IllegalArgumentException, not an
                // IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                items.put(key, item);
            }
        }
    }
}
