package com.evrelor.ib;

/**
 * The type of the service that keeps the cache of downloaded tracks, AudioCacheService.
 */
public interface AudioCacheManager {
}
