/*
 * Picks a local file for a track, reads its artist, album and year on a new thread, and posts the
 * outcome through a main-looper handler. The callback, the fallback info runnable and the error
 * runnable therefore all run on the main thread. Every load call starts its own thread and its own
 * retriever.
 */
package com.calmeMex;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Reads a track's tags on a worker thread from its local file (the cached copy for a URL) and
 * hands them to the callback on the main thread.
 */
final class InfoSource {
    private final Audioplayer_Activity player;
    // null until the cache service is bound
    private final CacheService cache;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    InfoSource(Audioplayer_Activity player, CacheService cache) {
        this.player = player;
        this.cache = cache;
    }

    /**
     * With no local file, the item's own info is shown; when the file cannot be read, an error.
     */
    void load(final AudioItem item, final InfoCallback callback) {
        // Stays null for a URL that is not cached, or when no cache was given; a file track is
        // read in place, never through the cache.
        String path = null;
        if (AudioItem.TRACK_TYPE_FILE.equals(item.trackType)) {
            path = item.location;
        } else if ((cache != null) && cache.isCached(item.location)) {
            path = cache.getCachedPath(item.location);
        }
        // A missing file is caught here, so it never reaches the worker thread or the error
        // runnable.
        if ((path == null) || !new File(path).exists()) {
            mainThread.post(new Audioplayer_Activity_TrackInfoRunnable(player, item));
            return;
        }
        final String file = path;
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // Metadata is null only when all three tags are absent; otherwise each absent tag
                // becomes "", so artist "Artist", no album and year "1999" give ("Artist", "",
                // "1999").
                final TrackMetadata metadata = ((artist == null) && (album == null) && (year == null))
                        ? null : new TrackMetadata(artist == null ? "" : artist, album == null ? "" : album,
                                year == null ? "" : year);
                mainThread.post(() -> callback.onInfoReceived(metadata));
            } catch (RuntimeException e) {
                // A file the retriever cannot read surfaces as a runtime exception, and the
                // callback is then never called.
                mainThread.post(new Audioplayer_Activity_ErrorRunnable(player));
            } finally {
                try {
                    // Runs on every path, so the retriever is freed after an error too.
                    retriever.release();
                } catch (IOException e) {
                    // nothing more to free
                }
            }
        }, "InfoSource").start();
    }
}
