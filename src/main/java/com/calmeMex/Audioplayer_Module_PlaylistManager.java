/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load makes a file that is fresh enough the
 * static current playlist. An expand builds a new playlist from four string-array resources and
 * the current playlist's metadata, then may save it. A save writes the current playlist out, so
 * expand and save both need an earlier load or expand. Each step records a PlaylistStatus in a
 * field and in SharedPreferences for the static helpers. Cancel intents act in onStartCommand, on
 * the main thread, while the worker is busy.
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

public class Audioplayer_Module_PlaylistManager extends IntentService
{       
	/**
	 * Request actions; LOAD, EXPAND and SAVE each pick a branch in onHandleIntent, while CANCEL
	 * takes effect in onStartCommand.
	 */
	private static final String ACTION_LOAD 										= "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616770412_0090218929.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND 										= "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616770412_0090218929.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE 										= "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616770412_0090218929.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL 										= "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616770412_0090218929.PlaylistManager.action.CANCEL";
	
	/**
	 * Outcomes sent through LocalBroadcastManager; NOT_LOADED and ERROR carry the status name so
	 * receivers can tell why.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED 							= "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616770412_0090218929.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED 						= "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616770412_0090218929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED 						= "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616770412_0090218929.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED 							= "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616770412_0090218929.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR 									= "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616770412_0090218929.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys shared by incoming intents and outgoing broadcasts; unlike the actions, they do
	 * not start with getActionPrefix.
	 */
	private static final String EXTRA_FILENAME 										= "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS								= "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID 								= "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 							= "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 							= "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID 									= "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID 									= "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING							= "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS 										= "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.PlaylistManager.extra.STATUS";
	
	/**
	 * One day is 1000 * 60 * 60 * 24 = 86,400,000 ms, and it is used only when a load intent
	 * carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS								= 1000L * 60L * 60L * 24L;
	
	/**
	 * Preferences file holding the last status under STATUS, so readStatus works without a running
	 * service instance.
	 */
	private static final String SHARED_PREFERENCES									= "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616770412_0090218929.PlaylistManager";
	
	private static final String STATUS 												= "STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status 											= PlaylistStatus.UNKNOWN;
	
	/**
	 * The job in flight is kept in fields so onStartCommand and onDestroy can cancel it from the
	 * main thread; savePlaylist also reuses playlistLoader for writing.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives this service, which stops once its queue is empty; load and expand
	 * replace it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
   /** 
	* A constructor is required, and must call the super IntentService(String) constructor with a name for the worker thread.
	*/
	
	public Audioplayer_Module_PlaylistManager() {
		super( "Audioplayer_1616770412_0090218929_PlaylistManager");
	}
	
   /** 
	* The IntentService calls this method from the default worker thread with the intent that started the service. When this method returns, IntentService stops the service, as appropriate.
	*/ 
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is persisted before the filename check, so isLoadingOrExpanding briefly
				// reports true even for a request that then fails.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// An empty name is still non-null, so broadcastError includes it as the filename
				// extra; a null name is left out.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Returns non-null only when status became FRESH; otherwise status is STALE,
				// NOT_FOUND or ERROR_LOADING, or still LOADING if the loader was cancelled.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
									
