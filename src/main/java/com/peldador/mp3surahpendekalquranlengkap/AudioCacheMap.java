/*
 * Keeps each url's CacheItem in an access-ordered map guarded by the object's own lock, so reads
 * update recency and eviction happens inside the same lock during a put. Setters create an item on
 * first use, and only setItemStatus tells the status listener, after the lock is released. write
 * and read turn the whole map into a stream of fields, and merge reuses them to copy one map into
 * another. Evicted items have their files deleted on a background task that reports to the delete
 * listener.
 */
package com.peldador.mp3surahpendekalquranlengkap;

import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map of url to CacheItem holding at most its capacity. Adding an item past the capacity drops
 * the least recently used one and deletes its file. Every member may be called from any thread.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String url, String filepath, boolean success);
    }

    /**
     * Capacity 0 means every put evicts the new entry at once. Setters act on an item the map no
     * longer holds, so nothing sticks and every getter returns an empty item. Its new items have
     * no path, so no file is ever deleted.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile DeleteListener deleteListener;
    volatile AudioCache.StatusListener statusListener;

    private final int capacity;
    /**
     * The third argument selects access order: get and put move an entry to the end, so iteration
     * runs from least to most recently used. getItem counts as a use while hasItem does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called by put after inserting, and returning true removes the eldest. With capacity
            // 2 and items a, b, adding c makes size 3, so a is dropped and its file deleted.
            if (size() <= capacity) return false;
            deleteFile(eldest.getKey(), eldest.getValue().path);
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(final String url, final String path) {
        // Items without a path, such as newly created ones, and paths with no file start no task,
        // so the listener only hears about attempted deletions.
        if (path.length() > 0 && new File(path).exists()) {
            new DeleteFilesTask(new DeleteFilesTask.Listener() {
                @Override
                public void onFinished(boolean success) {
                    // Read once into a local, so a concurrent change between the null check and
                    // the call cannot cause a NullPointerException.
                    DeleteListener listener = deleteListener;
                    if (listener != null) listener.onDeleted(url, path, success);
                }
            }).execute(path);
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A missing key gives a fresh empty item that is not stored, so changing it changes nothing in
     * the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.emptyItem();
    }

    public synchronized boolean isFileCached(String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    /**
     * The key of the item whose file has that name or path, "" when none
     */
    public synchronized String getItemKey(String filename) {
        // Iterating does not count as access, so this scan leaves the order alone. When several
        // items share a file name, the first in least-recently-used order wins.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            String path = entry.getValue().path;
            if (path.equals(filename) || new File(path).getName().equals(filename)) return entry.getKey();
        }
        return "";
    }

    /**
     * Creates and stores an item on first use, and that put may evict the eldest entry. Callers
     * hold the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener runs outside the lock, so other threads can use the map while it works.
        AudioCache.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        item(key).downloaded = flag;
    }

    public synchronized void setItemProgress(String key, int position) {
        item(key).progress = position;
    }

    /**
     * Two separate lock holds, so another thread can see the new progress before the new status.
     */
    public void setItemProgressStatus(String key, int position, CacheItem.Status status) {
        setItemProgress(key, position);
        setItemStatus(key, status);
    }

    public synchronized void setItemPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * The folder on external storage where audio files are kept
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "mp3surahpendekalquranlengkap").getPath();
    }

    /**
     * A path in getDirectory() named after the url's last path segment
     */
    public String makeFilePath(String url) {
        // For example, a url ending in /audio/001.mp3 gives getDirectory()/001.mp3.
        return new File(getDirectory(), Uri.parse(url).getLastPathSegment()).getPath();
    }

    /**
     * Takes in copies of the other map's items; where both hold a url, the other map's item wins
     */
    public void merge(AudioCacheMap other) {
        // Copies through bytes so the two locks are never held together: write locks other and
        // finishes, then read locks this. Keys already here are overwritten and become most
        // recent.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            other.write(bytes);
            read(new ByteArrayInputStream(bytes.toByteArray()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the item count, then each item's key, path, flag, status and progress, least
     * recently used first
     */
    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            // Stored by enum name, so renaming a Status makes older files unreadable while
            // reordering the constants does not.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * Reads the items that write wrote into this map. Anything else is an IOException.
     */
    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // A negative count is rejected at once. Other bad data fails later as an EOF, bad UTF or
        // an unknown status name.
        int count = in.readInt();
        if (count < 0) throw new IOException("Not an audio cache map");
        try {
            for (int i = 0; i < count; i++) {
                // item() moves an existing key to most recent and may evict the eldest, so reading
                // more than capacity items drops those read first and deletes their files. Items
                // read before a failure stay in the map.
                CacheItem item = item(in.readUTF());
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not an audio cache map", e);
        }
    }
}
