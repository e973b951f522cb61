/*
 * Copies a track's details into the owner's info fields, then shows dialog 2 after removing dialog
 * 3 and updating the title. The title and location always come from the stored item. Artist, album
 * and year come from the metadata, and the comment is always cleared. updateTrackInfo runs before
 * infoAvailable is set to true, and refreshWindow and showDialog(2) run after it.
 */
package com.calmeMex;

/**
 * Implementation of InfoCallback that receives information from an InfoSource
 */
final class Audioplayer_Activity_InfoCallback implements InfoCallback {
    final Audioplayer_Activity owner;

    // the audio item whose info is shown.
    final AudioItem item;

    Audioplayer_Activity_InfoCallback(Audioplayer_Activity audioplayer, AudioItem audioItem) {
        this.owner = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onInfoReceived(TrackMetadata metadata) {
        owner.removeDialog(3);

        this.owner.updateTitle();

        this.owner.infoTitle = this.item.title;
        // A null metadata leaves artist, album and year as empty strings rather than null.
        if (metadata != null) {
            this.owner.infoArtist = metadata.artist;
            this.owner.infoAlbum = metadata.album;
            this.owner.infoYear = metadata.year;
        }
        else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoComment = "";
        this.owner.infoLocation = this.item.location;

        this.owner.updateTrackInfo();
        this.owner.infoAvailable = true;
        this.owner.refreshWindow();
        // Show the dialog
        this.owner.showDialog(2);
    }
}
