/*
 * A one-method listener through which a track's tags are handed back.
 */
package com.evrelor.ib;

/**
 * Called on the main thread by AssetMetadataTask and ItemInfoTask, with null when the track's tags
 * could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
