/*
 * Answers the cache's questions with fixed values, apart from availability, which follows the
 * external storage state at each call.
 */
package com.evrelor.ib;

import android.os.Environment;

/**
 * The cache's settings. They are fixed: files are kept and queued downloads are resumed.
 */
public final class CacheSettings {
    /**
     * The cache folder is on the external storage, so the cache is available while it is mounted.
     */
    public static boolean isAvailable() {
        // Any state other than mounted, read-only included, counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloaded files are kept.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Downloads still queued when a screen syncs with the cache are started again.
     */
    public static boolean isPrefetchEnabled() {
        return true;
    }
}
