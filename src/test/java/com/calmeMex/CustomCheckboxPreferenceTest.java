/*
 * Checks that a CustomCheckboxPreference lets a long title wrap. A fragment built in code holds
 * one such preference and is added to a bare AppCompatActivity. The list is then measured and laid
 * out, so the preference's row view is bound before its title is read.
 */
package com.calmeMex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    public static class LongTitleFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Built in code, so the test needs no XML preference resource.
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());
            preference.setKey("long_title");
            preference.setTitle("A title far too long to stand on one line of a phone's settings screen, so it wraps");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void longTitleWrapsAfterBinding() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LongTitleFragment fragment = new LongTitleFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();

        RecyclerView list = fragment.getListView();
        // Measuring and laying out the list at 480 by 800 px makes the RecyclerView create and
        // bind its first row; without it, getChildAt(0) would return nothing.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);

        assertNotNull(title);
        // isSingleLine false means the bound title may take more than one line.
        assertFalse(title.isSingleLine());
    }
}
