/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each result through local broadcasts. Every state change goes through setStatus, which
 * keeps the status in memory for broadcast extras and also commits it to shared preferences. The
 * static readStatus and is... helpers read that stored status, so other components can check
 * progress without a service instance. The playlist last loaded or expanded sits in a static
 * field, so an EXPAND or SAVE intent works on whatever an earlier LOAD or EXPAND left there. A
 * CANCEL intent is acted on in onStartCommand on the main thread by flagging the running file
 * operation and expander, and the worker thread checks those flags around each step.
 */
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

public class Audioplayer_1616895375_ca40f3a3bb_PlaylistManager extends IntentService {

    /**
     * Each ACTION_ and BROADCAST_ name below begins with this prefix, which getActionPrefix
     * returns; the EXTRA_ keys use a different, shorter prefix and do not.
     */
    private static final String NAME_PREFIX = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616895375_ca40f3a3bb.PlaylistManager.";

    public static final String ACTION_LOAD = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616895375_ca40f3a3bb.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616895375_ca40f3a3bb.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616895375_ca40f3a3bb.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616895375_ca40f3a3bb.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616895375_ca40f3a3bb.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616895375_ca40f3a3bb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616895375_ca40f3a3bb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616895375_ca40f3a3bb.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616895375_ca40f3a3bb.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_STATUS = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private final static String PREFS_NAME = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616895375_ca40f3a3bb.PlaylistManager";

    private final static String PREFS_KEY_STATUS = "STATUS";

    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread in onStartCommand and onDestroy, so each side sees the other's latest
     * value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistFile playlistFile;

    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    /**
     * Static, so the playlist survives between intents and service instances; LOAD and EXPAND
     * replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return NAME_PREFIX;
    }

    /**
     * Load intents built here carry a max age of 0, which loadPlaylist treats as no age limit, so
     * any file that reads without failure is accepted as FRESH.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1616895375_ca40f3a3bb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the file loads without cancel or failure and is young enough;
     * otherwise it returns null, and for a failure or an old file the status names the reason as
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist result = null;
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {

            try {

                // The time is taken before the load, so a slow load does not add to the measured
                // age of the file.
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // If the load was cancelled or failed without an exception, the result stays null.
                // A cancel leaves the status to the caller, and a failure sets ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

                    long fileAge = currentTimeMillis - playlistFile.lastUpdated;

                    // A max age of 0 or less skips the age check; otherwise the age must lie in
                    // 0..maxAge. With maxAge 86,400,000 and a file last updated 7,200,000 ms
                    // before the load began, fileAge is 7,200,000 and the playlist is FRESH, while
                    // a lastUpdated later than the start time gives a negative age and STALE.
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                        result = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own NOT_FOUND status, separate from ERROR_LOADING for
                // other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Saves only with a playlist and a non-empty filename; a missing argument or an IOException
     * falls through to ERROR_SAVING and an error broadcast, while success sets SAVED, broadcasts
     * PLAYLIST_SAVED and returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null &&
            filename != null &&
            !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * These static checks read the persisted status rather than the instance field, so they work
     * from any component with a context, even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Keeps the status in memory for the EXTRA_STATUS of broadcasts and commits it synchronously
     * to shared preferences for readStatus; call it before broadcastError, which reports whatever
     * status is current.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until the service has stored a status at least once.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Either identifier may be null and is then left out of the intent; loading errors pass the
     * filename, expansion errors the playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    public Audioplayer_1616895375_ca40f3a3bb_PlaylistManager() {
        super(Audioplayer_1616895375_ca40f3a3bb_PlaylistManager.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is stored before the filename is checked, so a null or empty filename still
            // passes through LOADING before ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default, 86,400,000 ms, applies only when the intent has no max-age
                // extra.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60  * 60 * 1000L);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation can come from the flag set in onStartCommand or from the file
                    // or expander reporting it, so all three are checked before the result is
                    // used; a cancel wins even if a playlist was returned.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {

                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The new playlist is stored before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist sees it.
                            setCurrentPlaylist(playlist);

                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(localIntent);

                        } else {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // EXTRA_STATUS tells receivers why nothing loaded, such as STALE for a
                            // file older than the max age or NOT_FOUND.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist toExpand = getCurrentPlaylist();
                String playlistId = null;

                if (toExpand != null) {

                    playlistId = toExpand.id;
                    // Each resource id defaults to 0 when its extra is absent, so the caller must
                    // supply all four arrays, which go to expand as files, titles, descriptions
                    // and track types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename other than the empty string; a null
                    // filename passes this test, and savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion started stops here, without reading
                    // the resources.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;

                    } else {
                        if (toExpand != null) {

                            Resources resources = getResources();

                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);

                                if (expander != null) {

                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.creator = toExpand.creator;
                                    expander.annotation = toExpand.annotation;
                                    expander.info = toExpand.info;
                                    expander.image = toExpand.image;

                                    playlist = expander.expand(files,titles,descriptions,trackTypes).getPlaylist();
                                }

                            }
                        }
                    }

                    // Checked after expand returns, since onStartCommand can cancel the expander
                    // from the main thread while it runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }


                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // No current playlist, for example when no LOAD has succeeded yet, gives
                    // ERROR_EXPANDING with neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a job still running
     * on the worker thread; the CANCEL intent itself is still passed to super and later reaches
     * the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.saveMode = Playlist.PlaylistFile.SaveMode.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager exists only after onCreate, which the framework runs before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // On destroy, a running load or save is flagged cancelled unless the status is SAVING, so
        // a save in progress is left to finish; a pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isLoading() || playlistFile.isSaving())) {

            playlistFile.saveMode = Playlist.PlaylistFile.SaveMode.CANCELLED;
        }

        if (expander != null &&
               (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Package-level, so other classes can read or replace the playlist the service works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616895375_ca40f3a3bb_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
