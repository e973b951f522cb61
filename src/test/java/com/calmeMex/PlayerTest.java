/*
 * Drives Audioplayer_Activity through Host. Each test creates three empty files in app storage,
 * may save a playlist as PLAYLIST_FILE, and launches the player. It then taps, long-presses or
 * changes settings, and checks the media player, toasts, dialogs and grid. Robolectric shadows
 * supply media info and tags, since the files themselves are empty. The static current playlist is
 * reset before each test, and everything Host started is destroyed after it.
 */
package com.calmeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * No server answers here; ShadowMediaPlayer is given this URL's media info, so the player can
     * play it anyway.
     */
    private static final String URL = "http://localhost/stream.mp3";
    private final Host host = new Host();
    private Audioplayer_Activity player;
    private File tagged;
    private File plain;
    private File broken;

    @Before
    public void setUp() throws Exception {
        // Clearing the static playlist makes the player read its file rather than reuse one kept
        // by an earlier test.
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(null);
        tagged = new File(host.app.getFilesDir(), "tagged.mp3");
        plain = new File(host.app.getFilesDir(), "plain.mp3");
        broken = new File(host.app.getFilesDir(), "broken.mp3");
        for (File file : new File[] {tagged, plain, broken}) {
            // Each file must be newly created; their tags come from ShadowMediaMetadataRetriever,
            // not from their bytes.
            assertTrue(file.createNewFile());
        }
    }

    @After
    public void tearDown() {
        host.stopAll();
    }

    private static AudioItem track(String title, String location) {
        // The track type follows the location, "url" for http and "file" otherwise, which decides
        // whether TrackSource and InfoSource use the URL or the file.
        return new AudioItem(location, title, title + " track", location.startsWith("http") ? "url" : "file");
    }

    /** Launches the player on a saved playlist of these tracks. */
    private void launchWith(AudioItem... tracks) throws Exception {
        Playlist playlist = new Playlist("test", "Test");
        playlist.items.addAll(Arrays.asList(tracks));
        // Saved under the name the player loads from, before launch.
        new Playlist.PlaylistFile(playlist).save(host.app, Audioplayer_Activity.PLAYLIST_FILE);
        player = host.launch();
    }

    private TextView row(int position) {
        return (TextView) ((RecyclerView) player.findViewById(R.id.playlist)).getChildAt(position);
    }

    private void tap(int position) {
        row(position).performClick();
        // Idling runs the work posted by the click before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a track and returns the text of dialog 2. */
    private String info(int position) throws Exception {
        row(position).performLongClick();
        // The tags are read on another thread, so the test waits for the player's infoAvailable
        // flag before reading dialog 2.
        host.runUntil(() -> player.infoAvailable);
        String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Robolectric prepares a managed dialog only when it creates it: the next one starts anew
        player.removeDialog(2);
        return text;
    }

    @Test
    public void firstStartBuildsAndSavesTheBundledPlaylistThenLoadsIt() throws Exception {
        player = host.launch();
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], row(i).getText().toString());
        }
        // Saving goes on after the list shows, so the test waits for SAVED before looking for the
        // file.
        host.runUntil(() -> Audioplayer_Service_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
        assertTrue(host.app.getFileStreamPath(Audioplayer_Activity.PLAYLIST_FILE).exists());

        host.stopAll();
        // Without this reset, the second launch would reuse the static playlist instead of loading
        // the file.
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(null);
        player = host.launch();
        assertEquals(titles[titles.length - 1], row(titles.length - 1).getText().toString());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_Service_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void tapPlaysTheFileOrTheUrlAndAMissingFileShowsWhy() throws Exception {
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, so the shadow
        // player can start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(plain.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(1000, 0));
        String missing = new File(host.app.getFilesDir(), "missing.mp3").getPath();
        launchWith(track("Plain", plain.getPath()), track("Missing", missing), track("Stream", URL));

        tap(0);
        assertEquals(DataSource.toDataSource(plain.getPath()), shadowOf(player.mediaPlayer).getDataSource());
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals("Plain", player.getTitle().toString());

        MediaPlayer playing = player.mediaPlayer;
        // A missing file makes TrackSource report error -1: the file_not_found toast shows, and
        // the playing player and its title stay as they were.
        tap(1);
        assertEquals(host.app.getString(R.string.file_not_found, missing), ShadowToast.getTextOfLatestToast());
        assertSame(playing, player.mediaPlayer);
        assertEquals("Plain", player.getTitle().toString());

        tap(2);
        assertEquals(DataSource.toDataSource(URL), shadowOf(player.mediaPlayer).getDataSource());
        assertTrue(player.mediaPlayer.isPlaying());
        // The uncached URL is played directly and handed to the cache service, whose item is
        // QUEUED right after.
        assertEquals(CacheItem.Status.QUEUED, host.service(AudioCacheService.class).getCacheItem(URL).status);
    }

    @Test
    public void longPressShowsTheTrackInfo() throws Exception {
        DataSource taggedSource = DataSource.toDataSource(tagged.getPath());
        ShadowMediaMetadataRetriever.addMetadata(taggedSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(taggedSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()), new IllegalArgumentException());
        launchWith(track("Tagged", tagged.getPath()), track("Plain", plain.getPath()), track("Stream", URL),
                track("Broken", broken.getPath()));

        // Tagged has an artist and a year but no album, so InfoSource fills the album with "", and
        // the dialog shows the file path as location.
        assertEquals(host.app.getString(R.string.track_info, "Tagged", "Artist", "", "1999", "", tagged.getPath()), info(0));
        // Plain has no tags at all, so InfoSource passes null metadata and every tag field shows
        // empty.
        assertEquals(host.app.getString(R.string.track_info, "Plain", "", "", "", "", plain.getPath()), info(1));
        // The URL is not cached, so no file is read and the item's own info fills the dialog.
        assertEquals(host.app.getString(R.string.track_info, "Stream", "", "", "", "", URL), info(2));

        // The retriever throws for Broken, so the error runnable shows the
        // unable_to_get_track_info toast and infoAvailable stays false.
        row(3).performLongClick();
        String unable = host.app.getString(R.string.unable_to_get_track_info);
        host.runUntil(() -> unable.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(player.infoAvailable);
    }

    @Test
    @Config(qualifiers = "w540dp-h800dp-mdpi")
    public void gridColumnsFollowTheWidthAndTheSetting() throws Exception {
        player = host.launch();
        RecyclerView list = player.findViewById(R.id.playlist);
        // 540 px wide, 160 px target: 1, 2, 3, 4 columns are 380, 110, 20, 25 px off
        assertEquals(540, list.getWidth());
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // attached to the window again, the grid keeps its columns
        ViewGroup content = player.findViewById(android.R.id.content);
        content.removeView(list);
        content.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        // Menu.FIRST opens LayoutSettings in place of the content; clicking its first row turns
        // the grid setting off.
        shadowOf(player).clickMenuItem(Menu.FIRST);
        shadowOf(Looper.getMainLooper()).idle();
        LayoutSettings settings = (LayoutSettings) player.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(settings.findPreference(LayoutSettings.GRID_LAYOUT) instanceof CustomCheckboxPreference);
        settings.getListView().getChildAt(0).performClick();
        assertFalse(LayoutSettings.isGridLayout(player));

        // Back in the player, the changed setting is applied as a single column.
        player.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
