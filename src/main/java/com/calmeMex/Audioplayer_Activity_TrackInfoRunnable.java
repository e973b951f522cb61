package com.calmeMex;

/**
 * Implementation of Runnable that shows the track info without metadata
 */
final class Audioplayer_Activity_TrackInfoRunnable implements Runnable {
    final Audioplayer_Activity owner;

    // the audio item whose info is shown.
    final AudioItem item;

    Audioplayer_Activity_TrackInfoRunnable(Audioplayer_Activity audioplayer, AudioItem audioItem) {
        this.owner = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same steps as the info callback with no metadata, except the window is refreshed before
        // the fields are set.
        owner.removeDialog(3);

        this.owner.updateTitle();
        this.owner.refreshWindow();
        // Title and location always come from the item.
        this.owner.infoTitle = this.item.title;
        // Other metadata entries are cleared
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoComment = "";
        this.owner.infoLocation = this.item.location;

        this.owner.updateTrackInfo();
        this.owner.infoAvailable = true;
        // Show the dialog
        this.owner.showDialog(2);
    }
}
