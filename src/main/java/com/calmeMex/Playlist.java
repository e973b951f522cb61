/*
 * Holds a playlist and two helpers: PlaylistFile reads and writes it as one JSON object in private
 * app storage, and PlaylistExpander builds it from parallel arrays. Both keep volatile flags that
 * another thread can read or set while the work runs. Cancelling makes PlaylistFile skip the parse
 * or the write, and makes PlaylistExpander stop adding tracks and hand out null. A loaded playlist
 * is only available from createPlaylist after a load that finished without cancel or failure.
 */
package com.calmeMex;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks, in order.
 */
public class Playlist {
    /**
     * id and title are fixed at creation; the other details and the track list are filled in
     * afterwards by whoever builds the playlist.
     */
    final String id;
    final String title;
    String creator;
    String annotation;
    String info;
    String image;
    /**
     * Track order is list order, and the JSON file keeps it as the order of its items array.
     */
    final List<AudioItem> items = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's private files.
     */
    static final class PlaylistFile {
        enum SaveMode { SAVE, CANCELLED }

        /**
         * Set from another thread to stop a load or save: once CANCELLED, nothing more is read or
         * written.
         */
        volatile SaveMode saveMode = SaveMode.SAVE;
        // when the file was saved, in milliseconds since the epoch
        long lastUpdated;
        /**
         * Set by the saving constructor or by a complete load; stays null after a cancelled or
         * failed load.
         */
        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        private boolean failed;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; content that is not a
         * playlist sets hasFailed() instead of throwing.
         */
        void load(Context context, String filename) throws IOException {
            // Cleared in finally, so isLoading turns false whether the read ends, is cancelled or
            // throws.
            loading = true;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked before every 8 KB read, so a cancel stops reading within
                // one buffer and skips the parse below.
                while (!isCancelled() && ((count = in.read(buffer)) != -1)) {
                    bytes.write(buffer, 0, count);
                }
                if (!isCancelled()) {
                    // Decoded as UTF-8, the charset save writes with.
                    JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    // A missing id, items array or lastUpdated throws JSONException and marks the
                    // load failed; every other field is null when absent.
                    Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null));
                    loaded.creator = json.optString("creator", null);
                    loaded.annotation = json.optString("annotation", null);
                    loaded.info = json.optString("info", null);
                    loaded.image = json.optString("image", null);
                    JSONArray tracks = json.getJSONArray("items");
                    for (int i = 0; i < tracks.length(); i++) {
                        JSONObject track = tracks.getJSONObject(i);
                        loaded.items.add(new AudioItem(track.optString("location", null),
                                track.optString("title", null), track.optString("description", null),
                                track.optString("trackType", null)));
                    }
                    // lastUpdated and playlist are set only after every field parsed, so a failed
                    // load leaves both as they were.
                    lastUpdated = json.getLong("lastUpdated");
                    playlist = loaded;
                }
            } catch (JSONException e) {
                failed = true;
            } finally {
                loading = false;
            }
        }

        /**
         * Returns null until a load completes; the context is not used.
         */
        Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist and stamps lastUpdated with the time of writing.
         */
        void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                // The same timestamp goes into the file and into lastUpdated, so a later load sets
                // lastUpdated to exactly what this save set.
                long now = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("location", item.location).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                // org.json drops a key put with a null value, so null details are left out of the
                // file and come back as null through optString on load.
                JSONObject json = new JSONObject().put("lastUpdated", now).put("id", playlist.id)
                        .put("title", playlist.title).put("creator", playlist.creator)
                        .put("annotation", playlist.annotation).put("info", playlist.info)
                        .put("image", playlist.image).put("items", tracks);
                // Cancellation is checked once, after the JSON is built; a cancel that comes after
                // this check still lets the write finish.
                if (!isCancelled()) {
                    try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    lastUpdated = now;
                }
            } catch (JSONException e) {
                // Rethrown as IOException so callers handle a single exception type for every save
                // failure.
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        boolean isLoading() {
            return loading;
        }

        boolean isSaving() {
            return saving;
        }

        boolean isCancelled() {
            return saveMode == SaveMode.CANCELLED;
        }

        boolean hasFailed() {
            return failed;
        }
    }

    /**
     * Builds a playlist from parallel arrays of track details, one track per index.
     */
    static final class PlaylistExpander {
        final String id;
        final String title;
        String creator;
        String annotation;
        String info;
        String image;
        /**
         * isPending is true until expand is first called; running is true only while expand runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private Playlist playlist;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * files.length sets the track count, so the other arrays need at least that many entries.
         * Returns this so the call can be chained into getPlaylist.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            Playlist expanded = new Playlist(id, title);
            expanded.creator = creator;
            expanded.annotation = annotation;
            expanded.info = info;
            expanded.image = image;
            // cancelled is checked before each track, so a cancel from another thread stops the
            // loop early; the partial playlist is still stored, but getPlaylist hides it.
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                expanded.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            playlist = expanded;
            running = false;
            return this;
        }

        /**
         * @return the expanded playlist, or null when cancelled or not expanded.
         */
        Playlist getPlaylist() {
            return cancelled ? null : playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return running;
        }
    }
}
