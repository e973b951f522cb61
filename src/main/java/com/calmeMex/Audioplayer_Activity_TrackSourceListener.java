package com.calmeMex;

/**
 * Implementation of TrackSourceListener that receives results from the track sources
 */
final class Audioplayer_Activity_TrackSourceListener implements TrackSource.TrackSourceListener {
    final Audioplayer_Activity owner;

    // the audio item the results are for
    final AudioItem item;

    Audioplayer_Activity_TrackSourceListener(Audioplayer_Activity audioplayer, AudioItem audioItem) {
        this.owner = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        // Results are tied to the item captured when this listener was created.
        this.owner.handleTrackResult(this.item, result);
    }

    @Override
    public final void onError(String error, int fileErrorCode) {
        // Only errors with the codes -3 and -1 are kept
        if ((fileErrorCode == -3) || (fileErrorCode == -1)) {
            // Any other code is ignored and leaves an earlier trackSourceError unchanged.
            this.owner.trackSourceError = error;
        }
    }
}
