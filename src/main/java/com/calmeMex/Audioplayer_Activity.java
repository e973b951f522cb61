/*
 * Runs the player screen. It asks the playlist manager to load the saved playlist, or to expand
 * the bundled resource arrays when none is saved, and shows the tracks in a RecyclerView. It
 * starts and binds the audio cache service and passes it to TrackSource on a tap and to InfoSource
 * on a long press. Playback uses one MediaPlayer at a time, replaced for each new track and
 * released on destroy. The options menu swaps the list for a layout settings fragment on the back
 * stack.
 */
package com.calmeMex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: lists the playlist's tracks, plays one on a tap and shows its info on a long press.
 */
public class Audioplayer_Activity extends AppCompatActivity {
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_MAP_FILE = "audio_cache.json";
    /**
     * The id of the only item this menu adds.
     */
    private static final int MENU_LAYOUT_SETTINGS = Menu.FIRST;

    // the info of the track that dialog 2 shows
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoLocation = "";
    /**
     * Read by onCreateDialog, which creates dialog 2 only while this is true; a long press clears
     * it before loading info.
     */
    boolean infoAvailable;
    // the message of the last track source error that is kept (-1 or -3)
    String trackSourceError;
    /**
     * The text of dialog 2, built from the info fields by updateTrackInfo; empty until then.
     */
    private String trackInfo = "";

    /**
     * The adapter's data, replaced whole from the current playlist on every loaded or expanded
     * broadcast.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * The track whose title is shown; null shows the app name.
     */
    private AudioItem playingItem;
    MediaPlayer mediaPlayer;
    // null until the cache service is bound
    private CacheService cacheService;
    private RecyclerView list;

    /**
     * Handles the three playlist manager broadcasts it was registered for, on the main thread,
     * where LocalBroadcastManager delivers them.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_Service_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST.equals(intent.getAction())) {
                // No saved playlist: build it from the bundled arrays and save it.
                Audioplayer_Service_PlaylistManager.setCurrentPlaylist(new Playlist("bundled", getString(R.string.app_name)));
                // The intent carries the resource ids of the four arrays, not their contents, and
                // the file to save to.
                startService(new Intent(Audioplayer_Service_PlaylistManager.ACTION_EXPAND, null,
                        Audioplayer_Activity.this, Audioplayer_Service_PlaylistManager.class)
                        .putExtra(Audioplayer_Service_PlaylistManager.PLAYLIST_FILES, R.array.playlist_files)
                        .putExtra(Audioplayer_Service_PlaylistManager.PLAYLIST_TITLES, R.array.playlist_titles)
                        .putExtra(Audioplayer_Service_PlaylistManager.PLAYLIST_DESCRIPTIONS, R.array.playlist_descriptions)
                        .putExtra(Audioplayer_Service_PlaylistManager.PLAYLIST_TRACK_TYPES, R.array.playlist_track_types)
                        .putExtra(Audioplayer_Service_PlaylistManager.FILENAME, PLAYLIST_FILE)
                        .putExtra(Audioplayer_Service_PlaylistManager.SAVE_AFTER_EXPANDING, true));
            } else {
                // Loaded and expanded both replace the shown items with the current playlist's
                // items and redraw the whole list.
                items.clear();
                items.addAll(Audioplayer_Service_PlaylistManager.getCurrentPlaylist().items);
                list.getAdapter().notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a local CacheBinder, so the service object is used directly; the cast
            // is unchecked. setCurrentFile points the service at CACHE_MAP_FILE as soon as it is
            // bound.
            cacheService = ((CacheBinder<CacheService>) binder).getService();
            cacheService.setCurrentFile(CACHE_MAP_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, as before binding, taps pass a null service to TrackSource and
            // InfoSource.
            cacheService = null;
        }
    };

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An anonymous subclass, as ViewHolder is abstract; each row is the platform's
            // one-line TextView layout.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // A new TrackSource per tap, holding cacheService as it is at that moment, which may
            // be null.
            holder.itemView.setOnClickListener(view -> new TrackSource(Audioplayer_Activity.this, cacheService)
                    .load(item, new Audioplayer_Activity_TrackSourceListener(Audioplayer_Activity.this, item)));
            holder.itemView.setOnLongClickListener(view -> {
                // Cleared so dialog 2 cannot be created until the new info has set it again.
                infoAvailable = false;
                // Dialog 3 is the indeterminate loading dialog, shown before the load starts.
                showDialog(3);
                new InfoSource(Audioplayer_Activity.this, cacheService)
                        .load(item, new Audioplayer_Activity_InfoCallback(Audioplayer_Activity.this, item));
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        list = findViewById(R.id.playlist);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);
        // Back from the settings: a new layout manager takes the layout setting.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // Zero entries means the settings fragment was popped; the list was hidden while it
            // showed.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                list.setVisibility(View.VISIBLE);
                list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
            }
        });

        // The receiver is registered before the load starts, so a quick answer is not missed;
        // LocalBroadcastManager does not keep broadcasts for receivers that register later.
        IntentFilter filter = new IntentFilter(Audioplayer_Service_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
        filter.addAction(Audioplayer_Service_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
        filter.addAction(Audioplayer_Service_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_Service_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));

        Intent cache = new Intent("com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.AudioCache.action.START",
                null, this, AudioCacheService.class);
        // Started as well as bound, so the service keeps running after this activity unbinds; a
        // service that is only bound stops with its last unbind.
        startService(cache);
        bindService(cache, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate and handleTrackResult set up; the started cache service keeps
        // running.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_LAYOUT_SETTINGS, Menu.NONE, R.string.layout_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_LAYOUT_SETTINGS) {
            // The list is hidden under the fragment and shown again by the back stack listener set
            // in onCreate.
            list.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new LayoutSettings()).addToBackStack(null).commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Plays the result for the item; a null result shows the kept error.
     */
    void handleTrackResult(AudioItem item, TrackResult result) {
        if (result == null) {
            Toast.makeText(this, trackSourceError, Toast.LENGTH_LONG).show();
            return;
        }
        // Only one MediaPlayer exists at a time: the old one is released, which also stops its
        // playback, before a new one is made.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(result.location);
            // prepareAsync keeps the main thread free while a remote location buffers; playback
            // starts from the prepared callback.
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.prepareAsync();
            // The title changes only after setDataSource has accepted the location; if it throws,
            // the previous title stays and the exception text is shown.
            playingItem = item;
            updateTitle();
        } catch (IOException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    // the title shows the playing track
    void updateTitle() {
        setTitle((playingItem != null) ? playingItem.title : getString(R.string.app_name));
    }

    void refreshWindow() {
        invalidateOptionsMenu();
    }

    void updateTrackInfo() {
        // Fills the track_info string resource with the six fields in this order; dialog 2 shows
        // the result.
        trackInfo = getString(R.string.track_info, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // With no info, returning null makes showDialog(2) show nothing; the dialog is created on
        // a later call once infoAvailable is true.
        if (id == 2) {
            return infoAvailable ? new AlertDialog.Builder(this).setTitle(R.string.track_info_title)
                    .setMessage(trackInfo).setPositiveButton(android.R.string.ok, null).create() : null;
        }
        if (id == 3) {
            // Indeterminate, since the info load reports no progress.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Managed dialogs are created once and reused, so the message is set again here from the
        // latest trackInfo every time dialog 2 is shown.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(trackInfo);
        }
    }
}
