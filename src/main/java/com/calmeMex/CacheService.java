/*
 * Declares the calls a bound client makes on the audio cache, and the listener through which
 * status changes come back.
 */
package com.calmeMex;

/**
 * The audio cache as a bound caller sees it.
 */
public interface CacheService {
    interface CacheEventListener {
        /**
         * Receives the URI whose status changed and its new status, as AudioCacheMap.setStatus
         * reports them.
         */
        void onStatusChanged(String file, CacheItem.Status status);
    }

    void setListener(CacheEventListener listener);

    boolean isCached(String uri);

    String getCachedPath(String uri);

    boolean downloadWithDefaults(String uri);

    void setCurrentFile(String filename);
}
