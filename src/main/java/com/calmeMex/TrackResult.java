/*
 * An immutable holder passed to TrackSource listeners; its location may be a cached path.
 */
package com.calmeMex;

/**
 * What to play for a track: a local path or a URL.
 */
final class TrackResult {
    final String location;

    TrackResult(String location) {
        this.location = location;
    }
}
