/*
 * A plain track record passed between components in a Parcel. Identity goes by matches, which
 * compares source, url and title and ignores album, artist and year, since those are filled in
 * later. The Source enum maps track-type strings to kinds, and canDownload combines the source
 * with isRemote to decide which tracks can be downloaded.
 */
package com.evrelor.ib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in saved instance state and in intents, hence Parcelable.
 * An asset track's url is relative to its playlist's folder; other urls are addresses.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as named by the screens' track-types arrays.
     */
    public enum Source {
        ASSET("asset"), FILE("file"), STREAM("stream"), PLAYLIST("m3u");

        final String type;

        Source(String type) {
            this.type = type;
        }

        /**
         * A live stream has no end and no length, so it is neither downloaded nor set as a sound.
         */
        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * The source named by a track-types entry; an unknown or missing type counts as a file.
         */
        static Source fromType(String type) {
            for (Source source : values()) {
                // Case and surrounding spaces are ignored, so " M3U " gives PLAYLIST; null
                // compares as empty and falls through to FILE.
                if (source.type.equalsIgnoreCase(type == null ? "" : type.trim())) return source;
            }
            return FILE;
        }
    }

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Source source;

    /**
     * Album, artist and year start as null and are set after construction.
     */
    AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * A track that matches no real track: it stands for "nothing playing here".
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.FILE);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * True when the url is an address anyone can open, so it may be shared.
     */
    public boolean isRemote() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * Only a remote file can be downloaded; a live stream never ends.
     */
    public boolean canDownload() {
        return source == Source.FILE && isRemote();
    }

    /**
     * The same track: same url, source and title. Tags read later (album, artist, year) don't count.
     */
    public boolean matches(AudioItem other) {
        return other != null && source == other.source && equal(url, other.url) && equal(title, other.title);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same item through a == b; a null and a non-null never do.
        return a == b || (a != null && a.matches(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order must match createFromParcel: url, title, description, album, artist,
        // year, then the source name. A null source throws NullPointerException here.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so they read url, title and description.
            // The source is passed as null because its name comes last, after the tags.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf expects the constant name that writeToParcel wrote, such as PLAYLIST, not
            // the type string "m3u".
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
