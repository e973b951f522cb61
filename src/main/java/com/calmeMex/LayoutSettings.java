/*
 * A preference screen inflated from XML for the playlist layout, plus static helpers. They read
 * the grid switch from the default shared preferences and the target column width from resources.
 */
package com.calmeMex;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * The layout setting: the playlist as a grid of columns, or as one column.
 */
public class LayoutSettings extends PreferenceFragmentCompat {
    static final String GRID_LAYOUT = "grid_layout";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.layout_settings, rootKey);
    }

    static boolean isGridLayout(Context context) {
        // Defaults to true: while the key has never been written, the playlist shows as a grid.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(GRID_LAYOUT, true);
    }

    // the column width that the grid comes closest to, in pixels
    static int getTargetWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.column_target_width);
    }
}
