/*
 * Fills the player's track info when metadata arrives: the title and location come from the item,
 * and the artist, album and year come from the metadata. Dialog 3 then gives way to dialog 2.
 */
package com.calmeMex;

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
	public final void onInfoReceived(TrackMetadata metaData)
	{
		player.removeDialog( 3);
		player.updateTitle();
		player.infoTitle = item.title;
		// A null metadata result still shows the dialog, with those three fields blank.
		if (metaData != null) {
			player.infoArtist = metaData.artist;
			player.infoAlbum = metaData.album;
			player.infoYear = metaData.year;
		}
    	else {
    		player.infoArtist = "";
    		player.infoAlbum = "";
    		player.infoYear = "";
    	}
		player.infoComment = "";
		player.infoLocation = item.location;
		player.updateTrackInfo();
		// Set before refreshWindow so the window sees the info available.
		player.infoAvailable = true;
		player.refreshWindow();
		player.showDialog( 2);
	}
}