				// The expander test matters because the field may still hold a cancelled expander
				// from an earlier request to this instance. A cancel here discards even a loaded
				// playlist, which loadPlaylist may already have passed to AudioService.
				if (cancelled || 
					(playlistLoader != null && playlistLoader.isCancelled()) || 
					(playlistExpander != null && playlistExpander.isCancelled())) {
						
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Made current before sending, so receivers of PLAYLIST_LOADED can fetch
						// it with getCurrentPlaylist.
						setCurrentPlaylist(playlist);
						
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					// The status extra tells receivers why, for example STALE when the file was
					// older than the max age.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left current by an earlier load or expand;
                // without one it fails with neither filename nor id in the error broadcast.
                final Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				final String playlistId = playlistToExpand.id;
                // Missing resource ids read as 0, so the caller must supply all four array ids for
                // the getStringArray calls below.
                final int resIdFilenames = intent.getIntExtra( EXTRA_FILES_RES_ID, 0);
                final int resIdTitles = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0);
                final int resIdDescriptions = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int resIdTrackTypes = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra( EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set savePlaylist still runs
				// and reports ERROR_SAVING; only an empty filename skips the save.
				final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false);
	                
				
				// Only a cancel that arrived before this point is seen here; one arriving during
				// expand is caught through playlistExpander.isCancelled below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError( null, playlistId);
					return;
				}
				else {
					if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							
							// Stored in the field before expanding so a cancel from onStartCommand
							// or onDestroy can reach it mid-run; it copies the id, title and four
							// more metadata fields from the current playlist.
							playlistExpander = new Playlist.PlaylistExpander( playlistToExpand.id, 
							        playlistToExpand.title);
							if (playlistExpander != null) {
								final String[] audioItemFiles = resources.getStringArray( resIdFilenames);
								final String[] audioItemTitles = resources.getStringArray( resIdTitles);
								final String[] audioItemDescriptions = resources.getStringArray( resIdDescriptions);
								final String[] audioItemTrackTypes = resources.getStringArray( resIdTrackTypes);
								
								playlistExpander.annotation = playlistToExpand.annotation;
								playlistExpander.image = playlistToExpand.image;
								playlistExpander.creator = playlistToExpand.creator;
								playlistExpander.info = playlistToExpand.info;
								
								// A null playlist from getPlaylist ends in ERROR_EXPANDING below.
								expandedPlaylist = playlistExpander.expand( audioItemFiles, audioItemTitles, audioItemDescriptions,  
										audioItemTrackTypes).getPlaylist();
							}
						}
						
					}
				}
				
				// Cancellation wins over a finished result, so a playlist built just as the cancel
				// arrived is dropped.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError( null, playlistId);
				}
				else if (expandedPlaylist != null) {
					// Order: status EXPANDED, AudioService notified, current playlist replaced and
					// broadcast, then the optional save moves status on to SAVING and then SAVED
					// or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded( expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						setCurrentPlaylist(expandedPlaylist);
						
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
					if (saveAfterExpanding) {
						savePlaylist( expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra( EXTRA_FILENAME);
				// Saves whatever playlist is current; no playlist, or a null or empty filename,
				// gives ERROR_SAVING and an error broadcast.
				final Playlist playlistToSave = getCurrentPlaylist();
				savePlaylist( playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Called on the main thread as each intent arrives, before IntentService queues it, which
		// is why a cancel works while onHandleIntent is still busy with another request.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) {
					// The loader is cancelled by switching its save mode, the same signal
					// onDestroy uses.
					playlistLoader.saveMode = Playlist.PlaylistFile.SaveMode.CANCELLED;
				}
								
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// The super call below still queues the cancel intent, and onHandleIntent ignores
				// it.
				stopSelf();			
			}	
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save under way is left alone while status is SAVING; otherwise a loader that is still
		// loading or saving is cancelled, as is a pending or running expander.
		if (status != PlaylistStatus.SAVING && 
				playlistLoader != null && 
				(playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.saveMode = Playlist.PlaylistFile.SaveMode.CANCELLED;
		}		

		if (playlistExpander != null && 
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	// common prefix of the actions and broadcasts of this service
	public static String getActionPrefix() {
		return "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.Audioplayer_1616770412_0090218929.PlaylistManager."; 
	}
		

   /** 
    * load playlist from file on storage
	* only loads if playlist isn't stale or the max age isn't reached
	* pass 0 for maxAge to force loading of playlist even if older than a day
    */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{		
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Taken before load so the time spent reading does not count toward the playlist's
				// age.
				final long nowMillisecs = System.currentTimeMillis();
				
				playlistLoader.load( this, filename);
				// If the loader was cancelled or failed, null is returned. A cancel leaves the
				// status to the caller, and a failure sets ERROR_LOADING.
				if (! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {
					
					// Example: with the default limit of 86,400,000 ms, a file updated 2 hours ago
					// has age 7,200,000 and is FRESH, while one updated 25 hours ago has age
					// 90,000,000 and is STALE. A negative age, from an update time in the future,
					// is also STALE unless the limit is 0 or less.
					final long ageMillisecs = nowMillisecs - playlistLoader.lastUpdated;
					
					// A limit of 0 or less skips the age test, which createLoadIntent relies on.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = playlistLoader.createPlaylist( this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent checks for a
						// cancel.
						AudioService.onPlaylistLoaded( playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist aPlaylist, final String aFilename)
	{
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING below.
		if (aPlaylist != null && aFilename != null && ! "".equals(aFilename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a later cancel or onDestroy acts on this save.
			playlistLoader = new Playlist.PlaylistFile( aPlaylist);
			if (playlistLoader == null) {
				return;
			}
			
			try {
				playlistLoader.save( this, aFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(aFilename);			
				// Returning here skips the error path; only rejected arguments or a thrown
				// IOException reach it.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError( aFilename, null);
	}
	
	private void broadcastPlaylistSaved(final String aFilename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_FILENAME, aFilename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Intent createLoadIntent(Context applicationContext, String filename)
	{
		Intent load = new Intent(ACTION_LOAD, null, applicationContext, Audioplayer_Module_PlaylistManager.class);			
		load.putExtra(Audioplayer_Module_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its age.
		load.putExtra(Audioplayer_Module_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}
	
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status name comes from the field, so each caller here sets status first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void setStatus(PlaylistStatus aPlaylistStatus)
	{
		status = aPlaylistStatus;
		// commit writes to disk on the calling thread before returning, so the stored status
		// matches the field once this returns.
		putStatus(STATUS, aPlaylistStatus);
	}

	private void putStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences( SHARED_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( key, status.name());
				editor.commit();
			}
		}
	}	
	
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences( SHARED_PREFERENCES, MODE_PRIVATE);
		if (prefs != null && prefs.contains( STATUS)) {
			// UNKNOWN when nothing is stored; a stored name must match a PlaylistStatus constant,
			// or valueOf throws.
			status = PlaylistStatus.valueOf(prefs.getString( STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;		
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist aPlaylist)
	{
		currentPlaylist = aPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		// These helpers read the persisted status, not the field, so they answer without a service
		// instance, and a status from an ended run remains until the next setStatus.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
