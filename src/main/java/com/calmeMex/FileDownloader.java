/*
 * Downloads one HTTP URL to a file per request on the IntentService worker thread, reporting each
 * stage as a local broadcast that carries the request's extras. Cancels arrive as separate
 * intents: onStartCommand records them in cancelTimes on the main thread, and the worker checks
 * that map before connecting and before each chunk, so a running download stops within one chunk.
 * Before connecting it refuses an existing file unless OVERWRITE is set. After connecting it
 * refuses a non-200 response and any content type listed in UNACCEPTABLE_MIME_TYPES.
 */
package com.calmeMex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Each broadcast carries the request's
 * extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...): DOWNLOADING,
 * PROGRESS (with PROGRESS_BYTES and TOTAL_BYTES), DOWNLOADED, CANCELLED, or ERROR (with
 * ERROR_MESSAGE).
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = AudioCacheSaver.EXTRA;
    private static final String BROADCAST = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.FileDownloader.broadcast.";
    /**
     * A cancel carries FROM_URI and optionally TIMESTAMP and is recorded in cancelTimes, which is
     * a concurrent map because the main thread writes it while the worker reads it. With a cancel
     * recorded at 1000, requests stamped 900 or 1000 stop and one stamped 1100 runs.
     */
    static final String ACTION_CANCEL = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.FileDownloader.action.CANCEL";

    // URI -> TIMESTAMP of its latest cancel; a download requested at or before it stops
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread, so that it reaches the download now running.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // A cancel without TIMESTAMP counts as now, so it stops every request for the URI
                // made up to this moment.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // Cancel intents are still queued by super; onHandleIntent then skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A request without TIMESTAMP has 0, so any recorded cancel for its URI stops it.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    private void broadcast(String name, Intent request, Intent extras) {
        // The request's extras are added last, so they replace same-named extras of the event
        // intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                extras.setAction(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    private void broadcastError(Intent request, String message) {
        broadcast("ERROR", request, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a queued cancel does no work, as the cancel was already recorded in
        // onStartCommand.
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Checked before any network work, so a request cancelled while queued only answers
        // CANCELLED.
        if (isCancelled(uri, timestamp)) {
            broadcast("CANCELLED", intent, new Intent());
            return;
        }
        // Refused before connecting, and the existing file is left as it is.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastError(intent, "File exists: " + file);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 is accepted; any other code answers ERROR with the code and the reason
            // text.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // Cut at the first semicolon, trimmed and lowercased before matching, so Audio/MPEG;
            // charset=x becomes audio/mpeg; a missing header becomes the text null.
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                broadcastError(intent, "Unacceptable content type: " + mimeType);
                return;
            }
            // -1 when the server sends no length, passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            broadcast("DOWNLOADING", intent, new Intent());
            long done = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                int count;
                // The cancel check comes first, so a cancel is seen before the next read;
                // cancelled ends false only when read returned -1.
                while (!(cancelled = isCancelled(uri, timestamp)) && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    done += count;
                    // One PROGRESS broadcast per chunk of up to 64 KiB, with the running byte
                    // count.
                    broadcast("PROGRESS", intent, new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            if (cancelled) {
                // The partial file is removed before CANCELLED is sent.
                file.delete();
                broadcast("CANCELLED", intent, new Intent());
            } else {
                broadcast("DOWNLOADED", intent, new Intent());
            }
        } catch (IOException e) {
            // Any I/O failure, from connecting to writing, deletes the file at TO_PATH and answers
            // ERROR with the exception text.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Closes the connection on every path, the early ERROR returns included.
                connection.disconnect();
            }
        }
    }
}
