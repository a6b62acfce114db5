/*
 * Declares the callback that AudioCacheMap fires, after releasing its lock, for each status set on
 * an item.
 */
package com.peldador.mp3surahpendekalquranlengkap;

/**
 * Audio file cache
 */
public interface AudioCache {

    /**
     * Hears every status set on a cache item
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
