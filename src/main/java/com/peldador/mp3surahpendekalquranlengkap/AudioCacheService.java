/*
 * Keeps a map of cached audio items keyed by URL, drives their downloads through FileDownloader,
 * and persists the map to a named file through the AudioCacheSaver and AudioCacheLoader services.
 * The four inner receivers listen on the LocalBroadcastManager for results from the downloader,
 * saver, loader and updater services. They update item status in the active map and re-broadcast
 * them as this service's own BROADCAST_* events. The state they share is audioCache,
 * currentFilename, pendingUrls, foregroundCount, the saving and loading file names, and two change
 * timestamps. Each download this service starts raises foregroundCount and adds its URL to
 * pendingUrls; a finishing event for that URL lowers the count. When the count reaches zero, the
 * service saves if anything changed and leaves the foreground. The static cacheMaps registry lets
 * the saver and loader exchange maps with this service by file name.
 */
package com.peldador.mp3surahpendekalquranlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for managing audio file cache
 */
public class AudioCacheService
        extends Service
        implements AudioCache {

    /**
     * Handles downloader broadcasts. An event is applied when it is tagged with the active cache
     * file name, or when its URL is already in the active map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cache_filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // True when the download was tagged with the cache file this service is using now;
            // downloadFile tags each request with currentFilename.
            boolean current = (cache_filename != null && cache_filename.equals(currentFilename));

            if ("com.peldador.mp3surahpendekalquranlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                // A URL is acted on only if it is non-empty and belongs to the active cache.
                // Because pendingUrls is a set, repeated DOWNLOADING broadcasts for one URL store
                // it once.
                if (url != null && url.length() > 0 && (current || audioCache.hasItem(url))) {
                    String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                    audioCache.setItemStatus(url, CacheItem.Status.DOWNLOADING);
                    addPending(url);

                    Intent message = new Intent();
                    message.setAction(BROADCAST_DOWNLOADING);
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra(EXTRA_FROM_URI, url);
                    message.putExtra(EXTRA_TO_PATH, filepath);
                    // Relays the event under this service's own action so listeners only need to
                    // watch AudioCache broadcasts.
                    broadcastManager.sendBroadcast(message);
                }
            }

            // DOWNLOADED first updates the active map if the item belongs to it. If the download
            // was tagged with a different cache file, it also hands the result to
            // AudioCacheUpdater.
            if ("com.peldador.mp3surahpendekalquranlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (current || audioCache.hasItem(url)) {
                        String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The cached flag is set before the status, so the DOWNLOADED status
                        // change is raised after the item already counts as holding a file.
                        audioCache.setItemFlag(url,true);
                        audioCache.setItemStatus(url, CacheItem.Status.DOWNLOADED);

                        // The autoplay request is fired here. A cancelled PendingIntent is ignored
                        // so the bookkeeping below still runs.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY,false)) {
                            PendingIntent pending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Must be read before the URL is removed from pendingUrls. Read
                        // afterwards, isPending would be false, and a download that is not tagged
                        // with the current file would never release its foreground count.
                        boolean pend = (current || isPending(url));

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            // The set is dropped when empty; isPending treats null as empty and
                            // addPending recreates it.
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        broadcastDownloaded(url, filepath);

                        // Example: two downloads started gives a count of 2. The first completion
                        // leaves 1 and stays in the foreground; the second reaches 0, starts a
                        // save if anything changed and removes the notification.
                        if (pend) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                // Clamped so that an extra completion, such as one for a URL added
                                // only by a DOWNLOADING broadcast, cannot push the count below
                                // zero.
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so the updater service writes it
                    // into that file instead of the active map.
                    if (!current) {
                        String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                        // All three values are needed by the updater, so a broadcast missing any
                        // of them is dropped here.
                        if (cache_filename != null && !cache_filename.isEmpty() &&
                            url != null && !url.isEmpty() && filepath != null && !filepath.isEmpty()) {

                            Intent updater = new Intent("com.peldador.mp3surahpendekalquranlengkap.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,AudioCacheService.this.getApplicationContext(),AudioCacheUpdater.class);
                            // All downloader extras are copied, including the autoplay flag and
                            // intent, and then the key and path are added for
                            // AudioCacheUpdaterReceiver to read back.
                            updater.putExtras(intent.getExtras());
                            updater.putExtra(EXTRA_AUDIO_CACHE_FILENAME,cache_filename);
                            updater.putExtra("com.peldador.mp3surahpendekalquranlengkap.extra.KEY",url);
                            updater.putExtra("com.peldador.mp3surahpendekalquranlengkap.extra.PATH",filepath);

                            // ContextCompat uses startForegroundService on Android O and later,
                            // and startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
                return;
            }

            // PROGRESS only refreshes the download notification; item status is not changed.
            if ("com.peldador.mp3surahpendekalquranlengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (current || audioCache.hasItem(url))) {
                    long progress = intent.getLongExtra("com.peldador.mp3surahpendekalquranlengkap.extra.PROGRESS_BYTES",0);
                    long total = intent.getLongExtra("com.peldador.mp3surahpendekalquranlengkap.extra.TOTAL_BYTES",0);
                    String filename = "";
                    String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filepath != null) {
                        // Takes the last path segment. For example, "/sdcard/x/a.mp3" gives
                        // "a.mp3", a path that uses only backslashes splits on the last one, and a
                        // path with neither separator is shown whole.
                        int i = filepath.lastIndexOf('/');
                        if (i < 0) i = filepath.lastIndexOf('\\');
                        if (i >= 0) {
                            filename = filepath.substring(i + 1);
                        } else {
                            filename = filepath;
                        }
                    }
                    // Reuses the single shared builder, so the title, icon and ongoing flag set in
                    // getNotificationBuilder carry over. Only the text and the progress bar
                    // change.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total,(int)progress,false)
                            .build();
                    // Posting under the foreground id replaces the foreground notification in
                    // place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification,notification);
                }
                return;
            }

            // CANCELLED sets the status and releases the pending URL and its foreground count the
            // same way DOWNLOADED does, but it leaves the cached flag and sends no result
            // broadcast.
            if ("com.peldador.mp3surahpendekalquranlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (current || audioCache.hasItem(url))) {
                    audioCache.setItemStatus(url, CacheItem.Status.CANCELLED);
                    boolean pend = (current || isPending(url));

                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    if (pend) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // ERROR marks the item and broadcasts BROADCAST_ERROR before releasing the foreground
            // count like the other final events.
            if ("com.peldador.mp3surahpendekalquranlengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (current || audioCache.hasItem(url))) {
                    audioCache.setItemStatus(url, CacheItem.Status.ERROR);

                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // The downloader's message is forwarded under the FILE extra. Without a
                    // message, broadcastError sends an empty FILE extra.
                    if (message != null && message.length() > 0) {
                        Intent error = new Intent();
                        error.setAction(BROADCAST_ERROR);
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.peldador.mp3surahpendekalquranlengkap.extra.FILE", message);
                        broadcastManager.sendBroadcast(error);
                    } else {
                        broadcastError();
                    }

                    boolean pend = (current || isPending(url));

                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    if (pend) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles save results, acting only on the file whose save is in flight, so results for any
     * other file name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.peldador.mp3surahpendekalquranlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // The check time is stamped with the time the save started, so a status change
                    // made while it ran still reads as changed.
                    lastCheckTime = savingTime;

                    Intent message = new Intent();
                    message.setAction(BROADCAST_SAVED);
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(message);

                    // Clearing the in-flight name lets startSaving accept this file name again.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            if ("com.peldador.mp3surahpendekalquranlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Unlike SAVED, lastCheckTime is left alone, so hasChanged stays true and the
                    // next saveIfChanged saves again.
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            if ("com.peldador.mp3surahpendekalquranlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // As with a cancel, the change timestamps are untouched, so the unsaved
                    // changes are still seen as pending.
                    broadcastError();

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles load results. Results with MERGE_AND_DELETE merge another file's map into the active
     * one; other results finish a load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.peldador.mp3surahpendekalquranlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge mode. The map the registry holds for the loaded file replaces the
                    // active map after the active items are merged into it. It is then registered
                    // under the current name and the loaded file is deleted. Example: with current
                    // "a" and loaded "b", the items of both end up stored as "a".
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // A file with the current name is never merged into itself; map stays null
                        // and the broadcast is ignored.
                        AudioCacheMap map = (!filename.equals(currentFilename) ? getCacheMap(filename) : null);
                        if (map != null) {
                            map.deleteListener = deleteListener;
                            map.statusListener = statusListener;
                            // Merging is skipped when the registry already hands back the active
                            // map object.
                            if (map != audioCache) {
                                if (audioCache != null) {
                                    map.merge(audioCache);
                                }
                            }
                            audioCache = map;
                            putCacheMap(currentFilename, audioCache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // The result of the deletion is not used; the file is also marked
                                // not found and removed from the registry below.
                                new DeleteFilesTask(new DeleteFilesTask.Listener() {
                                    @Override
                                    public void onFinished(boolean success) {
                                    }
                                }).execute(path);
                            }
                            // Records the merged file as not found in shared preferences, so
                            // isNotFound reports it from then on.
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheMaps != null) cacheMaps.remove(filename);
                            // Raising lastChangeTime makes hasChanged true, so the next
                            // saveIfChanged writes the merged map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if it is still for the current file.
                        // switchCache with merge true combines the map from the registry with the
                        // items held in memory.
                        if (filename.equals(currentFilename)) {
                            // If the registry has no map under this name, switchCache installs an
                            // empty one. Its loadCache call is skipped because loadingFilename
                            // still holds this name until it is cleared below.
                            switchCache(filename, true);

                            if (filename.equals(queuedFilename)) queuedFilename = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }

            // A cancel only reaches listeners if it is for the load in flight, which is then
            // cleared so a new load of that name can start.
            if ("com.peldador.mp3surahpendekalquranlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            // In merge mode a missing file is only recorded as not found. Otherwise a missing file
            // for the load in flight is reported as an error.
            if ("com.peldador.mp3surahpendekalquranlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // markNotFound ignores a null or empty name, so a broadcast without the extra
                    // changes nothing.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }

            // Errors during a merge are dropped silently. Only the load in flight is reported and
            // cleared.
            if ("com.peldador.mp3surahpendekalquranlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads that were tagged with a
     * cache file other than the active one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.peldador.mp3surahpendekalquranlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.peldador.mp3surahpendekalquranlengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filepath = intent.getStringExtra("com.peldador.mp3surahpendekalquranlengkap.extra.PATH");

                    // The autoplay extras arrive here because the downloader's extras were copied
                    // into the updater intent.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY,false)) {
                        PendingIntent pending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a URL this service still holds as pending releases a foreground count.
                    // Either way, listeners receive the DOWNLOADED broadcast.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(key, filepath);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key,filepath);
                    }
                }
                return;
            }

            // A cancel from the updater only releases the foreground count and broadcasts nothing.
            if ("com.peldador.mp3surahpendekalquranlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.peldador.mp3surahpendekalquranlengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // An updater error is handled like a cancel: the pending URL and its foreground count
            // are released and no error is broadcast.
            if ("com.peldador.mp3surahpendekalquranlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.peldador.mp3surahpendekalquranlengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Actions understood by onStartCommand. ACTION_START only makes sure the service is running.
     */
    public static final String ACTION_START = "com.peldador.mp3surahpendekalquranlengkap.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.peldador.mp3surahpendekalquranlengkap.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.peldador.mp3surahpendekalquranlengkap.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "com.peldador.mp3surahpendekalquranlengkap.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.peldador.mp3surahpendekalquranlengkap.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM = "com.peldador.mp3surahpendekalquranlengkap.AudioCache.action.SET_ITEM";

    /**
     * Extra keys shared with the downloader, saver, loader and updater services, and with callers
     * of this service.
     */
    public static final String EXTRA_FROM_URI = "com.peldador.mp3surahpendekalquranlengkap.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.peldador.mp3surahpendekalquranlengkap.extra.TO_PATH";
    public static final String EXTRA_FILENAME = "com.peldador.mp3surahpendekalquranlengkap.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.peldador.mp3surahpendekalquranlengkap.extra.MERGE_AND_DELETE";
    public static final String EXTRA_STATUS = "com.peldador.mp3surahpendekalquranlengkap.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.peldador.mp3surahpendekalquranlengkap.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUTOPLAY = "com.peldador.mp3surahpendekalquranlengkap.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.peldador.mp3surahpendekalquranlengkap.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.peldador.mp3surahpendekalquranlengkap.extra.OVERWRITE";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.peldador.mp3surahpendekalquranlengkap.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.peldador.mp3surahpendekalquranlengkap.extra.ONLY_IF_CHANGED";

    /**
     * Actions broadcast through the LocalBroadcastManager with CATEGORY_DEFAULT, so receiver
     * filters must include that category.
     */
    public static final String BROADCAST_DOWNLOADED = "com.peldador.mp3surahpendekalquranlengkap.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.peldador.mp3surahpendekalquranlengkap.AudioCache.broadcast.DOWNLOADING";

    public static final String BROADCAST_LOADED = "com.peldador.mp3surahpendekalquranlengkap.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.peldador.mp3surahpendekalquranlengkap.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.peldador.mp3surahpendekalquranlengkap.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.peldador.mp3surahpendekalquranlengkap.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.peldador.mp3surahpendekalquranlengkap.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DELETED = "com.peldador.mp3surahpendekalquranlengkap.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.peldador.mp3surahpendekalquranlengkap.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Process-wide registry of cache maps by file name. It is created on first put and is a
     * ConcurrentHashMap so it can be read from threads other than the main one.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Returns null for a null or empty name, for an unknown name, and before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String name) {
        if (name != null && name.length() > 0 && cacheMaps != null) return cacheMaps.get(name);
        return null;
    }
    /**
     * Passing a null map removes the entry; a null or empty name is ignored entirely.
     */
    public static void putCacheMap(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (map != null) {
                cacheMaps.put(name,map);
            }
            else {
                cacheMaps.remove(name);
            }
        }
    }

    /**
     * Not-found markers are stored in this preferences file under keys such as
     * "notfound_cache.dat" for a file named cache.dat.
     */
    private static final String PREF_FILENAME = "AudioCacheService";
    private static final String PREF_NOT_FOUND = "notfound_";
    /**
     * The name must not be null, since its length is read without a check; an empty name always
     * gives false.
     */
    static boolean isNotFound(Context context, String name) {
        boolean notFound = false;
        if (name.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
            if (pref != null) notFound = pref.getBoolean(PREF_NOT_FOUND + name, false);
        }
        return notFound;
    }
    /**
     * apply() writes the preference in the background and does not report failure.
     */
    private static void markNotFound(Context context, String name) {
        if (name != null && name.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOT_FOUND + name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The same id is used for the progress updates, so both write to one notification.
     */
    private static final int FOREGROUND_ID = R.id.audio_download_notification;

    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs whose download this service is tracking; null instead of empty.
     */
    private Set<String> pendingUrls;
    /**
     * Number of downloads keeping the service in the foreground; it is reset to zero rather than
     * going negative.
     */
    private int foregroundCount;

    /**
     * Each call counts one download. Calling startForeground again with the same id only replaces
     * the notification.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(FOREGROUND_ID,notification);
    }

    /**
     * File whose save is in flight, or "" when none; duplicate saves of this name are refused.
     */
    private String savingFilename;
    /**
     * Time the current save started; a completed save copies it into lastCheckTime.
     */
    private long savingTime;
    /**
     * File whose load is in flight, or "" when none.
     */
    private String loadingFilename;
    /**
     * Time of the latest change to the active map, such as a status change, merge or plain load.
     */
    private long lastChangeTime;
    /**
     * Start time of the last completed save; hasChanged compares the two.
     */
    private long lastCheckTime;

    /**
     * Given to every map this service installs, so deletions the map performs are turned into
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String url, String filepath, boolean success) {
            if (success) {
                broadcastDeleted(url, filepath);
            }
            else {
                broadcastErrorMessage(
                    url, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };
    /**
     * Created when the service object is built, before onCreate, which replaces it only if it is
     * null or the EMPTY sentinel.
     */
    AudioCacheMap audioCache = new AudioCacheMap(getCacheCapacity(),deleteListener);
    /**
     * Name of the file the active map is saved to and loaded from; "" until switchCache sets it.
     */
    String currentFilename = "";

    /**
     * Get cache capacity
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Each status change marks the map as changed for hasChanged, broadcasts the status name with
     * the item key, and forwards the change to outerListener when one is set.
     */
    private AudioCache.StatusListener statusListener = new AudioCache.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent message = new Intent();
            message.setAction(BROADCAST_STATUS_CHANGE);
            message.addCategory(Intent.CATEGORY_DEFAULT);
            message.putExtra(EXTRA_STATUS,status.name());
            message.putExtra("com.peldador.mp3surahpendekalquranlengkap.extra.FILE",key);
            broadcastManager.sendBroadcast(message);

            if (outerListener != null) outerListener.onStatusChanged(key, status);
        }
    };
    private AudioCache.StatusListener outerListener;
    private String queuedFilename = "";

    /**
     * Each receiver is null while unregistered; onCreate and onDestroy use that to register and
     * unregister each one only once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service, so bound clients can call its
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first because every receiver below registers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is quiet: low importance, hidden on the lock screen, and with no badge,
            // lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally already built a map; this covers a null map and the EMPTY
        // sentinel.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(getCacheCapacity(),deleteListener);
        }
        // Without this listener, status changes would neither be broadcast nor counted by
        // hasChanged.
        audioCache.statusListener = statusListener;

        // Each filter lists every action the matching receiver checks, plus CATEGORY_DEFAULT,
        // which every sender adds.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peldador.mp3surahpendekalquranlengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.peldador.mp3surahpendekalquranlengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.peldador.mp3surahpendekalquranlengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.peldador.mp3surahpendekalquranlengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.peldador.mp3surahpendekalquranlengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peldador.mp3surahpendekalquranlengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.peldador.mp3surahpendekalquranlengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.peldador.mp3surahpendekalquranlengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(this.saverReceiver, filter);
            // Starts with no save in flight, so the first startSaving is not refused.
            this.savingFilename = "";
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peldador.mp3surahpendekalquranlengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.peldador.mp3surahpendekalquranlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.peldador.mp3surahpendekalquranlengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.peldador.mp3surahpendekalquranlengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(this.loaderReceiver, filter);
            // Starts with no load in flight, so the first loadCache is not refused.
            this.loadingFilename = "";
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peldador.mp3surahpendekalquranlengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.peldador.mp3surahpendekalquranlengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.peldador.mp3surahpendekalquranlengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast reaches the service while it is torn
        // down.
        if (this.downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing the in-flight name means the final saveIfChanged below is not refused as a
            // duplicate, even though its SAVED result will no longer be received.
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Starts one last save of the current file if anything changed since the last completed
        // save.
        saveIfChanged();

        // The map may stay in the static registry after the service is gone, so its callbacks into
        // this service are detached.
        if (audioCache != null) {
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        audioCache = null;

        super.onDestroy();
    }

    /**
     * Built once and reused; callers only change the text and progress before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Lazily creates the set that isPending and the receivers treat as empty when null.
     */
    private void addPending(String url) {
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. Every path returns START_NOT_STICKY, so the system does not
     * restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (!action.equals(ACTION_START)) {

            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name falls back to the current one; if both are empty, startSaving
                // does nothing.
                if ((filename == null || filename.length() == 0) &&
                        (currentFilename != null && currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
                boolean if_changed = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the
                // last completed save started.
                if (!if_changed || hasChanged()) {
                    saveCache(filename);
                }
                return START_NOT_STICKY;
            }

            if (action.equals(ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The same fallback as for saving; an empty name leaves loadCache with nothing to
                // do.
                if ((filename == null || filename.length() == 0) &&
                        (currentFilename != null && currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
                loadCache(filename);
                return START_NOT_STICKY;
            }

            if (action.equals(ACTION_SET_ITEM)) {
                return START_NOT_STICKY;
            }

            // The autoplay PendingIntent is optional and is passed along only when present.
            if (action.equals(ACTION_DOWNLOAD)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
                PendingIntent autoplay_intent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                downloadFile(url,overwrite,autoplay,autoplay_intent);
                return START_NOT_STICKY;
            }

            // Deletion runs asynchronously, and its outcome arrives as a DELETED or ERROR
            // broadcast.
            if (action.equals(ACTION_DELETE)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);

                deleteCachedFile(url);
                return START_NOT_STICKY;
            }

        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Saves the active map under the given name, which may differ from currentFilename.
     */
    void saveCache(String filename) {
        startSaving(filename, audioCache);
    }
    /**
     * The map is registered under the file name because the saver intent carries only the name. A
     * second save of a name already being saved is refused until a result broadcast clears
     * savingFilename.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 &&
                map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            AudioCacheService.putCacheMap(filename, map);
            savingFilename = filename;
            // Stamped before the save starts, so a change that arrives while it runs keeps
            // hasChanged true afterwards.
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this,intent);
        }
    }
    /**
     * Always saves the active map under the current file name, and only if something changed.
     */
    private void saveIfChanged() {
        if (hasChanged()) startSaving(currentFilename, audioCache);
    }

    /**
     * A load of the name already being loaded is ignored. Loading uses a plain startService, not a
     * foreground start.
     */
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }
    /**
     * Makes filename the active cache file. An unknown name gets a fresh empty map and a load from
     * disk; a registered map is reused, and with merge set the items in memory are merged into it.
     */
    void switchCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // The empty map is registered and made active at once, so downloads can be tracked
            // while the load runs.
            audioCache = new AudioCacheMap(getCacheCapacity(),deleteListener);
            audioCache.statusListener = statusListener;
            putCacheMap(filename,audioCache);

            loadCache(filename);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (merge) {
                // Merging is skipped when the registered map is already the active one, so a map
                // is never merged into itself.
                if (audioCache != null && map != audioCache) {
                    map.merge(audioCache);
                }
            }
            audioCache = map;
        }
        // Set last. The loader receiver accepts a plain LOADED broadcast only for this name, and
        // downloads are tagged with it.
        currentFilename = filename;
    }

    private boolean hasChanged() {
        // Changes are tracked by time. For example, a status change at 5000 after the last
        // completed save started at 4000 reads as changed.
        return lastChangeTime > lastCheckTime;
    }

    /**
     * Tells listeners that the named cache file is now active or merged in.
     */
    void broadcastLoaded(String filename) {
        Intent message = new Intent();
        message.setAction(BROADCAST_LOADED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(message);
    }

    void broadcastCancelled(String filename) {
        Intent message = new Intent();
        message.setAction(BROADCAST_CANCELLED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(message);
    }

    /**
     * Sends an error with an empty FILE extra, used when there is no URL or message to report.
     */
    void broadcastError() {
        Intent message = new Intent();
        message.setAction(BROADCAST_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.peldador.mp3surahpendekalquranlengkap.extra.FILE", "");
        broadcastManager.sendBroadcast(message);
    }

    /**
     * Carries the URL in the FILE extra and the text in ERROR_MESSAGE, unlike the downloader error
     * path, which puts its message in FILE.
     */
    void broadcastErrorMessage(String url, String message) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        error.putExtra("com.peldador.mp3surahpendekalquranlengkap.extra.FILE", url);
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Null-safe: a null URL or a null set both give false.
     */
    boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    void broadcastDownloaded(String url, String filepath) {
        Intent message = new Intent();
        message.setAction(BROADCAST_DOWNLOADED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FROM_URI, url);
        message.putExtra(EXTRA_TO_PATH, filepath);
        broadcastManager.sendBroadcast(message);
    }

    void broadcastDeleted(String url, String filepath) {
        Intent message = new Intent();
        message.setAction(BROADCAST_DELETED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FROM_URI, url);
        message.putExtra(EXTRA_TO_PATH,filepath);
        broadcastManager.sendBroadcast(message);
    }

    /**
     * Sent when a download request finds the file already on disk, in place of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String url, String filepath) {
        Intent message = new Intent();
        message.setAction(BROADCAST_ALREADY_IN_CACHE);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FROM_URI, url);
        message.putExtra(EXTRA_TO_PATH,filepath);
        broadcastManager.sendBroadcast(message);
    }

    /**
     * These setters do nothing once onDestroy has cleared the map.
     */
    public void setItemFlag(String key, boolean flag) {
        if (audioCache != null) {
            audioCache.setItemFlag(key, flag);
        }
    }
    public void setItemStatus(String key, CacheItem.Status status) {
        if (audioCache != null) {
            audioCache.setItemStatus(key, status);
        }
    }
    public void setItemProgress(String key, int position) {
        if (audioCache != null) {
            audioCache.setItemProgress(key, position);
        }
    }
    public void setItemProgressStatus(String key, int position, CacheItem.Status status) {
        if (audioCache != null) {
            audioCache.setItemProgressStatus(key, position, status);
        }
    }

    /**
     * Queues a download that keeps an existing file and does not autoplay.
     */
    public boolean queueDownload(String url) {
        return downloadFile(url,false,false,null);
    }

    /**
     * Returns true if the URL is already pending, already on disk, or a download was started. It
     * returns false when there is no map, the URL is null or empty, or storage is unavailable.
     */
    public boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(url)) {
            // already pending
            return true;
        }

        if (audioCache != null && url != null && url.length() > 0) {
            // A file that is flagged as cached but missing from disk falls through and is
            // downloaded again.
            if (!overwrite && audioCache.isFileCached(url)) {
                String filepath = audioCache.getFilePath(url);
                File file = new File(filepath);
                if (file.exists()) {
                    // The item is set to READY and no foreground count is taken, since nothing is
                    // downloaded.
                    audioCache.setItemStatus(url,CacheItem.Status.READY);

                    broadcastAlreadyInCache(url,filepath);
                    return true;
                }
            }

            if (StorageUtils.isAvailable()) {
                // Marked QUEUED before its path is assigned and the downloader is started.
                audioCache.setItemStatus(url,CacheItem.Status.QUEUED);

                (new File(audioCache.getDirectory())).mkdirs();
                // The generated path is stored on the item and then read back for the intent, so
                // the downloader writes exactly where the map expects.
                String filepath = audioCache.makeFilePath(url);
                audioCache.setItemPath(url,filepath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_TO_PATH, audioCache.getFilePath(url));
                intent.putExtra("com.peldador.mp3surahpendekalquranlengkap.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY,autoplay);
                // FileDownloaderReceiver compares this tag with currentFilename to decide whether
                // the result belongs to the active cache.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,currentFilename);
                intent.putExtra("com.peldador.mp3surahpendekalquranlengkap.extra.TIMESTAMP",System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT,pendingIntent);
                }
                // The caller's overwrite choice also tells the downloader to replace a file on disk.
                intent.putExtra(EXTRA_OVERWRITE, overwrite);
                // Tells the downloader to reject responses of type text/html.
                ArrayList<String> mime_types = new ArrayList<>();
                mime_types.add("text/html");
                intent.putStringArrayListExtra("com.peldador.mp3surahpendekalquranlengkap.extra.UNACCEPTABLE_MIME_TYPES",mime_types);
                // The foreground count is taken only where a download is really started.
                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                // The foreground count is raised before the downloader starts, so its completion
                // broadcast always has a count to release.
                startForegroundNotification(notification);
                startService(intent);

                // From here on, isPending makes repeated requests for this URL return true without
                // starting a second download.
                addPending(url);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true whenever a cached item's entry is handled, even though the file itself is
     * deleted later; the outcome arrives as a broadcast. It returns false if the map is gone, the
     * URL is empty, storage is unavailable or the item is not flagged as cached.
     */
    public boolean deleteCachedFile(final String url) {
        if (audioCache != null && url != null && url.length() > 0 && StorageUtils.isAvailable() && audioCache.isFileCached(url)) {
            final String filepath = audioCache.getFilePath(url);
            if (filepath != null && filepath.length() > 0) {
                if ((new File(filepath)).exists()) {
                    new DeleteFilesTask(new DeleteFilesTask.Listener() {
                        @Override
                        public void onFinished(boolean success) {
                            if (success) {
                                // Runs when the delete task finishes and uses whatever map is
                                // active at that time.
                                audioCache.setItemFlag(url,false);
                                audioCache.setItemStatus(url, CacheItem.Status.READY);

                                broadcastDeleted(url, filepath);
                            }
                            else {
                                broadcastErrorMessage(
                                    url, getString(R.string.unable_to_delete_file, filepath));
                            }
                        }
                    }).execute(filepath);
                }
                else {
                    // The file is already gone, so the item is cleared at once without a DELETED
                    // broadcast.
                    audioCache.setItemFlag(url,false);
                    audioCache.setItemStatus(url, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * These accessors return empty values instead of failing once the map has been cleared by
     * onDestroy.
     */
    public String getCacheDirectory() {
        if (audioCache != null) return audioCache.getDirectory();
        return "";
    }

    public CacheItem getCacheItem(String name) {
        if (audioCache != null) return audioCache.getItem(name);
        // Returns an empty item, not null, when there is no map.
        return CacheItem.emptyItem();
    }
    public boolean hasItem(String name) {
        if (audioCache != null) return audioCache.hasItem(name);
        return false;
    }
    public boolean isFileCached(String name) {
        if (audioCache != null) return audioCache.isFileCached(name);
        return false;
    }
    public String getFilePath(String name) {
        if (audioCache != null) return audioCache.getFilePath(name);
        return "";
    }
    public String getItemKey(String filename) {
        if (audioCache != null) return audioCache.getItemKey(filename);
        return "";
    }

}
