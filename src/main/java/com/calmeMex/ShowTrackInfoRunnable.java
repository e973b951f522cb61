package com.calmeMex;

/**
 * Shows info from the item alone, with artist, album and genre blank.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Audioplayer_Activity player;
	final AudioItem item;
	
	ShowTrackInfoRunnable( Audioplayer_Activity aPlayer, AudioItem anItem)
	{
		player = aPlayer;
		item = anItem;
	}
	
	@Override
	public final void run()
	{
		player.removeDialog( 3);
		player.stopInfoLoading();
		// Runs before infoReady is set, unlike TrackInfoLoadedCallback.
		player.refreshControls();
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoExtra = "";
		player.infoDescription = item.description;
		player.applyTrackInfo();
		player.infoReady = true;
		player.showDialog( 2);
	}
}
