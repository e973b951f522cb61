/*
 * A mutable record of one URI's path, download flag, status and progress, which AudioCacheMap
 * changes under its lock.
 */
package com.calmeMex;

/**
 * The state of one URI in an audio cache map.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    // the local file that holds, or will hold, the download; empty while there is none
    String path = "";
    boolean downloaded;
    Status status = Status.READY;
    int progress;

    /**
     * A new object on each call, so a caller that changes it affects no other item.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
