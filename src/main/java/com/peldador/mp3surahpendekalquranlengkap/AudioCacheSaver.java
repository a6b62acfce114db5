/*
 * Runs as a foreground service on the worker thread and broadcasts SAVED, or ERROR when no map is
 * registered under the name or writing fails.
 */
package com.peldador.mp3surahpendekalquranlengkap;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to that private file
 */
public class AudioCacheSaver extends BackgroundService {

    public AudioCacheSaver() {
        super("com.peldador.mp3surahpendekalquranlengkap.AudioCacheSaver.broadcast.", true);
    }

    @Override
    void handle(Intent request) {
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A missing registration becomes an IOException so it shares the ERROR broadcast.
            if (map == null) throw new IOException("No cache map for " + filename);
            writeMap(filename, map);
            send(message("SAVED", request));
        } catch (IOException e) {
            send(message("ERROR", request));
        }
    }
}
