/*
 * A single-method interface, so a lambda or a small class can receive the tags.
 */
package com.calmeMex;

/**
 * Receives the tags that an InfoSource read, or null when the file has none.
 */
interface InfoCallback {
    void onInfoReceived(TrackMetadata metadata);
}
