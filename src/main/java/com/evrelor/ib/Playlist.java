/*
 * Holds an ordered list of AudioItems with a current index, a play order followed under SHUFFLE,
 * and the repeat, shuffle, load and playback modes the AudioService reads and writes. Builder
 * assembles the item list from resource arrays or M3U files on a worker thread, and PlaylistFile
 * writes the whole object as JSON and reads it back. Both create the Playlist while holding the
 * class lock that checkConsistency takes. Navigation goes through placeOf and trackAt, which map
 * between track indexes and places in the play order, so advance and previous behave alike whether
 * that order is the list order or shuffled.
 */
package com.evrelor.ib;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, its current track, the order its navigation follows and its modes.
 * Playlist.Builder makes one (from a screen's arrays, expanding M3U entries) and
 * Playlist.PlaylistFile keeps one in the app's private files.
 */
public class Playlist {

    /**
     * The mode enums are stored by name in the playlist file and read back with valueOf, so
     * renaming a constant makes existing files fail to load.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /**
     * Why the player moves on: the user asked for it, or the track ended by itself.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final String TAG = "Playlist";
    /**
     * One Random is shared by all playlists' shuffles.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    public String description;
    public String author;
    public String link;
    public String image;
    /**
     * The assets folder that asset tracks' urls are relative to; empty when they hold the whole
     * path.
     */
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * A copy taken in the constructor and never changed afterwards, so order always has one entry
     * per item.
     */
    private final List<AudioItem> items;
    /**
     * The play order under SHUFFLE: order[i] is the index of the i-th track to play. It is the
     * list order until shuffle() is called.
     */
    private int[] order;
    /**
     * -1 for no current track, as in a new playlist.
     */
    private int currentIndex;

    /**
     * Starts with the identity order and no current track: 3 items give order {0, 1, 2} and index
     * -1.
     */
    private Playlist(List<AudioItem> items) {
        this.items = new ArrayList<>(items);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        currentIndex = -1;
    }

    /**
     * Playlists are built on the playlist managers' worker threads and compared on the main thread.
     * They are built while holding this class's lock, so taking it here makes every playlist built
     * so far fully visible to the caller before it compares one.
     */
    static void checkConsistency() {
        synchronized (Playlist.class) {
            // Nothing to do inside: acquiring the lock is the point.
        }
    }

    /**
     * True when the screen's arrays hold an entry that must be expanded first (an M3U file).
     */
    static boolean hasResourceTracks(Context context, int typesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        // Bounded by the shorter array, so unmatched trailing entries are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A PLAYLIST entry with an empty file name does not count.
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Null for any index outside 0 to size - 1, including the -1 of no current track.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first item that matches wins, as decided by AudioItem.matches.
            if (items.get(i).matches(item)) return i;
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Compares urls exactly; a null url finds nothing and gives -1.
            if (url != null && url.equals(items.get(i).url)) return i;
        }
        return -1;
    }

    /**
     * The same tracks in the same order.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) return false;
        }
        return true;
    }

    /**
     * The same playlist: the same id and the same tracks.
     */
    public boolean isSameAs(Playlist other) {
        // Ids are compared null-safely, so two playlists without ids can be the same.
        return other != null && (id == null ? other.id == null : id.equals(other.id)) && hasSameTracks(other);
    }

    /**
     * The same playlist, on the same track.
     */
    public boolean matches(Playlist other) {
        // Identity short-circuits, so a playlist always matches itself.
        return other == this || (isSameAs(other) && currentIndex == other.currentIndex);
    }

    /**
     * Makes a new random play order, followed while shuffleMode is SHUFFLE. The current track
     * comes first, so every other track plays once after it.
     */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) shuffled.add(i);
        // Example: 4 tracks, current index 2, shuffled [3, 0, 2, 1]; removing 2 gives [3, 0, 1],
        // and putting it first gives the order [2, 3, 0, 1].
        Collections.shuffle(shuffled, random);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove(Object), which removes the value; with a plain int
            // it would remove the element at that position.
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) order[i] = shuffled.get(i);
    }

    /**
     * Moves to the next track. A track that ended by itself plays again under ONE_TRACK; past the
     * last track, ALL_TRACKS starts over and the other modes stop. Returns false, leaving the index
     * as it is, when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // ONE_TRACK holds only for a track that ended by itself; a MANUAL advance still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Example, SEQUENTIAL with 3 tracks on track 2: place 3 is past the end, so ALL_TRACKS
        // wraps to track 0 and the other modes return false. With no current track, placeOf gives
        // -1 and the first track in the play order is chosen.
        int place = placeOf(currentIndex) + 1;
        if (place >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            place = 0;
        }
        currentIndex = trackAt(place);
        return true;
    }

    /**
     * Moves to the previous track; before the first, ALL_TRACKS goes to the last track and the
     * other modes return false, leaving the index as it is.
     */
    public boolean previous() {
        // With no current track place is -2, so only ALL_TRACKS moves, to the last track in the
        // play order.
        int place = placeOf(currentIndex) - 1;
        if (place < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) return false;
            place = items.size() - 1;
        }
        currentIndex = trackAt(place);
        return true;
    }

    /**
     * The place of a track in the play order, -1 for none.
     */
    private int placeOf(int index) {
        if (!isValidIndex(index)) return -1;
        // Without SHUFFLE a track's place is its own index.
        if (shuffleMode != ShuffleMode.SHUFFLE) return index;
        for (int i = 0; i < order.length; i++) {
            // A linear search; order is a permutation of all indexes, so a valid index is always
            // found.
            if (order[i] == index) return i;
        }
        return -1;
    }

    private int trackAt(int place) {
        // place must lie between 0 and size - 1; advance and previous only pass such places.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[place] : place;
    }

    /**
     * Makes a playlist: a screen's, from its arrays (Builder(Context) and withResources), or a
     * playlist manager's expansion (Builder(id, title) and addTracks, which turns an M3U entry into
     * the tracks it lists). cancel() stops an expansion between entries.
     */
    public static class Builder {
        /**
         * The playlist's id.
         */
        public String key;
        public String title;
        public String description;
        public String author;
        public String link;
        public String image;
        public String owner;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Opens the M3U files shipped in the assets.
         */
        Context context;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Null until the first asset track is added, then fixed for the rest of the build.
         */
        private String folder;
        /**
         * These three flags are volatile so another thread that polls them or calls cancel() sees
         * the change at once.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set only on the thread running addTracks; once set, it stops the loop there and makes
         * build() return null.
         */
        private boolean failed;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(String id, String title) {
            this.key = id;
            this.title = title;
        }

        /**
         * Adds one track for each entry of the screen's four arrays, as they are.
         */
        public Builder withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] types = res.getStringArray(typesId);
            for (int i = 0; i < files.length; i++) {
                // Entries here are not expanded: an M3U entry is added as one item with source
                // PLAYLIST.
                add(files[i], entry(titles, i), entry(descriptions, i), AudioItem.Source.fromType(entry(types, i)));
            }
            return this;
        }

        /**
         * Adds one track for each entry, and for an M3U entry the tracks it lists, read from the
         * assets or from its address. A cancel() stops it before the next entry; an M3U that
         * can't be read fails the whole expansion.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            // Cancel and failure are checked before each entry, so the entry in progress still
            // ends, unless the M3U reader sees the cancel between its lines.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.Source source = AudioItem.Source.fromType(entry(types, i));
                if (source == AudioItem.Source.PLAYLIST) {
                    addListedTracks(files[i], entry(descriptions, i));
                } else {
                    add(files[i], entry(titles, i), entry(descriptions, i), source);
                }
            }
            // Cleared however the loop ends, cancelled and failed included.
            running = false;
            return this;
        }

        /**
         * The playlist, or null when cancelled or when an M3U could not be read.
         */
        public Playlist build() {
            if (cancelled || failed) return null;
            // The lock pairs with checkConsistency, so a playlist built here is fully visible to a
            // thread that takes the lock next.
            synchronized (Playlist.class) {
                Playlist playlist = new Playlist(items);
                playlist.id = key;
                playlist.title = title;
                playlist.description = description;
                playlist.author = author;
                playlist.link = link;
                playlist.image = image;
                // A build without asset tracks leaves folder null, stored as "".
                playlist.folder = folder != null ? folder : "";
                playlist.loadMode = loadMode;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                return playlist;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        private static String entry(String[] array, int index) {
            // A missing or shorter array gives "" for that entry.
            return array != null && index < array.length ? array[index] : "";
        }

        /**
         * An asset track's url is made relative to the playlist's folder, the folder of its first
         * asset track.
         */
        private void add(String path, String title, String description, AudioItem.Source source) {
            String url = path;
            if (source == AudioItem.Source.ASSET) {
                // Example: a first asset "music/a.mp3" sets folder "music" and url "a.mp3"; a
                // later "music/sub/b.mp3" becomes "sub/b.mp3", and "other/c.mp3" keeps its full
                // path. A first asset with no slash sets folder "" and no url is shortened.
                if (folder == null) folder = path.lastIndexOf('/') >= 0 ? path.substring(0, path.lastIndexOf('/')) : "";
                if (folder.length() > 0 && path.startsWith(folder + "/")) url = path.substring(folder.length() + 1);
            }
            items.add(new AudioItem(url, title, description, source));
        }

        /**
         * Reads an M3U file: "#EXTINF:length,title" names the entry that follows it. An entry is
         * relative to the M3U's own folder (in the assets) or to its address.
         */
        private void addListedTracks(String file, String description) {
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            try {
                InputStream in;
                if (remote) {
                    URLConnection connection = new URL(file).openConnection();
                    // 15 s for the connection and for each read; a timeout is an IOException and
                    // fails the expansion.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    in = connection.getInputStream();
                } else {
                    in = context.getAssets().open(file);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                try {
                    String line;
                    String entryTitle = null;
                    // Cancel is checked before each line; tracks already added stay in the list,
                    // but build() then returns null.
                    while (!cancelled && (line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            // Example: "#EXTINF:123,Song" gives the title "Song"; a line with no
                            // comma gives null, so the entry's file name is used.
                            entryTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            // Example: the entry "dir/b.mp3" without an EXTINF line gets the title
                            // "b.mp3".
                            String title = entryTitle != null ? entryTitle : line.substring(line.lastIndexOf('/') + 1);
                            if (remote || line.startsWith("http://") || line.startsWith("https://")) {
                                add(remote ? new URL(new URL(file), line).toString() : line, title, description, AudioItem.Source.FILE);
                            } else {
                                // Example: "a.mp3" in the asset "pl/list.m3u" becomes the asset
                                // "pl/a.mp3", which add then shortens against the playlist's
                                // folder.
                                add(file.substring(0, file.lastIndexOf('/') + 1) + line, title, description, AudioItem.Source.ASSET);
                            }
                            // Reset so an EXTINF title names only the one entry after it.
                            entryTitle = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Unable to read " + file, e);
                // One unreadable M3U fails the whole expansion, and build() returns null.
                failed = true;
            }
        }
    }

    /**
     * The playlist file a playlist manager keeps in the app's private files, as JSON with the time
     * it was saved. state tells where a load or save is; a CANCELLED state set from another thread
     * stops a load before its next track.
     */
    public static class PlaylistFile {

        public enum LoaderState { IDLE, STARTED, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * A state set to CANCELLED stays so.
         */
        private boolean moveTo(LoaderState next) {
            // Example: a cancel during a load keeps the state CANCELLED, so the later FINISHED or
            // FAILED never replaces it.
            if (state == LoaderState.CANCELLED) return false;
            state = next;
            return true;
        }

        /**
         * Reads the file: FileNotFoundException when there is none, IOException when it can't be
         * read. Returns early, leaving the state CANCELLED, when cancelled.
         */
        public void load(Context context, String name) throws IOException {
            // Cancelled before it starts, the load returns at once and leaves any earlier playlist
            // in place.
            if (!moveTo(LoaderState.STARTED)) return;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(name);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                // A cancel while the bytes were read stops here, before any parsing.
                if (!moveTo(LoaderState.RUNNING)) return;
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    // A cancel between tracks returns without replacing the playlist.
                    if (isCancelled()) return;
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(track, "url"), string(track, "title"),
                            string(track, "description"), AudioItem.Source.valueOf(track.getString("source")));
                    item.album = string(track, "album");
                    item.artist = string(track, "artist");
                    item.year = string(track, "year");
                    items.add(item);
                }
                synchronized (Playlist.class) {
                    Playlist loaded = new Playlist(items);
                    loaded.id = string(json, "id");
                    loaded.title = string(json, "title");
                    loaded.description = string(json, "description");
                    loaded.author = string(json, "author");
                    loaded.link = string(json, "link");
                    loaded.image = string(json, "image");
                    loaded.folder = json.getString("folder");
                    loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                    loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                    loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                    loaded.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
                    // The index is taken as stored; -1 means no current track, as in a new
                    // playlist.
                    loaded.currentIndex = json.getInt("currentIndex");
                    JSONArray order = json.getJSONArray("order");
                    // The saved order is copied only when its length equals the number of tracks;
                    // otherwise the identity order from the constructor stays.
                    for (int i = 0; i < order.length() && order.length() == loaded.order.length; i++) {
                        loaded.order[i] = order.getInt(i);
                    }
                    // The playlist is published while the lock is still held, like the playlists
                    // Builder makes.
                    playlist = loaded;
                }
                timestamp = json.getLong("timestamp");
                moveTo(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                // Parse failures are turned into an IOException with the cause attached, so
                // callers handle a single exception type.
                moveTo(LoaderState.FAILED);
                throw new IOException("Unreadable playlist file " + name, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * The loaded playlist, with its tracks, modes, current index and playback state.
         */
        public Playlist toPlaylist(Context context) {
            // Null until a load has finished or a playlist was given to the constructor.
            return playlist;
        }

        /**
         * Writes the playlist, stamped with the current time, over the file.
         */
        public void save(Context context, String name) throws IOException {
            // Saving goes ahead even when the state is CANCELLED; moveTo then leaves that state as
            // it is.
            moveTo(LoaderState.STARTED);
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("source", item.source.name()));
                }
                JSONArray order = new JSONArray();
                for (int index : playlist.order) order.put(index);
                // The stamp is set before writing and stays set even if the write fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("link", playlist.link).put("image", playlist.image)
                        .put("folder", playlist.folder)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("loadMode", playlist.loadMode.name()).put("playbackState", playlist.playbackState.name())
                        .put("currentIndex", playlist.currentIndex).put("order", order).put("tracks", tracks);
                moveTo(LoaderState.RUNNING);
                // MODE_PRIVATE replaces any earlier contents of the file.
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                moveTo(LoaderState.FINISHED);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Unable to write playlist file " + name, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        private static String string(JSONObject json, String name) {
            // put with a null value leaves the key out, and isNull is true for a missing key, so a
            // null field is saved and loaded back as null.
            return json.isNull(name) ? null : json.optString(name);
        }
    }
}
