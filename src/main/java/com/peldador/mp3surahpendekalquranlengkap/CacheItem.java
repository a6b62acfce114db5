/*
 * A mutable record whose defaults are no path, not downloaded, READY and progress 0. emptyItem
 * returns a new instance each call, so callers never share one.
 */
package com.peldador.mp3surahpendekalquranlengkap;

/**
 * One cached url: its file path, whether the file is downloaded, its status and its progress
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem emptyItem() {
        return new CacheItem();
    }
}
