/*
 * Opens the url given as the first parameter with a MediaMetadataRetriever on the AsyncTask
 * worker. It reads the tags through MetadataTask.readTags and hands the TrackInfo, or null, to the
 * callback on the main thread.
 */
package com.evrelor.ib;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file, executed with its url. The callback gets null when the file
 * can't be read.
 */
public class ItemInfoTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public ItemInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that takes an http url.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // Released here because readTags, which otherwise releases the retriever, is never
            // reached.
            e.printStackTrace();
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
