/*
 * Gives the metadata AsyncTasks two shared helpers. readTags copies four retriever tags into a new
 * TrackInfo and releases the retriever even when extraction throws. release catches the
 * IOException that MediaMetadataRetriever.release declares.
 */
package com.evrelor.ib;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the track info tasks. A screen holds its running task as a raw MetadataTask and
 * cancel(true)s it when the progress dialog is cancelled; a cancelled task calls back no more.
 * Results reach the callbacks in onPostExecute, on the main thread.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * Reads title, artist, album and year of the retriever's data source, then releases the
     * retriever. A tag the source does not hold stays null.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return trackInfo;
        } finally {
            // The finally means the retriever is released once readTags returns, so callers must
            // not use it afterwards.
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // A failed release is printed and not rethrown, so the result still reaches the
            // caller.
            e.printStackTrace();
        }
    }
}
