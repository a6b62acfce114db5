/*
 * Runs on BackgroundService's worker thread without a foreground notification. It reads the named
 * map from the app's private files and hands it to AudioCacheService. It then broadcasts LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED, carrying the request's extras.
 */
package com.peldador.mp3surahpendekalquranlengkap;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file named by EXTRA_FILENAME and registers its map with
 * AudioCacheService under that name
 */
public class AudioCacheLoader extends BackgroundService {

    public AudioCacheLoader() {
        super("com.peldador.mp3surahpendekalquranlengkap.AudioCacheLoader.broadcast.", false);
    }

    @Override
    void handle(Intent request) {
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        try {
            AudioCacheMap map = readMap(filename);
            // Checked after the read, so a map read while the service is being destroyed is
            // dropped instead of registered.
            if (cancelled) {
                send(message("CANCELLED", request));
                return;
            }
            AudioCacheService.putCacheMap(filename, map);
            send(message("LOADED", request));
        } catch (FileNotFoundException e) {
            send(message("FILE_NOT_FOUND", request));
        } catch (IOException e) {
            send(message("ERROR", request));
        }
    }
}
