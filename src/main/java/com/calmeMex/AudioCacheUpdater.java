/*
 * Marks one URI as downloaded in a cache map and saves it, one request at a time on an
 * IntentService worker thread, running in the foreground. The map registered with
 * AudioCacheService comes first, so the in-memory map and the file agree. Failing that the file is
 * read, and a missing file starts an empty map at the default size. A map read or created here is
 * written but not registered.
 */
package com.calmeMex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records KEY as downloaded at PATH in the cache map file AUDIO_CACHE_FILENAME (the registered map
 * of that name, else the file, else a new map), writes the file, and answers SAVED, CANCELLED
 * (stopped before it was written) or ERROR, with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheUpdater.broadcast.";
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheSaver.EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // Only a missing file starts over; a file that cannot be parsed makes read
                    // throw IOException, which answers ERROR without writing.
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Path and downloaded flag are set before the status, because setStatus notifies
                // the status listener, which then finds the item complete; each call takes the
                // map's lock on its own, not as one step.
                map.setPath(key, intent.getStringExtra(AudioCacheSaver.EXTRA + "PATH"));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // Written after all three changes, through the same write-then-rename as the
                // saver.
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    @Override
    public void onDestroy() {
        // a request still running is stopped before it writes
        cancelled = true;
        super.onDestroy();
    }
}
