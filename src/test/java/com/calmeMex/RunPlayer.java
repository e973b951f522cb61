/*
 * Launches the player activity through Host, prints its title and the text of each row in the
 * playlist list, then stops everything through Host.
 */
package com.calmeMex;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the player as a user does, under Robolectric as the host, and prints what it shows.
 * Run it with: mvn -q test -Dtest=RunPlayer
 */
@RunWith(RobolectricTestRunner.class)
public class RunPlayer {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        Audioplayer_Activity player = host.launch();
        System.out.println(player.getTitle());
        RecyclerView list = player.findViewById(R.id.playlist);
        // Only the rows attached to the list are visited, not every item its adapter holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row view is cast to TextView, so a row of any other view type throws here.
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }
        host.stopAll();
    }
}
