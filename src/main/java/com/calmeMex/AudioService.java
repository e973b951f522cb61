/*
 * Keeps the latest playlist in a static field; loading and expanding both replace it, so the last
 * call wins.
 */
package com.calmeMex;

/**
 * Receives the playlist that a playlist manager has loaded or expanded, and keeps it.
 */
final class AudioService {
    private static Playlist playlist;

    /**
     * No instances: all of its state is static.
     */
    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
