/*
 * Holds one playlist entry in fields fixed by the constructor.
 */
package com.calmeMex;

/**
 * A track of a playlist.
 */
public class AudioItem {
    /**
     * The trackType value of a track whose location is a path on the device.
     */
    static final String TRACK_TYPE_FILE = "file";

    // a path on the device for a "file" track, an http or https URL for a "url" track
    final String location;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String location, String title, String description, String trackType) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
