/*
 * Runs in the foreground. It takes the map registered under the filename if there is one, or else
 * reads the file, or else starts empty when no file exists. It then marks the key downloaded at
 * the given path, writes the file back and broadcasts SAVED or ERROR.
 */
package com.peldador.mp3surahpendekalquranlengkap;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the current one: KEY is downloaded to
 * PATH in the cache file EXTRA_AUDIO_CACHE_FILENAME
 */
public class AudioCacheUpdater extends BackgroundService {

    public AudioCacheUpdater() {
        super("com.peldador.mp3surahpendekalquranlengkap.AudioCacheUpdater.broadcast.", true);
    }

    @Override
    void handle(Intent request) {
        String filename = request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra("com.peldador.mp3surahpendekalquranlengkap.extra.KEY");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // Preferring the registered map keeps the in-memory copy and the file in step.
            if (map == null) {
                try {
                    map = readMap(filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            map.setItemPath(key, request.getStringExtra("com.peldador.mp3surahpendekalquranlengkap.extra.PATH"));
            map.setItemFlag(key, true);
            // Reaches a status listener only if the registered map has one; maps read or created
            // here have none.
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            writeMap(filename, map);
            send(message("SAVED", request));
        } catch (IOException e) {
            send(message("ERROR", request));
        }
    }
}
