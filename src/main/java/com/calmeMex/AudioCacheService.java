/*
 * Runs as an Android service that keeps an in-memory map of audio items keyed by URI, alongside a
 * static registry of such maps keyed by cache file name. It does the actual work by starting other
 * services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) with intents,
 * then reacts to their local broadcasts through four inner receivers. A download moves through
 * these steps: download() marks the item QUEUED, records its path and starts the downloader. The
 * downloader's broadcasts update the item's status, the progress notification and the pending-URI
 * set. Each finished download calls finishDownload, which saves the map when it changed and leaves
 * the foreground once no downloads remain. Separate name fields for the current, saving and
 * loading files make sure results for an outdated file are ignored or routed to the updater.
 */
package com.calmeMex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheService {
    /**
     * Number of downloads the foreground notification is covering. showForegroundNotification
     * raises it, and so does a DOWNLOADING broadcast for a URI that is not yet pending.
     * finishDownload lowers it.
     */
    private int activeDownloads;
    /**
     * Stamped by cacheListener and after each load or merge that changes the map;
     * hasChangedSinceSave compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when a SAVED broadcast matches savingFilename. It takes the start time of that
     * save, not the time the broadcast arrived.
     */
    private long lastSaveTime;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name under which the current map is registered and saved; stays empty until switchToFile
     * names one. Downloader broadcasts whose AUDIO_CACHE_FILENAME equals it count as this map's
     * own.
     */
    private String currentFilename = "";
    /**
     * Name of the load most recently started by startLoader, or empty. startLoader skips a second
     * start for the same name, and loader CANCELLED and ERROR broadcasts are acted on only when
     * they match it.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, or empty when none. startSaver will not start the same name
     * twice, and saver broadcasts for any other name are ignored.
     */
    private String savingFilename;
    // when the save of savingFilename started: a change after it is not in the file
    private long savingTime;
    /**
     * A load waiting for the running save to end. Each outcome of the saver receiver starts it and
     * then empties it, and startLoader empties it when it starts that file directly.
     */
    private String pendingFilename = "";
    /**
     * URIs whose download this service started or saw begin, and whose end it has not yet handled.
     * The set is dropped to null when it empties, so every reader goes through isPending.
     */
    private Set<String> pendingUris;
    /**
     * Optional outside listener that gets each status change after the local broadcast has been
     * sent.
     */
    private CacheService.CacheEventListener listener;
    /**
     * Static, so it is shared by every instance of the service and outlives onDestroy within the
     * process. putCacheMap creates it lazily as a ConcurrentHashMap, and until then getCacheMap
     * returns null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Passed to every map this service builds or adopts, to report deletions. It receives the item
     * key, the old value (which is sent on as TO_PATH) and a success flag. Failure sends an ERROR
     * broadcast with a formatted message instead of DELETED.
     */
    private AudioCacheMap.CacheMapListener mapListener = (key, oldValue, success) -> {
        if (success) {
            broadcastDeleted(key, oldValue);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, oldValue));
        }
    };
    /**
     * Built at field initialisation with the default capacity; mapListener is declared above it,
     * so it already exists here. onCreate rebuilds the map when it is null or the shared EMPTY
     * map, and onDestroy sets it to null, which is why every public getter checks for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    /**
     * Stamps lastChangeTime before anything else, so a save requested from a listener already sees
     * the change. It reads localBroadcastManager, so it only works once onCreate has set that
     * field and has attached this listener to the map.
     */
    private CacheService.CacheEventListener cacheListener = (file, newStatus) -> {
        // Every status change counts as a change to the map, even when the new status equals the
        // old one.
        lastChangeTime = System.currentTimeMillis();
        // Broadcast the event
        Intent intent = new Intent();
        intent.setAction("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.STATUS", newStatus.name());
        intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
        if (listener != null) {
            listener.onStatusChanged(file, newStatus);
        }
    };

    public AudioCacheService() {
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding while the local broadcasts go
     * on.
     */
    public final void setListener(CacheService.CacheEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both system handles are fetched before anything can broadcast or post a notification.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Make sure notification channel exists
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Brings back a usable map if the field was left empty or set to the shared EMPTY map
        // before creation.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        // Attaches the listener that time-stamps and broadcasts status changes. Without it,
        // changes would not mark the map as needing a save.
        cache.statusListener = cacheListener;
        // Register receiver of download events
        if (downloaderReceiver == null) {
            // The five downloader actions match the five branches in
            // FileDownloaderReceiver.onReceive.
            IntentFilter filter = new IntentFilter("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Register receiver for cache saver events
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in flight for a freshly registered receiver, so the saving name
                // starts out empty.
                savingFilename = "";
            }
        }
        // Register receiver for cache loader events
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is in flight when the loader receiver is first registered.
                loadingFilename = "";
            }
        }
        // Register receiver for cache updater events
        if (updaterReceiver == null) {
            // These are the updater's results for items saved into maps other than the current
            // one.
            IntentFilter filter = new IntentFilter("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Capacity given to every AudioCacheMap this service builds.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Every call must be balanced by a finishDownload, because only a count of zero leaves the
     * foreground. The notification id is the same one that PROGRESS updates later reuse.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles the downloader's five actions. An event concerns this service if its cache file name
     * equals currentFilename or its URI is already in the current map. An intent carries one
     * action, so only one of the independent if blocks runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.AUDIO_CACHE_FILENAME");
            // Null-safe; a broadcast without a file name only counts when its URI is in the
            // current map.
            boolean sameFilename = (filename != null) && filename.equals(currentFilename);

            if ("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Downloading a file, update cache status
                String fromUri = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FROM_URI");
                // A missing or empty URI is ignored in every branch.
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (sameFilename || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // A pending URI is counted, and its end calls finishDownload.
                        if (!isPending(fromUri)) {
                            activeDownloads++;
                        }
                        // The pending check must come before this add, so a URI is counted once.
                        // For example, the first DOWNLOADING for u takes the count from 0 to 1 and
                        // adds u; a repeat finds u pending and leaves the count at 1.
                        addPendingUri(fromUri);

                        // The event is resent under this service's own DOWNLOADING action, with
                        // the same URI and path.
                        Intent downIntent = new Intent();
                        downIntent.setAction("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCache.broadcast.DOWNLOADING");
                        downIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downIntent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FROM_URI", fromUri);
                        downIntent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downIntent);
                    }
                }
            }
            if ("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // File downloaded, update cache status
                String fromUri = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (sameFilename || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.TO_PATH");
                        // The downloaded flag is set before the status, so a listener woken by the
                        // status change sees both.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Check if we need to start playback
                        boolean autoPlay = intent.getBooleanExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.AUTOPLAY", false);
                        // Autoplay sends the PendingIntent carried in the broadcast. A cancelled
                        // one is swallowed, so the bookkeeping below still runs.
                        if (autoPlay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }
                        // Finish the download if it belongs to the current cache map or was started here
                        boolean updateNow = sameFilename || isPending(fromUri);
                        // updateNow is read before this removal, because afterwards isPending
                        // would always be false.
                        removePendingUri(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        // For a matching URI that is neither pending nor in the current file, the
                        // status changes but the download count is left alone.
                        if (updateNow) {
                            finishDownload();
                        }
                    }
                    // A finished download for another file goes to the updater, which records it
                    // in that file's map. This happens even when the URI was also in the current
                    // map; a null file name is dropped by startUpdater.
                    if (!sameFilename) {
                        // Save file to cache map for different file
                        String toPath = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.TO_PATH");
                        startUpdater(filename, fromUri, toPath, intent);
                    }
                }
            }
            if ("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Download progress
                String fromUri = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (sameFilename || cache.hasItem(fromUri)) {
                        // Both extras default to 0. The int casts in setProgress cut off sizes
                        // above Integer.MAX_VALUE bytes, and a maximum and progress of 0 show no
                        // progress bar.
                        long progress = intent.getLongExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.TOTAL_BYTES", 0);
                        // Get filename from path
                        String contentText = "";
                        String path = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.TO_PATH");
                        if (path != null) {
                            // Only the last path segment is shown, for example "song.mp3" for
                            // "/data/cache/song.mp3".
                            contentText = baseName(path);
                        }
                        // Update the notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress((int) size, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download cancelled
                String fromUri = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (sameFilename || cache.hasItem(fromUri)) {
                        // The status changes for any matching item, but the count drops only for
                        // this file's downloads or pending URIs, as with DOWNLOADED.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (sameFilename || isPending(fromUri)) {
                            removePendingUri(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
            if ("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.FileDownloader.broadcast.ERROR".equals(action)) {
                // Download error
                String fromUri = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (sameFilename || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.ERROR_MESSAGE");
                        // A non-empty message goes out with the URI; otherwise a generic error
                        // with an empty FILE extra is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (sameFilename || isPending(fromUri)) {
                            removePendingUri(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's results, but only for the name in savingFilename, so stale results or
     * results for other names do nothing. All three outcomes clear that name and then start a
     * waiting load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // File saved - broadcast that cache items are saved
                    lastSaveTime = savingTime;
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saveIntent);
                    // Start any pending loads
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Save operation cancelled
                String filename = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // lastSaveTime is left untouched, so a cancelled save leaves the map marked as
                    // changed.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Error in save operation
                String filename = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // As with cancellation, a failed save leaves the map marked as changed, so
                    // saveIfChanged will try again.
                    broadcastError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results in two modes, chosen by MERGE_AND_DELETE. Merge mode, started
     * by loadFile, folds another file's map into the current one and deletes that file. Normal
     * mode, started by startLoader, switches to the loaded map if it is still the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FILENAME");
                // LOADED checks only for a non-empty name and not against loadingFilename; normal
                // mode checks currentFilename instead.
                if ((filename != null) && filename.length() > 0) {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Broadcasts only when a merge took place. Merging the current file, or a
                        // name with no registered map, sends nothing.
                        if (mergeCachedFile(filename)) {
                            // The cache has changed
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load that finishes after the current file has changed is ignored.
                        if (filename.equals(currentFilename)) {
                            // With merge set, items in the map held before the load are merged
                            // into the registered map for this name, which then becomes current.
                            // If the two are the same object, nothing is merged.
                            switchToFile(filename, true);
                            // Clear the pending load of this file
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // The cache has changed
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared only on this path, which lets a later startLoader for the
                            // same name run again.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Loading cancelled
                String filename = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // File not found
                String filename = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is flagged in preferences so loadFile stops asking
                // for it. In normal mode it is reported only when it matches the load in flight.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Error loading cache map
                String filename = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are silent; only a normal load that matches loadingFilename
                // reports an error.
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of startUpdater, which records downloads into maps other than the
     * current one. Whether the download count drops depends on whether the URI was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Item saved in the cache map - broadcast that it is downloaded
                String uri = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.KEY");
                if ((uri != null) && uri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.PATH");
                    // Check if the save operation should start playback
                    boolean autoPlay = intent.getBooleanExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }
                    // The order is remove, broadcast, then finish, because finishDownload may save
                    // the map and leave the foreground.
                    if (isPending(uri)) {
                        removePendingUri(uri);
                        broadcastDownloaded(uri, toPath);
                        finishDownload();
                    } else {
                        // A URI that is not pending still announces DOWNLOADED but leaves the
                        // download count alone.
                        broadcastDownloaded(uri, toPath);
                    }
                }
            } else if ("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Save operation cancelled
                String uri = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isPending(uri)) {
                        removePendingUri(uri);
                        // Cancellation and errors from the updater are not broadcast; they only
                        // end a pending download's count.
                        finishDownload();
                    }
                }
            } else if ("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Error in save operation
                String uri = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isPending(uri)) {
                        removePendingUri(uri);
                        finishDownload();
                    }
                }
            }
        }
    }

    // Start the cache updater service
    private void startUpdater(String audioCacheFilename, String key, String path, Intent inputIntent) {
        // Nothing starts unless the file name, key and path are all non-empty.
        if ((audioCacheFilename != null) && !audioCacheFilename.isEmpty()) {
            if ((key != null) && !key.isEmpty()) {
                if ((path != null) && !path.isEmpty()) {
                    Intent intent =
                            new Intent("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                    // Copy extras from the received intent
                    if (inputIntent != null) {
                        // All original extras are copied first, so the three putExtra calls below
                        // override any entries with the same keys.
                        intent.putExtras(inputIntent.getExtras());
                    }
                    // Add cache file parameters
                    intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                    intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.KEY", key);
                    intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.PATH", path);

                    // On API 26 and later, a service started this way must call startForeground
                    // shortly after it starts.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new CacheBinder holding this service, through which clients reach the
        // public methods below.
        return new CacheBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string of the start intent. An action that matches none of the
        // branches does nothing.
        String action = intent.getAction();
        if (action.equals("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCache.action.START")) {
            // Start operation
        } else if (action.equals("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCache.action.SAVE_CACHE")) {
            // Save the audio cache map
            String filename = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FILENAME");
            // An empty FILENAME falls back to currentFilename. If both are empty, startSaver
            // ignores the request.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) &&
                    (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when no change is newer than the last
            // confirmed save.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCache.action.LOAD_CACHE")) {
            // Load the audio cache map
            String filename = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) &&
                    (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // Same fallback as for saving; an empty name makes startLoader do nothing.
            startLoader(filename);
        } else if (action.equals("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCache.action.SET_ITEM")) {
            // Set the status of an item of the cache
            String fromUri = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FROM_URI");
            String status = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.STATUS");
            // STATUS must be the exact name of a CacheItem.Status constant. Enum.valueOf throws
            // for any other string and for a missing extra.
            setItemStatus(fromUri, CacheItem.Status.valueOf(status));
        } else if (action.equals("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCache.action.DOWNLOAD")) {
            // Download the file at a URI to the local cache
            String fromUri = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.AUTOPLAY_INTENT");
            // Same path as a bound call to download, including its foreground count.
            download(fromUri, overwrite, autoPlay, playIntent);
        } else if (action.equals("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCache.action.DELETE")) {
            // Delete the file from local cache
            String fromUri = intent.getStringExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // START_NOT_STICKY means the system does not restart the service on its own after killing
        // it, so it never gets a null intent here.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    /**
     * Receivers are removed first, so no broadcast is handled during teardown. The save is
     * requested while the map still exists, and the map's listeners are cut before the field is
     * dropped.
     */
    @Override
    public void onDestroy() {
        // Unregister receiver for download service events
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Unregister receiver for cache saver events
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing this before saveIfChanged means startSaver will not skip currentFilename as
            // a save already in flight.
            savingFilename = "";
        }
        // Unregister receiver for cache loader events
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        // Unregister receiver for cache updater events
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver registers the map in the static registry, so it stays reachable there after
        // this service drops its reference.
        saveIfChanged();
        // Remove listeners
        if (cache != null) {
            // The map may live on in the static registry, so it must stop calling back into this
            // destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    // Put a cache map
    public static void putCacheMap(String filename, AudioCacheMap value) {
        // An empty or null name is ignored. A null value removes the entry, which is how temporary
        // maps are dropped after a merge.
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (value != null) {
                    cacheMaps.put(filename, value);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    // Get a cache map
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        // Returns null for an empty name, for an unknown name, and before the registry exists.
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    // Mark that a local file was not found
    private static void markNotFound(Context context, String filename) {
        // Writes notfound_<filename> = true to this service's private preferences; apply() writes
        // it in the background. loadFile reads the same key.
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Merge a cached file
    private boolean mergeCachedFile(String filename) {
        // Returns true only when a map for a different file is registered. In that case the
        // current items are merged into it and it becomes the current map under currentFilename.
        boolean result = false;
        if ((filename != null) && (filename.length() > 0)) {
            // The current file is never merged into itself, so the result is false.
            if (!filename.equals(currentFilename)) {
                AudioCacheMap destCache = getCacheMap(filename);
                if (destCache != null) {
                    result = true;
                    if (destCache != null) {
                        destCache.deleteListener = mapListener;
                        destCache.statusListener = cacheListener;
                        // Skipped when both are the same object or there is no current map; the
                        // loaded map is adopted either way.
                        if ((destCache != cache) && (cache != null)) {
                            destCache.merge(cache);
                        }
                        cache = destCache;
                        // Re-registers the adopted map under the current name, so later saves
                        // write the merged content. If the current name is empty, putCacheMap
                        // ignores this.
                        putCacheMap(currentFilename, cache);
                    }
                    // Delete the cache file
                    File file = getFileStreamPath(filename);
                    final String path = file.getAbsolutePath();
                    if (file.exists()) {
                        // The deletion result is not used; the not-found mark below is set whether
                        // or not the file is removed.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                            }
                        });
                        task.execute(path);
                    }
                    // Mark the local file as not found
                    markNotFound(this, filename);
                    // Remove the temporary cache map
                    putCacheMap(filename, null);
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    // Switch the current cache map to another one
    private void switchToFile(String filename, boolean merge) {
        // If the requested file exists get the item map and switch to it,
        // optionally merging the current map
        AudioCacheMap destCache = getCacheMap(filename);
        // An unknown file gets a fresh, registered map at once, and its contents are loaded in the
        // background. A known map only has this service's listeners attached. With merge, either
        // takes the current items.
        if (destCache == null) {
            // Create a new cache map
            destCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            // Only the status listener is set here, because the constructor already received
            // mapListener.
            destCache.statusListener = cacheListener;
            if (merge && (cache != null)) {
                destCache.merge(cache);
            }
            cache = destCache;
            putCacheMap(filename, cache);
            // Try to load the cache map from its file
            startLoader(filename);
        } else {
            destCache.deleteListener = mapListener;
            destCache.statusListener = cacheListener;
            // Merge in the current map
            if (merge && (cache != null)) {
                if (destCache != cache) {
                    destCache.merge(cache);
                }
            }
            cache = destCache;
        }
        // Set in both branches, after cache already points at the new map.
        currentFilename = filename;
    }

    // Save the cache map
    private void saveCache(String filename) {
        // Saves the current map under the given name, not necessarily under currentFilename.
        startSaver(filename, cache);
    }

    // Save audio cache map only if it has changed
    private void saveIfChanged() {
        // Uses currentFilename. When that is empty, startSaver does nothing and the change stays
        // pending.
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cache);
        }
    }

    // Start a task to save a cache map
    private void startSaver(String filename, AudioCacheMap cache) {
        // Does nothing for an empty name, a null map, or a name whose save is already in flight.
        if ((filename != null) && (filename.length() > 0)) {
            if (cache != null) {
                if (!filename.equals(savingFilename)) {
                    Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                    // The intent carries only the name, so the map is registered under that name
                    // before the saver starts.
                    putCacheMap(filename, cache);
                    saveIntent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FILENAME", filename);
                    savingFilename = filename;
                    // Stamped before the saver is started. A change at the same millisecond counts
                    // as saved, which is the strict comparison in hasChangedSinceSave.
                    savingTime = System.currentTimeMillis();
                    // Starting a save for another name while one is running replaces
                    // savingFilename. The first save's broadcasts then no longer match and are
                    // ignored.
                    ContextCompat.startForegroundService(this, saveIntent);
                }
            }
        }
    }

    // Start a task to load a cache map
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // A load for the name already in flight is not started again. A different name
            // replaces loadingFilename, so results for the earlier load's cancel or error are
            // ignored.
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FILENAME", filename);
                loadingFilename = filename;
                // Started as a plain service, unlike the saver and updater, which are started as
                // foreground services.
                startService(loadIntent);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    // Returns true if the cache map has changed since last save
    private boolean hasChangedSinceSave() {
        // The comparison is strict. A change in the millisecond that a confirmed save started
        // counts as saved, for example a change at 1000 and a save started at 1000.
        return lastChangeTime > lastSaveTime;
    }

    // Returns the notification builder
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so values set on it stay for later builds. download() resets the
        // content text but keeps the last progress values.
        if (notificationBuilder == null) {
            // The "audio_cache" id must match the channel created in onCreate, or the notification
            // has no channel on API 26 and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingUri(String uri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<>();
        }
        // ArraySet ignores duplicates, so adding the same URI twice keeps a single entry.
        pendingUris.add(uri);
    }

    private void removePendingUri(String uri) {
        if (pendingUris != null) {
            pendingUris.remove(uri);
            // Dropping the empty set lets isPending answer false without a lookup.
            if (pendingUris.isEmpty()) {
                pendingUris = null;
            }
        }
    }

    final boolean isPending(String uri) {
        // A null URI is never pending.
        return (pendingUris != null) && (uri != null) && pendingUris.contains(uri);
    }

    // Finish a download operation
    private void finishDownload() {
        // For example, with two downloads the count goes 2 to 1 with no other effect, then 1 to 0.
        // Only at 0 is the map saved if it changed and the notification removed. An extra call
        // clamps the count back to 0 and repeats the save check.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            // true removes the notification as well as leaving the foreground.
            stopForeground(true);
        }
    }

    // Returns the last segment of a path
    private static String baseName(String path) {
        String result = "";
        if (path != null) {
            // A backslash is looked for only when there is no slash. For example, "a\\b.mp3" gives
            // "b.mp3", "/x/y.mp3" gives "y.mp3" and "dir/" gives "".
            int index = path.lastIndexOf('/');
            if (index < 0) {
                index = path.lastIndexOf('\\');
            }
            if (index >= 0) {
                result = path.substring(index + 1);
            } else {
                result = path;
            }
        }
        return result;
    }

    // Broadcast cache item downloaded event
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        // Sent for the current file's downloads and for updater saves; the TO_PATH extra may be
        // null.
        intent.setAction("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FROM_URI", fromUri);
        intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast cache item deleted event
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        // mapListener passes the map's old value as toPath; deleteCache passes the local file
        // path.
        intent.setAction("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FROM_URI", fromUri);
        intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast an error event without a file
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent with an empty FILE extra, so receivers can tell it apart from errors tied to a URI.
        intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast an error event with a message
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the same ERROR action as broadcastError, with the message and the affected key
        // added.
        intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast cache file loaded event
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        // Sent after both kinds of load: switching to the current file and merging another file.
        intent.setAction("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast cache file cancelled event
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        // Used for cancelled saves and cancelled loads alike; the extra names the file.
        intent.setAction("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Get a cached file name
    public final String getFileName(String uri) {
        // Returns "" when there is no map, which is the case after onDestroy.
        String result = "";
        if (cache != null) {
            result = cache.getFileName(uri);
        }
        return result;
    }

    // Get the cached path for a URI
    public final String getCachedPath(String uri) {
        // Returns "" when there is no map; otherwise it is the map's path for the URI.
        String result = "";
        if (cache != null) {
            result = cache.getPath(uri);
        }
        return result;
    }

    // Returns true if the file is cached.
    public final boolean isCached(String uri) {
        // Returns false when there is no map.
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(uri);
        }
        return result;
    }

    /**
     * True when the map holds an entry for the URI at all, whatever its download state.
     */
    public final boolean isReady(String uri) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasItem(uri);
        }
        return result;
    }

    // Delete file from the local cache.
    public final boolean deleteCache(final String uri) {
        // Returns false when there is no map, the URI is empty, NetworkUtils reports no network,
        // or the URI is not cached. In every other case it returns true at once, even while the
        // deletion is still pending or the stored path is empty.
        boolean result = false;
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            if (NetworkUtils.isAvailable()) {
                if (cache.isCached(uri)) {
                    final String localPath = cache.getPath(uri);
                    if ((localPath != null) && (localPath.length() > 0)) {
                        File file = new File(localPath);
                        if (file.exists()) {
                            // Remove the file in a background thread
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        cache.setDownloaded(uri, false);
                                        cache.setStatus(uri, CacheItem.Status.READY);
                                        broadcastDeleted(uri, localPath);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, localPath));
                                    }
                                }
                            });
                            task.execute(localPath);
                        } else {
                            // A file that is already gone is reset right away, with no DELETED
                            // broadcast.
                            cache.setDownloaded(uri, false);
                            cache.setStatus(uri, CacheItem.Status.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    // Download file from a URI to the local cache.
    // Returns true if the download has started.
    public final boolean downloadWithDefaults(String uri) {
        // No overwrite, no autoplay and no play intent.
        return download(uri, false, false, null);
    }

    // Download file from a URI to the local cache.
    // Returns true if the file is already in the cache or the download has started
    public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {
        // Already queued or downloading
        if (isPending(uri)) {
            return true;
        }
        // Start in a foreground service
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The count is raised here, so every path below that does not start the downloader calls
        // finishDownload to balance it.
        showForegroundNotification(notification);

        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            // The shortcut applies only without overwrite and when the cached file still exists.
            // If the file is missing, the URI is downloaded again.
            if (!overwrite && cache.isCached(uri)) {
                // File is in the cache
                String localPath = cache.getPath(uri);
                File file = new File(localPath);
                if (file.exists()) {
                    // File already cached, just broadcast it
                    cache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, localPath);
                    finishDownload();
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                // Download the file to the local cache
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                File dir = new File(cache.getDirectory());
                // The result of mkdirs is ignored; a failure shows up later as a downloader error.
                dir.mkdirs();
                String path = cache.newPath(uri);
                // The new path is stored in the map and then read back for TO_PATH, so the
                // downloader writes to the recorded path.
                cache.setPath(uri, path);
                // Start the downloader
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FROM_URI", uri);
                intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.AUTOPLAY", autoPlay);
                // The downloader echoes this name back. If the current file changes before the
                // download ends, the receiver sends the result to the updater for this file
                // instead.
                intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.TIMESTAMP", System.currentTimeMillis());
                // Copy autoplay intent
                if (playIntent != null) {
                    intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.AUTOPLAY_INTENT", playIntent);
                }
                // The downloader always gets false; the overwrite argument only decides whether
                // the cached shortcut above is taken.
                intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // Added in the same main-thread call that starts the downloader, so its first
                // DOWNLOADING broadcast finds the URI pending and does not count it again.
                addPendingUri(uri);
                return true;
            }
        }
        // Reached for a missing map, an empty URI or no network; it balances the count raised
        // above and returns false.
        finishDownload();
        return false;
    }

    // Broadcast that the url was already in the local cache
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FROM_URI", fromUri);
        intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Cancel download of file from a URI to the local cache.
    public final void cancelDownload(String uri) {
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            // Only QUEUED or DOWNLOADING items are cancelled. The status is not changed here; that
            // happens when the downloader's CANCELLED broadcast comes back.
            CacheItem.Status itemStatus = cache.getStatus(uri);
            if ((itemStatus == CacheItem.Status.QUEUED) ||
                    (itemStatus == CacheItem.Status.DOWNLOADING)) {
                Intent intent =
                        new Intent("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.FileDownloader.action.CANCEL",
                                null, getApplicationContext(),
                                FileDownloader.class);
                intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FROM_URI", uri);
                // The cancel request carries the current file name, like the download request, so
                // the downloader's broadcasts can be matched to a map.
                intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                startService(intent);
            }
        }
    }

    // Get cached item
    public final CacheItem getCacheItem(String uri) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(uri);
        } else {
            // Returns CacheItem.empty() instead of null when there is no map.
            result = CacheItem.empty();
        }
        return result;
    }

    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            // Returns "" when there is no map.
            result = cache.getDirectory();
        }
        return result;
    }

    /**
     * Update a cache file download progress in the audio cache manager
     */
    public final void updateProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Update a cache file download progress and status in the audio cache manager
     */
    public final void setItemStatusWithProgress(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            // Progress and status are set in one call on the map, rather than through two separate
            // updates.
            cache.setStatus(key, progress, status);
        }
    }

    /**
     * Update a cache file download status in the audio cache manager
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Update a cache file downloaded flag in the audio cache manager
     */
    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Updates the cache to the specified file
     */
    public final void setCurrentFile(String filename) {
        // filename must not be null. If it equals the current name, nothing happens. If there is
        // no current name, the current items move into the new file's map.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    // No current file, keep the current items in the new map
                    switchToFile(filename, true);
                    return;
                }
                // Write the current cache
                putCacheMap(currentFilename, cache);
                // Before switching away, the current map is registered and saved under its old
                // name, so it can be reloaded later.
                saveCache(currentFilename);
            }
            // Load the new cache file
            switchToFile(filename, false);
        }
    }

    /**
     * Load the specified cache map file and merge it into the current one
     */
    public final void loadFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // A name flagged by markNotFound is never asked for again in merge mode.
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // Load file unless it is marked as not found or is current
            if (!notFound && !filename.equals(currentFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.FILENAME", filename);
                // MERGE_AND_DELETE routes the loader's result to mergeCachedFile, which deletes
                // the file after merging it.
                loadIntent.putExtra("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.extra.MERGE_AND_DELETE", true);
                // Does not set loadingFilename, so this load never blocks or replaces one started
                // by startLoader.
                startService(loadIntent);
            }
        }
    }
}
