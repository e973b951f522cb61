/*
 * Passes a track-source load result for one AudioItem on to the player activity; on error codes -3
 * or -1 it stores the message in the player's trackSourceError field, and any other error is
 * ignored.
 */
package com.calmeMex;

final class AudioItemLoadListener implements TrackSource.TrackSourceListener
{
	final Audioplayer_Activity player;
	final AudioItem item;

	AudioItemLoadListener( Audioplayer_Activity aPlayer, AudioItem anItem)
	{
		player = aPlayer;
		item = anItem;
	}
	
	@Override
	public final void onResult(final TrackResult result)
	{
		player.handleTrackResult( item, result);
	}

	@Override
	public final void onError(final String errorMessage, int errorCode)
	{
		if (errorCode == -3 || 
        		errorCode == -1) {
        	player.trackSourceError = errorMessage;
        }
	}
}
