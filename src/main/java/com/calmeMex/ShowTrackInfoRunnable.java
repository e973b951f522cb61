/*
 * Removes dialog 3, fills the player's info fields from the item's title and location, clears the
 * comment too, then refreshes the window and shows dialog 2.
 */
package com.calmeMex;

/**
 * Shows info from the item alone, with artist, album and year blank.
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
		player.updateTitle();
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
		player.infoComment = "";
		player.infoLocation = item.location;
		player.updateTrackInfo();
		player.infoAvailable = true;
		player.refreshWindow();
		player.showDialog( 2);
	}
}
