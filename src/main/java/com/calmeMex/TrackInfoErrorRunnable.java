/*
 * Removes dialog 3 from the player and shows a long toast saying the track info could not be
 * fetched.
 */
package com.calmeMex;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_Activity player;
		
	TrackInfoErrorRunnable( Audioplayer_Activity aPlayer)
	{
		player = aPlayer;
	}
	
	@Override
	public final void run()
	{
		player.removeDialog( 3);
		Toast.makeText( player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
