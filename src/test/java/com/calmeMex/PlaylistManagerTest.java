/*
 * Robolectric tests that drive the playlist manager services. Each test builds load, expand, save
 * or cancel intents and feeds them through one service instance. One shared receiver collects the
 * local broadcasts that come back. The test then checks each broadcast's action and STATUS extra,
 * the stored status and the static current playlist. setUp must register the receiver before any
 * run, and each run clears what earlier runs collected.
 */
package com.calmeMex;

import static com.calmeMex.Audioplayer_Service_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One file name is used throughout, so a playlist that expandAndSave writes is the one later
     * loads read.
     */
    private static final String FILE = "playlist.json";
    /**
     * The receiver fills this list on the main looper. run clears it and returns this same list,
     * so callers must read their result before the next run.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * A single receiver instance is registered under all three filters, so the one unregister call
     * in tearDown removes it everywhere.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears each manager's current playlist so every test starts without one;
        // expandAndSaveNeedACurrentPlaylist relies on this.
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_Module_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1616895375_ca40f3a3bb_PlaylistManager.setCurrentPlaylist(null);
        // Builds one filter per manager prefix, because each manager names its broadcasts under
        // its own prefix.
        for (String prefix : new String[] {getActionPrefix(), Audioplayer_Module_PlaylistManager.getActionPrefix(),
                Audioplayer_1616895375_ca40f3a3bb_PlaylistManager.getActionPrefix()}) {
            IntentFilter filter = new IntentFilter();
            // A filter must list every category a broadcast carries, so this lets broadcasts
            // tagged with the default category match; broadcasts with no category match either
            // way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        }
    }

    /** The broadcast manager outlives a test: this one's receiver may not listen in the next. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Runs each intent through one service instance, as the system hands them on, and waits for the broadcasts. */
    private <T extends IntentService> List<Intent> run(Class<T> service, int broadcasts, Intent... intents) throws Exception {
        received.clear();
        ServiceController<T> controller = Robolectric.buildService(service).create();
        for (int i = 0; i < intents.length; i++) {
            // Flags are 0 and start ids count from 1, so a cancel and a load reach the same
            // instance as starts 1 and 2; that is how the cancel tests reach a later command.
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // Blocks until at least the expected number of broadcasts has been collected.
        new Host().runUntil(() -> received.size() >= broadcasts);
        // The pause and the main-looper idle let any extra, late broadcast be delivered, so the
        // exact-count check below also fails on too many.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(broadcasts, received.size());
        return received;
    }

    private Intent intent(String action) {
        // The explicit component sends every intent built here to the Service manager only.
        return new Intent(action, null, app, Audioplayer_Service_PlaylistManager.class);
    }

    private Intent expandIntent(String filename) {
        // Passes resource ids for four parallel arrays rather than their contents, and asks for a
        // save afterwards, so one start yields an EXPANDED and then a SAVED broadcast.
        return intent(ACTION_EXPAND).putExtra(PLAYLIST_FILES, R.array.playlist_files)
                .putExtra(PLAYLIST_TITLES, R.array.playlist_titles)
                .putExtra(PLAYLIST_DESCRIPTIONS, R.array.playlist_descriptions)
                .putExtra(PLAYLIST_TRACK_TYPES, R.array.playlist_track_types)
                .putExtra(FILENAME, filename).putExtra(SAVE_AFTER_EXPANDING, true);
    }

    private void expandAndSave() throws Exception {
        Playlist playlist = new Playlist("bundled", "Bundled");
        // Sets all four metadata fields so the test can check that expanding keeps them.
        playlist.creator = "creator";
        playlist.annotation = "annotation";
        playlist.info = "info";
        playlist.image = "image";
        setCurrentPlaylist(playlist);
        List<Intent> broadcasts = run(Audioplayer_Service_PlaylistManager.class, 2, expandIntent(FILE));
        assertEquals(PLAYLIST_EXPANDED_BROADCAST, broadcasts.get(0).getAction());
        assertEquals(PLAYLIST_SAVED_BROADCAST, broadcasts.get(1).getAction());
    }

    @Test
    public void expandsSavesAndLoadsTheBundledPlaylist() throws Exception {
        expandAndSave();
        Playlist expanded = getCurrentPlaylist();
        Resources resources = app.getResources();
        String[] files = resources.getStringArray(R.array.playlist_files);
        // Expects one item per file entry, with item i taking the i-th entry of each of the four
        // arrays.
        assertEquals(files.length, expanded.items.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = expanded.items.get(i);
            assertEquals(files[i], item.location);
            assertEquals(resources.getStringArray(R.array.playlist_titles)[i], item.title);
            assertEquals(resources.getStringArray(R.array.playlist_descriptions)[i], item.description);
            assertEquals(resources.getStringArray(R.array.playlist_track_types)[i], item.trackType);
        }
        // Joins the four fields so one assertion checks that they all survived expanding.
        assertEquals("creator annotation info image",
                expanded.creator + " " + expanded.annotation + " " + expanded.info + " " + expanded.image);
        assertEquals(PlaylistStatus.SAVED, readStatus(app));

        // Clears the playlist so the following load must rebuild it from the saved file rather
        // than keep the expanded one.
        setCurrentPlaylist(null);
        Intent loaded = run(Audioplayer_Service_PlaylistManager.class, 1, createLoadIntent(app, FILE)).get(0);
        assertEquals(PLAYLIST_LOADED_BROADCAST, loaded.getAction());
        // The loaded broadcast carries the id given to the Playlist constructor in expandAndSave.
        assertEquals("bundled", loaded.getStringExtra(PLAYLIST_ID));
        Playlist reloaded = getCurrentPlaylist();
        assertEquals(files.length, reloaded.items.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(expanded.items.get(i).location, reloaded.items.get(i).location);
            assertEquals(expanded.items.get(i).title, reloaded.items.get(i).title);
            assertEquals(expanded.items.get(i).trackType, reloaded.items.get(i).trackType);
        }
        assertEquals("creator", reloaded.creator);
        assertFalse(isLoading(app));
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        // A file that was never written gives NOT_FOUND, both in the broadcast and in the stored
        // status.
        Intent missing = run(Audioplayer_Service_PlaylistManager.class, 1, createLoadIntent(app, "missing.json")).get(0);
        assertEquals(PLAYLIST_NOT_LOADED_BROADCAST, missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(STATUS));
        assertEquals(PlaylistStatus.NOT_FOUND, readStatus(app));

        expandAndSave();
        // Waits 20 ms, so the saved file is older than the 10 ms maximum age below and the load
        // reports STALE.
        Thread.sleep(20);
        Intent stale = run(Audioplayer_Service_PlaylistManager.class, 1,
                createLoadIntent(app, FILE).putExtra(MAX_AGE_MILLISECS, 10L)).get(0);
        assertEquals(PLAYLIST_NOT_LOADED_BROADCAST, stale.getAction());
        assertEquals("STALE", stale.getStringExtra(STATUS));

        // Writes text that is not a playlist, so reading it fails with ERROR_LOADING.
        try (OutputStream out = app.openFileOutput("junk.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Intent junk = run(Audioplayer_Service_PlaylistManager.class, 1, createLoadIntent(app, "junk.json")).get(0);
        assertEquals(PLAYLIST_NOT_LOADED_BROADCAST, junk.getAction());
        assertEquals("ERROR_LOADING", junk.getStringExtra(STATUS));
        // After each failed load, no loading, saving or expanding flag may stay set.
        assertFalse(isLoading(app) || isSaving(app) || isExpanding(app));

        // An empty file name gives the general ERROR broadcast instead of NOT_LOADED.
        Intent unnamed = run(Audioplayer_Service_PlaylistManager.class, 1, createLoadIntent(app, "")).get(0);
        assertEquals(ERROR_BROADCAST, unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(STATUS));
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() throws Exception {
        // setUp left no current playlist, so expanding fails with ERROR_EXPANDING.
        Intent expand = run(Audioplayer_Service_PlaylistManager.class, 1, expandIntent(FILE)).get(0);
        assertEquals(ERROR_BROADCAST, expand.getAction());
        assertEquals("ERROR_EXPANDING", expand.getStringExtra(STATUS));

        Intent save = run(Audioplayer_Service_PlaylistManager.class, 1, intent(ACTION_SAVE).putExtra(FILENAME, FILE)).get(0);
        assertEquals(ERROR_BROADCAST, save.getAction());
        assertEquals("ERROR_SAVING", save.getStringExtra(STATUS));
        // The failed save must not leave a file behind.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelReachesLoadAndExpand() throws Exception {
        expandAndSave();
        // The cancel is started first on the same instance, so the load that follows reports
        // CANCELLED_LOADING and sends no loaded broadcast.
        Intent load = run(Audioplayer_Service_PlaylistManager.class, 1, intent(ACTION_CANCEL), createLoadIntent(app, FILE)).get(0);
        assertEquals(ERROR_BROADCAST, load.getAction());
        assertEquals("CANCELLED_LOADING", load.getStringExtra(STATUS));

        Intent expand = run(Audioplayer_Service_PlaylistManager.class, 1, intent(ACTION_CANCEL), expandIntent(FILE)).get(0);
        assertEquals(ERROR_BROADCAST, expand.getAction());
        assertEquals("CANCELLED_EXPANDING", expand.getStringExtra(STATUS));
        // The cancelled expand also writes its status where readStatus finds it.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
    }

    @Test
    public void otherManagersLoadTheSavedFile() throws Exception {
        expandAndSave();
        // The module manager reads the file the Service manager saved and answers under its own
        // prefix.
        Intent module = run(Audioplayer_Module_PlaylistManager.class, 1,
                Audioplayer_Module_PlaylistManager.createLoadIntent(app, FILE)).get(0);
        assertEquals(Audioplayer_Module_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED", module.getAction());
        // The test expects exactly three items from that file.
        assertEquals(3, Audioplayer_Module_PlaylistManager.getCurrentPlaylist().items.size());

        Intent other = run(Audioplayer_1616895375_ca40f3a3bb_PlaylistManager.class, 1,
                Audioplayer_1616895375_ca40f3a3bb_PlaylistManager.buildLoadIntent(app, FILE)).get(0);
        assertEquals(Audioplayer_1616895375_ca40f3a3bb_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED", other.getAction());
        // The id set in expandAndSave survives into this manager's current playlist.
        assertEquals("bundled", Audioplayer_1616895375_ca40f3a3bb_PlaylistManager.getCurrentPlaylist().id);
    }
}
