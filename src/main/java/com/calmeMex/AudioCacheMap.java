/*
 * Holds per-URI cache state in an access-ordered LinkedHashMap capped at a fixed size, and saves
 * it to and loads it from a JSON array in the app's private files. A lookup through get moves an
 * item to the most recent end. Every insert beyond the cap evicts the oldest entry and deletes its
 * downloaded file. Item fields are changed under the map's lock, while setStatus notifies
 * statusListener after releasing it. write and read keep the entries in their current order, so
 * recency survives a save and a load.
 */
package com.calmeMex;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items keyed by URI, least recently used first. Past its size, the least recently used
 * item leaves the map and its downloaded file is deleted. Its methods are synchronized, as the
 * saver, loader and updater services use a map on their own threads.
 */
public class AudioCacheMap {
    interface CacheMapListener {
        void onFileDeleted(String key, String oldPath, boolean success);
    }

    /**
     * With size 0 every item put into it is evicted at once, so it stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // told of every status change
    CacheService.CacheEventListener statusListener;
    // told when the file of an item that left the map is deleted, or could not be
    CacheMapListener deleteListener;
    /**
     * The cap on entries; removeEldestEntry evicts as soon as size() goes above it.
     */
    private final int size;
    /**
     * The third constructor argument true makes iteration follow access order: get and put move an
     * entry to the end, so the eldest entry is the least recently used; containsKey does not count
     * as an access.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called after every put: with size 2, the third distinct URI makes size() 3 and
            // evicts the eldest.
            if (size() <= size) {
                return false;
            }
            CacheItem item = eldest.getValue();
            // Only a finished download with a recorded path has a file to delete; the entry is
            // removed either way.
            if (item.downloaded && (item.path.length() > 0)) {
                boolean deleted = new File(item.path).delete();
                if (deleteListener != null) {
                    // Runs inside the put that caused the eviction, on the thread that made it,
                    // with the result of File.delete.
                    deleteListener.onFileDeleted(eldest.getKey(), item.path, deleted);
                }
            }
            return true;
        }
    };

    AudioCacheMap(int size, CacheMapListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    // the item of a URI, added when missing
    private CacheItem item(String uri) {
        // Not synchronized itself: callers hold the map's lock, or, as read does, own a map no
        // other thread has yet.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI gets a fresh default item that is not added, so a lookup does not grow the
        // map or evict; a found item becomes the most recently used.
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            item(uri).status = status;
        }
        // The listener is read once into a local, so it cannot change between the null check and
        // the call, and it runs after the lock is released, so other threads are not held up while
        // it runs.
        CacheService.CacheEventListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * Progress is stored first, so a status listener already sees the new progress.
     */
    void setStatus(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    // the name of the item's file, without its folder
    synchronized String getFileName(String uri) {
        return new File(getPath(uri)).getName();
    }

    synchronized boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    // the device's public Music folder
    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * @return a path in getDirectory() that no file and no item has yet, named after the URI's last segment.
     */
    synchronized String newPath(String uri) {
        // The last path segment names the file; when there is none, the name falls back to audio.
        String name = Uri.parse(uri).getLastPathSegment();
        if ((name == null) || name.isEmpty()) {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        // Checks the disk and the paths items hold, since an item may hold a path whose file is
        // not written yet: with song.mp3 taken, the next tries are 1_song.mp3, 2_song.mp3 and so
        // on. The path is not reserved until a caller stores it with setPath.
        for (int i = 1; file.exists() || isHeld(file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    // whether an item of the map holds this path
    private boolean isHeld(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the other map's items into this one, replacing this map's items for the same URIs.
     */
    void merge(AudioCacheMap other) {
        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held together. The CacheItem objects themselves end up shared by both maps,
        // and putAll can evict this map's least recently used entries, deleting their files.
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(others);
        }
    }

    synchronized void write(Context context, String filename) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Iterating entrySet does not reorder an access-ordered map, so the file lists items
            // least recently used first.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
                        .put("downloaded", item.downloaded).put("status", item.status.name())
                        .put("progress", item.progress));
            }
            // written whole beside the file, then renamed over it: a reader never sees half a map
            try (OutputStream out = context.openFileOutput(filename + ".new", Context.MODE_PRIVATE)) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
            // A failed rename leaves the old file as it was and is reported as an IOException.
            if (!context.getFileStreamPath(filename + ".new").renameTo(context.getFileStreamPath(filename))) {
                throw new IOException("Unable to write " + filename);
            }
        } catch (JSONException e) {
            // JSON errors become IOException, so callers handle a single failure type.
            throw new IOException(e);
        }
    }

    /**
     * Reads a map that write saved. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file; it is not caught here and
        // reaches the caller.
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            // The file stores no cap, so the loaded map gets the default size and no delete
            // listener.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // item inserts the entries in file order, so the first entry in the file is again
                // the least recently used.
                CacheItem item = map.item(json.getString("uri"));
                item.path = json.getString("path");
                item.downloaded = json.getBoolean("downloaded");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // caught below with JSON errors and rethrown as an IOException.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
