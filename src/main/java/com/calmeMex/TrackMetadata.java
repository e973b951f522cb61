/*
 * An immutable holder for a track's artist, album and year; InfoSource fills any missing tag with
 * "".
 */
package com.calmeMex;

/**
 * The tags of a track's file.
 */
final class TrackMetadata {
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
