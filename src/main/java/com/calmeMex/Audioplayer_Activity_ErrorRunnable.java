/*
 * Dismisses the owner's dialog with id 3 and then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.calmeMex;

import android.widget.Toast;

/**
 * Implementation of Runnable for when an error occurs
 */
final class Audioplayer_Activity_ErrorRunnable implements Runnable {
    final Audioplayer_Activity owner;

    Audioplayer_Activity_ErrorRunnable(Audioplayer_Activity audioplayer) {
        this.owner = audioplayer;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
