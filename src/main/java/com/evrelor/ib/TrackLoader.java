/*
 * Only a namespace for Callback, the two-step listener that reports a stream's status; the class
 * has no members of its own.
 */
package com.evrelor.ib;

/**
 * Holds the callback of StreamMetadataTask, which loads a live stream's status.
 */
public final class TrackLoader {
    /**
     * Called on the main thread. onPathResult comes first, and only for a stream that gave no
     * status line; onTrackDetails always follows, with MetadataInfo.empty() in that case.
     */
    public interface Callback {
        void onTrackDetails(MetadataInfo info);

        /**
         * @param code -1 when the server's answer is not a status line, -3 when the connection
         *             failed
         */
        void onPathResult(String url, int code);
    }
}
