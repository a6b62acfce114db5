/*
 * Drives AudioCacheService end to end through Host: it selects a cache on the bound instance,
 * starts a download and waits for its completion broadcast, then starts a save and waits for that,
 * and finally reports the downloaded file's size.
 */
package com.peldador.mp3surahpendekalquranlengkap;

import static com.peldador.mp3surahpendekalquranlengkap.AudioCacheService.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the audio cache as its host does, downloads the url given as -Durl into the cache file
 * "example", saves it, and prints every broadcast of AudioCacheService on the way. Left out of the
 * default test run: mvn -B test -Dtest=AudioCacheStart -Durl=http://127.0.0.1:8000/001.mp3
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.print = true;
        // Called directly on the bound instance before any download intent is delivered, so the
        // download that follows already sees the selected cache.
        host.service.switchCache("example", false);
        host.start(new Intent(host.app, AudioCacheService.class).setAction(ACTION_DOWNLOAD)
                .putExtra(EXTRA_FROM_URI, System.getProperty("url")));
        // await removes the matched broadcast from Host's list and throws after ten seconds, so a
        // download that never finishes fails the run instead of hanging.
        String path = host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        host.start(new Intent(host.app, AudioCacheService.class).setAction(ACTION_SAVE_CACHE));
        host.await(BROADCAST_SAVED);
        System.out.println("Cached " + path + ", " + new java.io.File(path).length() + " bytes");
        host.close();
    }
}
