/*
 * Robolectric tests that drive AudioCacheService through intents and its bound interface against a
 * local HTTP server. They then check its broadcasts, item statuses, notifications and private
 * cache files. Each test gets a fresh server and Host in setUp, and the server's three paths give
 * a counted audio reply, an HTML reply and a reply that stalls halfway until release is counted
 * down. Helpers build service intents and an autoplay PendingIntent, and read cache files straight
 * from storage so tests can compare memory with disk.
 */
package com.peldador.mp3surahpendekalquranlengkap;

import static com.peldador.mp3surahpendekalquranlengkap.AudioCacheService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Extra read from error broadcasts in failedDownloadsReportErrors, distinct from
     * EXTRA_ERROR_MESSAGE, which deletesCachedFile reads.
     */
    private static final String FILE = "com.peldador.mp3surahpendekalquranlengkap.extra.FILE";

    private HttpServer server;
    private Host host;
    /**
     * Counts /audio/ requests within one test, so each reply differs and a real second download
     * can be told apart from a cached one.
     */
    private int hits;
    /**
     * Holds the /slow/ handler after its first half. It is counted down in
     * stoppedDownloadIsCancelled and again in tearDown, where the extra count is harmless.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads the actual one back, so tests
        // never clash over a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/", exchange -> {
            // Pre-increment makes the first reply "audio 1", seven bytes, which
            // downloadsUrlIntoCache expects as both progress and total.
            byte[] body = ("audio " + ++hits).getBytes();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/page/", exchange -> {
            // The parameter after the semicolon is stripped by FileDownloader before it compares
            // the type.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        server.createContext("/slow/", exchange -> {
            // Declares 16384 bytes but sends 8192, then waits up to ten seconds for release. This
            // keeps the download in progress so it can be stopped mid-stream.
            exchange.sendResponseHeaders(200, 16384);
            exchange.getResponseBody().write(new byte[8192]);
            exchange.getResponseBody().flush();
            try {
                release.await(10, TimeUnit.SECONDS);
                exchange.getResponseBody().write(new byte[8192]);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        // Lets a /slow/ handler still waiting return at once rather than sit out its ten seconds.
        release.countDown();
        host.close();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String action) {
        return new Intent(host.app, AudioCacheService.class).setAction(action);
    }

    private Intent download(String url) {
        return action(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url);
    }

    private PendingIntent autoplay() {
        // Sending this broadcasts an "autoplay" intent on the app context, where Robolectric
        // records it for autoplaySent.
        return PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplaySent() {
        // Looks only at the newest recorded broadcast, so a later broadcast would hide an earlier
        // autoplay.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        return !sent.isEmpty() && "autoplay".equals(sent.get(sent.size() - 1).getAction());
    }

    private String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    private void switchTo(String filename) throws Exception {
        host.service.switchCache(filename, false);
        host.await(BROADCAST_ERROR);
    }

    /**
     * Reads the private file into a fresh map, so assertions check what reached disk rather than
     * the service's memory.
     */
    private AudioCacheMap readFile(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(getCacheCapacity(), null);
        map.read(host.app.openFileInput(filename));
        return map;
    }

    @Test
    public void startsAndBinds() {
        // The bound service must be the very instance that was started, and the channel must exist
        // at low importance.
        assertEquals(host.services.get(AudioCacheService.class.getName()).get(), host.service);
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("audio_cache").getImportance());
    }

    @Test
    public void downloadsUrlIntoCache() throws Exception {
        final List<Notification> shown = new ArrayList<>();
        final NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        IntentFilter filter = new IntentFilter("com.peldador.mp3surahpendekalquranlengkap.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Captures the download notification at each PROGRESS broadcast, so the last capture holds
        // the final byte count. The filter lists CATEGORY_DEFAULT because every BackgroundService
        // message carries it.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, filter);
        switchTo("downloads");
        String url = url("/audio/001.mp3");

        host.start(download(url).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay()));
        String path = host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);

        assertEquals(new File(host.service.getCacheDirectory(), "001.mp3").getPath(), path);
        assertEquals("audio 1", new String(Files.readAllBytes(new File(path).toPath())));
        assertEquals(path, host.await(BROADCAST_DOWNLOADING).getStringExtra(EXTRA_TO_PATH));
        // The complete status sequence of a fresh download, in the order the statuses were set.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), host.statuses(url));
        assertTrue(host.service.isFileCached(url));
        Notification progress = shown.get(shown.size() - 1);
        assertEquals("001.mp3", progress.extras.getString(Notification.EXTRA_TEXT));
        // Seven because the first /audio/ reply is "audio 1": bytes read and Content-Length both
        // reach the notification.
        assertEquals(7, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(7, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(autoplaySent());
        // The service went foreground with the download notification and left the foreground once
        // the download finished.
        assertEquals(R.id.audio_download_notification, shadowOf(host.service).getLastForegroundNotificationId());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        // The finished download also saves the current file "downloads", which readFile confirms
        // from disk.
        host.await(BROADCAST_SAVED);
        assertTrue(readFile("downloads").isFileCached(url));
    }

    @Test
    public void cachedUrlIsReportedUnlessOverwritten() throws Exception {
        String url = url("/audio/002.mp3");
        host.start(download(url));
        host.await(BROADCAST_DOWNLOADED);

        // Same url again: the file exists, so no request reaches the server, which the "audio 2"
        // below proves, and the status returns to READY.
        host.start(download(url));
        assertEquals(url, host.await(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_FROM_URI));
        assertEquals("READY", last(host.statuses(url)));
        assertTrue(shadowOf(host.service).isForegroundStopped());

        // Overwrite fetches again as the second server hit, hence "audio 2" replacing "audio 1".
        host.start(download(url).putExtra(EXTRA_OVERWRITE, true));
        String path = host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        assertEquals("audio 2", new String(Files.readAllBytes(new File(path).toPath())));

        // With external storage gone, queueDownload refuses and the service does not stay in the
        // foreground.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(host.service.queueDownload(url("/audio/003.mp3")));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsReportErrors() throws Exception {
        // No context serves /missing/, so the server answers 404 and the FILE extra carries that
        // code.
        String missing = url("/missing/004.mp3");
        host.start(download(missing));
        assertTrue(host.await(BROADCAST_ERROR).getStringExtra(FILE).contains("404"));
        assertEquals("ERROR", last(host.statuses(missing)));

        String page = url("/page/005.mp3");
        // The HTML reply passes the 200 check but fails on content type, so nothing is left at the
        // item's path.
        host.start(download(page));
        assertTrue(host.await(BROADCAST_ERROR).getStringExtra(FILE).contains("text/html"));
        assertEquals("ERROR", last(host.statuses(page)));
        assertFalse(new File(host.service.getFilePath(page)).exists());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void stoppedDownloadIsCancelled() throws Exception {
        final String url = url("/slow/006.mp3");
        host.start(download(url));
        host.await(BROADCAST_DOWNLOADING);

        // Stopping FileDownloader sets cancelled while the handler waits. release lets the pending
        // read return, then the loop sees cancelled, deletes the .part file and broadcasts
        // CANCELLED.
        host.stop(FileDownloader.class);
        release.countDown();
        host.until(() -> host.statuses(url).contains("CANCELLED"));

        String path = host.service.getFilePath(url);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void deletesCachedFile() throws Exception {
        String url = url("/audio/007.mp3");
        host.start(download(url));
        String path = host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);

        host.start(action(ACTION_DELETE).putExtra(EXTRA_FROM_URI, url));
        // DELETED carries the removed path, and afterwards the item is uncached and back to READY.
        assertEquals(path, host.await(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(host.service.isFileCached(url));
        assertEquals("READY", last(host.statuses(url)));

        // A directory that holds a file cannot be deleted
        File folder = new File(host.service.getCacheDirectory(), "008");
        assertTrue(new File(folder, "inside").mkdirs());
        host.service.audioCache.setItemPath("folder", folder.getPath());
        host.service.setItemFlag("folder", true);
        // deleteCachedFile returns true as the deletion starts. File.delete then fails on the
        // non-empty folder, so an error naming the path arrives later and the flag stays set.
        assertTrue(host.service.deleteCachedFile("folder"));
        assertTrue(host.await(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains(folder.getPath()));
        assertTrue(host.service.isFileCached("folder"));
    }

    @Test
    public void savedCacheLoadsBackInNewService() throws Exception {
        switchTo("saved");
        host.service.setItemProgressStatus("u", 42, CacheItem.Status.DOWNLOADED);
        host.service.setItemFlag("u", true);
        host.start(action(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "saved"));
        assertEquals("saved", host.await(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));

        // Cleared so only services started by the next request are seen.
        host.started.clear();
        // Nothing changed since the last save, so an only-if-changed save starts no
        // AudioCacheSaver.
        host.start(action(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true));
        host.run();
        assertFalse(host.started.contains(AudioCacheSaver.class.getName()));

        host.close();
        // Registrations go through static methods and outlive the closed Host. Clearing this one
        // forces the new service to read "saved" from disk.
        AudioCacheService.putCacheMap("saved", null);
        host = new Host();
        host.service.switchCache("saved", false);
        host.await(BROADCAST_LOADED);
        CacheItem item = host.service.getCacheItem("u");
        assertEquals(42, item.progress);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
    }

    @Test
    public void reloadsCurrentFileAndRefusesUnreadableOne() throws Exception {
        switchTo("reload");
        host.service.setItemStatus("saved", CacheItem.Status.QUEUED);
        host.service.setItemStatus("newer", CacheItem.Status.QUEUED);
        host.start(action(ACTION_SAVE_CACHE));
        host.await(BROADCAST_SAVED);
        host.service.setItemStatus("newer", CacheItem.Status.ERROR);

        // An empty filename reloads the current file, as the broadcast naming "reload" shows.
        host.start(action(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, ""));
        assertEquals("reload", host.await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertEquals(CacheItem.Status.QUEUED, host.service.getCacheItem("saved").status);
        // "saved" keeps its status from the file while "newer" keeps the ERROR set after the save,
        // so reloading does not undo later changes in memory.
        assertEquals(CacheItem.Status.ERROR, host.service.getCacheItem("newer").status);

        try (OutputStream out = host.app.openFileOutput("unreadable", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }
        // After switching to a file that read rejects, none of the previous file's items remain.
        switchTo("unreadable");
        assertFalse(host.service.hasItem("saved"));
    }

    @Test
    public void mergesOldCacheFileAndDeletesIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(getCacheCapacity(), null);
        old.setItemStatus("old", CacheItem.Status.DOWNLOADED);
        old.setItemStatus("both", CacheItem.Status.ERROR);
        try (OutputStream out = host.app.openFileOutput("old", Context.MODE_PRIVATE)) {
            old.write(out);
        }
        switchTo("current");
        // The current map now holds "both" as READY while the old file holds it as ERROR.
        host.service.setItemStatus("both", CacheItem.Status.READY);

        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA_FILENAME, "old").putExtra(EXTRA_MERGE_AND_DELETE, true));
        assertEquals("old", host.await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertEquals(CacheItem.Status.DOWNLOADED, host.service.getCacheItem("old").status);
        // Where both hold a key the current map's item stays, while keys found only in the old
        // file are added.
        assertEquals(CacheItem.Status.READY, host.service.getCacheItem("both").status);
        assertTrue(AudioCacheService.isNotFound(host.app, "old"));
        // Deletion of the old file finishes later than the LOADED broadcast, so the test polls for
        // it.
        host.until(() -> !host.app.getFileStreamPath("old").exists());
    }

    @Test
    public void downloadTaggedWithAnotherFileUpdatesThatFile() throws Exception {
        switchTo("a");
        host.service.setItemStatus("other", CacheItem.Status.READY);
        host.start(action(ACTION_SAVE_CACHE));
        host.await(BROADCAST_SAVED);
        String url = url("/audio/009.mp3");
        host.start(download(url).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay()));
        // Switching to "b" and dropping the "a" registration mid-download leaves the result only
        // one way to reach "a": reading and rewriting its file, as AudioCacheUpdater does when no
        // map is registered.
        host.service.switchCache("b", false);
        AudioCacheService.putCacheMap("a", null);

        String path = host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        assertTrue(new File(path).exists());
        AudioCacheMap a = readFile("a");
        assertTrue(a.isFileCached(url));
        assertEquals(path, a.getFilePath(url));
        assertTrue(a.hasItem("other"));
        // The url never enters the current map "b", yet autoplay still fires.
        assertFalse(host.service.hasItem(url));
        assertTrue(autoplaySent());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void setsAndReadsItems() throws Exception {
        switchTo("items");
        host.service.audioCache.setItemPath("k", "/music/010.mp3");
        host.service.setItemFlag("k", true);
        host.service.setItemProgressStatus("k", 3, CacheItem.Status.DOWNLOADING);
        host.run();
        // Only setItemStatus notifies the status listener; the path, flag and progress setters
        // record nothing, so one status is seen.
        assertEquals(Arrays.asList("DOWNLOADING"), host.statuses("k"));
        // Found by bare file name, which getItemKey matches against the last part of each stored
        // path.
        assertEquals("k", host.service.getItemKey("010.mp3"));
        assertEquals("/music/010.mp3", host.service.getFilePath("k"));
        assertEquals(3, host.service.getCacheItem("k").progress);
        assertEquals("", host.service.getCacheItem("none").path);

        // The status change marks the cache changed, so a save only if changed goes ahead
        host.start(action(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true));
        host.await(BROADCAST_SAVED);
    }

    @Test
    public void dropsLeastRecentlyUsedItemPastCapacity() throws Exception {
        File file = new File(host.service.getCacheDirectory(), "old.mp3");
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        host.service.setItemStatus("used", CacheItem.Status.READY);
        host.service.audioCache.setItemPath("old", file.getPath());
        host.service.setItemFlag("old", true);
        // Reading "used" counts as a use in the access-ordered map, so "old" becomes least
        // recently used although it was added second.
        host.service.getCacheItem("used");

        // Adds capacity minus one items, bringing the total to capacity plus one. With capacity 3,
        // "used", "old", "u2" and "u3" make four, so "old" is dropped and its file deleted.
        for (int i = 2; i <= getCacheCapacity(); i++) host.service.setItemStatus("u" + i, CacheItem.Status.READY);
        Intent deleted = host.await(BROADCAST_DELETED);

        assertEquals("old", deleted.getStringExtra(EXTRA_FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(host.service.hasItem("old"));
        assertTrue(host.service.hasItem("used"));
    }

    @Test
    public void destroySavesChangedCacheAndUnregisters() throws Exception {
        switchTo("stopped");
        host.service.setItemStatus("u", CacheItem.Status.QUEUED);

        // Destroying the service saves the changed cache; the file appears later, so the test
        // polls for it.
        host.stop(AudioCacheService.class);
        host.until(() -> host.app.getFileStreamPath("stopped").exists());

        // Sent after destroy, this DOWNLOADING message must leave the statuses unchanged, showing
        // the service no longer listens for FileDownloader broadcasts.
        Intent downloading = new Intent("com.peldador.mp3surahpendekalquranlengkap.FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, "u").putExtra(EXTRA_AUDIO_CACHE_FILENAME, "stopped");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(downloading);
        host.run();
        assertEquals(Arrays.asList("QUEUED"), host.statuses("u"));
    }
}
