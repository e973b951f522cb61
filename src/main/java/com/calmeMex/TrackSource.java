/*
 * Resolves an item to a playable location synchronously on the caller's thread and reports through
 * a listener. The cache wins, then an existing file, then the URL while a non-loopback interface
 * is up. Every call ends in exactly one onResult, preceded by onError on failure.
 */
package com.calmeMex;

import android.content.Context;

import java.io.File;

/**
 * Finds what to play for a track: its cached copy, else its file, else its URL while the network
 * is up (handed to the cache too, for the next time).
 */
final class TrackSource {
    interface TrackSourceListener {
        void onResult(TrackResult result);

        void onError(String errorMessage, int errorCode);
    }

    private final Context context;
    // null until the cache service is bound
    private final CacheService cache;

    TrackSource(Context context, CacheService cache) {
        this.context = context;
        this.cache = cache;
    }

    /**
     * Tells the listener the result; after an error (-1: the file is missing, -3: no network for
     * the URL), the result is null.
     */
    void load(AudioItem item, TrackSourceListener listener) {
        // Checked first even for file tracks, so a cached path wins over the item's own location.
        if ((cache != null) && cache.isCached(item.location)) {
            listener.onResult(new TrackResult(cache.getCachedPath(item.location)));
            return;
        }
        if (AudioItem.TRACK_TYPE_FILE.equals(item.trackType)) {
            if (new File(item.location).exists()) {
                listener.onResult(new TrackResult(item.location));
                return;
            }
            listener.onError(context.getString(R.string.file_not_found, item.location), -1);
        } else if (NetworkUtils.isAvailable()) {
            if (cache != null) {
                // The URL is played directly while its download is queued; PlayerTest sees the
                // cache item QUEUED right after the tap.
                cache.downloadWithDefaults(item.location);
            }
            listener.onResult(new TrackResult(item.location));
            return;
        } else {
            listener.onError(context.getString(R.string.no_network), -3);
        }
        // Reached only after an onError, so on failure listeners get both calls.
        listener.onResult(null);
    }
}
