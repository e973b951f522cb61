package com.calmeMex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages playlists: loads and saves them
 */
public class Audioplayer_Service_PlaylistManager extends IntentService {

    /**
     * Kept volatile because onHandleIntent writes it on the worker thread while onDestroy reads it
     * on the main thread. setStatus also persists it so other components can query it through
     * readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in a field rather than a local so onStartCommand and onDestroy can cancel an
     * in-progress load or save from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, by ACTION_CANCEL in onStartCommand. Checked by LOAD and EXPAND on the
     * worker thread.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it is shared with every caller in the process. The service replaces it before
     * sending the loaded or expanded broadcast, so receivers calling getCurrentPlaylist see the
     * new playlist.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static final String ACTION_PREFIX = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616768673_731fc2c98f.PlaylistManager.";
    static final String MAX_AGE_MILLISECS = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String FILENAME = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.FILENAME";
    static final String PLAYLIST_ID = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.PLAYLIST_ID";
    static final String STATUS = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.STATUS";
    static final String SAVE_AFTER_EXPANDING = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String PLAYLIST_FILES = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.FILES_RES_ID";
    static final String PLAYLIST_TITLES = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.TITLES_RES_ID";
    static final String PLAYLIST_DESCRIPTIONS = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String PLAYLIST_TRACK_TYPES = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
    static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Create a starting Intent for the action
     * {@link #ACTION_LOAD} in the PlayListManager class, with no maximum age.
     *
     * @param context
     * 		the context.
     *
     * @param filename
     * 		the filename from which the playlist is to be loaded.
     *
     * @return				a starting Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null, context, Audioplayer_Service_PlaylistManager.class);

        intent.putExtra(Audioplayer_Service_PlaylistManager.FILENAME, filename);
        // 0 means no age limit. Without this extra, onHandleIntent falls back to a one-day limit.
        intent.putExtra(Audioplayer_Service_PlaylistManager.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * PlaylistManager constructor.
     */
    public Audioplayer_Service_PlaylistManager() {
        // The name only labels the IntentService worker thread.
        super("Audioplayer_1616768673_731fc2c98f_PlaylistManager");
    }

