/*
 * Checkbox preference that, after the standard binding, finds the title TextView by
 * android.R.id.title and turns off single-line mode so long titles can wrap across several lines.
 * The four constructors only pass their arguments to CheckBoxPreference.
 */
package com.calmeMex;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder preferenceViewHolder) {
        super.onBindViewHolder(preferenceViewHolder);
        TextView titleView = (TextView)preferenceViewHolder.findViewById(android.R.id.title);

        // A layout with no view under android.R.id.title skips this step, and binding still
        // completes with the title as the layout set it.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
