/*
 * Callback that AudioCacheMap.setState calls only when a key's state actually changes.
 */
package com.evrelor.ib;

/**
 * Told about each change of a cached item's state.
 */
public interface AudioCacheListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
