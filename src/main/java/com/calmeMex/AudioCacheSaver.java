/*
 * Saves a registered cache map to its file on an IntentService worker thread while running as a
 * foreground service. The map is looked up in AudioCacheService's registry by the FILENAME extra.
 * The result goes out as a local broadcast whose action ends in the result word and carries the
 * request's extras. The class also holds the shared EXTRA prefix and the foreground notification
 * that the other cache services reuse.
 */
package com.calmeMex;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file, and answers
 * SAVED, CANCELLED (stopped before it was written) or ERROR, with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Prefix of every extra key read by the cache services and FileDownloader, as in EXTRA +
     * "FILENAME".
     */
    static final String EXTRA = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.";
    private static final String BROADCAST = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheSaver.broadcast.";
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // the notification of the cache services started in the foreground
    static Notification foregroundNotification(Context context) {
        // Built on the audio_cache channel and titled from a string resource; the saver and the
        // updater post it under the same notification id, so they share one notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground from creation, so the service keeps running while its queued writes finish.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default: an unregistered filename and a failed write both answer ERROR, and
        // only the failed write prints a stack trace.
        String result = "ERROR";
        if (map != null) {
            try {
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    map.write(this, filename);
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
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
