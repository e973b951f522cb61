/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time, and registers
 * it through AudioCacheService.putCacheMap. The result goes out as a local broadcast whose action
 * ends in the result word. The volatile cancelled flag, set in onDestroy, is checked only after
 * the file has been read, so a service being destroyed may still read the file but skips
 * registering if the flag was set by then.
 */
package com.calmeMex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME and registers the map under that name with
 * AudioCacheService, then answers LOADED, FILE_NOT_FOUND, CANCELLED (stopped before it was
 * registered) or ERROR, with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheLoader.broadcast.";
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA + "FILENAME");
        String result;
        try {
            // read throws FileNotFoundException for a missing file; it is caught before the
            // general IOException, which also covers a file that cannot be parsed.
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // putExtras copies the request's extras, so a receiver can tell which FILENAME the answer
        // is for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    @Override
    public void onDestroy() {
        // a request still running is stopped before it registers its map
        cancelled = true;
        super.onDestroy();
    }
}
