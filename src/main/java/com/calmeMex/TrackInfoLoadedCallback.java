package com.calmeMex;

/**
 * Fills the player's info fields from the loaded metadata and the item, then shows dialog 2.
 */
final class TrackInfoLoadedCallback implements InfoCallback
{
	final Audioplayer_Activity player;
	final AudioItem item;
		
	TrackInfoLoadedCallback( Audioplayer_Activity aPlayer, AudioItem anItem)
	{
		player = aPlayer;
		item = anItem;
	}
	
	@Override
	public final void onInfoLoaded(TrackMetadata metaData)
	{
		player.removeDialog( 3);
		player.stopInfoLoading();
		player.infoTitle = item.title;
		if (metaData != null) {
			player.infoArtist = metaData.artist;
			player.infoAlbum = metaData.album;
			player.infoGenre = metaData.genre;
		}
    	else {
    		player.infoArtist = "";
    		player.infoAlbum = "";
    		player.infoGenre = "";
    	}
		player.infoExtra = "";
		player.infoDescription = item.description;
		player.applyTrackInfo();
		// Set before refreshControls so the controls see the ready state.
		player.infoReady = true;
		player.refreshControls();
		player.showDialog( 2);
	}
}
