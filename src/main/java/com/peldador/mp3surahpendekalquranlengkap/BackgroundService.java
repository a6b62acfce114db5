/*
 * Subclasses supply handle(). onStartCommand queues each start intent on one worker thread, so a
 * service's requests never overlap, and each finished request calls stopSelfResult with its own
 * start id. The cancelled flag, set in onDestroy, is read before a queued request runs and by
 * handlers while they work. readMap and writeMap move an AudioCacheMap to and from the app's
 * private files.
 */
package com.peldador.mp3surahpendekalquranlengkap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A started service that handles its requests one at a time on a background thread and reports
 * each result by LocalBroadcastManager, carrying the request's extras. A foreground one shows a
 * notification on the "audio_cache" channel while it works. Requests still waiting when the
 * service is destroyed are reported CANCELLED, and handle() sees cancelled set.
 */
abstract class BackgroundService extends Service {

    private final String broadcastPrefix;
    private final boolean foreground;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    volatile boolean cancelled;

    BackgroundService(String broadcastPrefix, boolean foreground) {
        this.broadcastPrefix = broadcastPrefix;
        this.foreground = foreground;
    }

    abstract void handle(Intent request);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (foreground) {
            // Called on every start with the same notification id, so repeated starts update one
            // notification.
            startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_notify_sync)
                            .build());
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    send(message("CANCELLED", intent));
                } else {
                    handle(intent);
                }
                // stopSelfResult succeeds only when startId is the newest start. So with starts 1
                // and 2 queued, finishing 1 stops nothing, and the service leaves the foreground
                // only after 2.
                if (stopSelfResult(startId) && foreground) stopForeground(true);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Set before shutdown, which still runs queued tasks, so those tasks report CANCELLED
        // instead of working.
        cancelled = true;
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    Intent message(String action, Intent request) {
        // The action is the prefix plus the result name, such as
        // ...FileDownloader.broadcast.DOWNLOADED. Receivers must list CATEGORY_DEFAULT in their
        // filters to match it.
        return new Intent(broadcastPrefix + action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    void send(Intent message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }

    /**
     * Reads the app's private cache file of that name; FileNotFoundException when there is none
     */
    AudioCacheMap readMap(String filename) throws IOException {
        // Each map read here gets the service's capacity and no delete listener.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try (InputStream in = openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    void writeMap(String filename, AudioCacheMap map) throws IOException {
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
        }
    }
}