    /**
     * @return the prefix of the actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reconstitute a Playlist from a saved file.
     *
     * @param filename      The filename to use.
     * @param maxAgeMillisecs The maximum age (current time - time last updated) in
     *                      milliseconds that is acceptable, or 0 if no maximum age.
     *
     * @return the loaded Playlist instance, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // Replaces any earlier store, so a later cancel reaches only the load running now.
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                // Taken before loading, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
                    long timeDifference = now - playlistStore.lastUpdated;
                    // With no limit (0 or below) any age passes. Otherwise a future lastUpdated
                    // (negative difference) counts as stale. Example: limit 86,400,000 and saved 2
                    // hours ago gives 7,200,000, which is fresh.
                    if ((maxAgeMillisecs <= 0) || ((timeDifference >= 0) && (timeDifference <= maxAgeMillisecs))) {
                        result = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        // No playlist is created. The caller reports this status in the not-loaded
                        // broadcast.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStore.hasFailed()) {
                    // Content that is no playlist
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // No file — set playlist to null and update status
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Bad file — set playlist to null and update status
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the playlist status saved in the shared preferences.
     *
     * @param contextWrapper    the context wrapper to use.
     *
     * @return                  the playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The name is ACTION_PREFIX without its trailing dot. saveStatus must use the same name.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);

        if ((preferences != null) && preferences.contains("STATUS")) {
            // valueOf throws for a name that matches no constant, so renaming a PlaylistStatus
            // constant stops previously saved values from being read.
            result = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Is a playlist being expanded, according to the saved status?
     *
     * @param contextWrapper    the context wrapper to use.
     *
     * @return                  true if it is, false if not.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Is a playlist being loaded or expanded, according to the saved status?
     *
     * @param contextWrapper    the context wrapper to use.
     *
     * @return                  true if it is, false if not.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading because expanding may end in a save.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Is a playlist being saved or expanded, according to the saved status?
     *
     * @param contextWrapper    the context wrapper to use.
     *
     * @return                  true if it is, false if not.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving because expanding may end in a save.
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result goes out as a local broadcast, so only receivers in this process see it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Worker-thread fields can change at any moment, so each is read once into a local before
        // checking and using it.
        PlaylistStatus statusSnapshot = status;		// Cache value for concurrency

        // Set the expander and persister to cancel (not save)
        if (statusSnapshot != PlaylistStatus.SAVING)
        {
            // Skipped while SAVING so a save in progress is allowed to finish.
            Playlist.PlaylistFile persisterSnapshot = playlistStore;
            if ((persisterSnapshot != null) && (persisterSnapshot.isLoading() || persisterSnapshot.isSaving()))
            {
                persisterSnapshot.saveMode = Playlist.PlaylistFile.SaveMode.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        Playlist.PlaylistExpander expanderSnapshot = playlistExpander;
        if ((expanderSnapshot != null) && (expanderSnapshot.isPending() || expanderSnapshot.isRunning())) {
            expanderSnapshot.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time, in order, on the IntentService worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Reconstitute the Playlist from the saved file and populate results in the intent
                final String filename = intent.getStringExtra(Audioplayer_Service_PlaylistManager.FILENAME);
                // Defaults to one day (24 × 60 × 60 × 1000 = 86,400,000 ms) when the extra is
                // absent. createLoadIntent always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename is reported as ERROR_LOADING without touching the
                // store.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The cancel check after this covers the flag, the store and the expander, so a
                // cancel that arrives during loading is reported as CANCELLED_LOADING and not as a
                // result.
                Playlist playlistToPass = loadPlaylist(filename, maxAgeMillisecs);

                // Call all observers with the populated playlist — after checking whether cancelled
                if (cancelled || ((playlistStore != null) && (playlistStore.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlistToPass != null) {
                    if (playlistToPass != null) {
                        // All receivers will receive the populated playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before broadcasting because the broadcast carries only the id, not
                        // the playlist.
                        currentPlaylist = playlistToPass;
                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID, playlistToPass.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Otherwise, call all observers with the status of the load
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Tells receivers why there is no playlist: NOT_FOUND, STALE, ERROR_LOADING,
                    // or LOADING when the store failed without throwing.
                    broadcastIntent.putExtra(STATUS, status.name());
                    broadcastIntent.putExtra(FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist already loaded. With none, this ends in
                // ERROR_EXPANDING with no id.
                final Playlist playlist = currentPlaylist;
                Playlist updatedPlaylist = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // The caller must supply all four string-array resource IDs. 0 is no valid
                    // resource.
                    final int playlistFilesResID = intent.getIntExtra(PLAYLIST_FILES, 0);
                    final int playlistTitlesResID = intent.getIntExtra(PLAYLIST_TITLES, 0);
                    final int playlistDescriptionsResID = intent.getIntExtra(PLAYLIST_DESCRIPTIONS, 0);
                    final int playlistTrackTypesResID = intent.getIntExtra(PLAYLIST_TRACK_TYPES, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // An empty filename turns the follow-up save off. A null filename still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (("".equals(filename)) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // Get items from resources
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so a cancel from onStartCommand
                            // can reach it.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(
                                            playlist.id, playlist.title);

                            if (playlistExpander != null) {
                                final String[] playlistFiles = resources.getStringArray(playlistFilesResID);
                                final String[] playlistTitles = resources.getStringArray(playlistTitlesResID);
                                final String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsResID);
                                final String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesResID);

                                playlistExpander.creator = playlist.creator;
                                playlistExpander.annotation = playlist.annotation;
                                playlistExpander.info = playlist.info;
                                playlistExpander.image = playlist.image;

                                updatedPlaylist =
                                        playlistExpander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).getPlaylist();
                            }
                        }
                    }

                    // A cancel during expand wins over any result. No broadcast of the expanded
                    // playlist and no save follow.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (updatedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Pass the playlist to the audio service
                        AudioService.onPlaylistExpanded(updatedPlaylist);

                        if (updatedPlaylist != null) {
                            // All receivers will receive the populated playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before broadcasting so receivers read the expanded playlist
                            // through getCurrentPlaylist.
                            currentPlaylist = updatedPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_ID, updatedPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Runs only after the expanded broadcast has been sent.
                        if (saveAfterExpanding) {
                            savePlaylist(updatedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                // currentPlaylist may be null. savePlaylist then reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set the expander and persister to cancel (not save)
        if (intent != null) {
            // Handled here on the main thread instead of in onHandleIntent, where it would wait
            // behind the intent now running.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                Playlist.PlaylistFile persisterSnapshot = playlistStore;
                if (persisterSnapshot != null) {
                    persisterSnapshot.saveMode = Playlist.PlaylistFile.SaveMode.CANCELLED;
                }

                Playlist.PlaylistExpander expanderSnapshot = playlistExpander;
                if (expanderSnapshot != null) {
                    expanderSnapshot.cancel();
                }

                // The cancel intent is still passed on to super, so it is also queued, where
                // onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Save a playlist to a file at the supplied filename.
     *
     * @param playlistToSave    the playlist to save.
     * @param filename          the filename to save it to.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // No file is written without both a playlist and a non-empty filename.
        if ((playlistToSave == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again because expand also reaches here. SAVING also stops onDestroy from cancelling
        // the store.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistFile(playlistToSave);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                // The playlist could not be saved: report the error
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Set and save the status.
     *
     * @param newStatus		the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so readStatus in other components sees the new value once
        // this returns.
        saveStatus("STATUS", newStatus);
    }

    /**
     * Saves the specified status in the shared preferences as name-value pairs.
     *
     * @param key			name key.
     * @param playlistStatus			value.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current status tells receivers which step failed, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        broadcastIntent.putExtra(STATUS, status.name());
        // Extras are added only when known, so receivers must allow for either being absent.
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }
}
