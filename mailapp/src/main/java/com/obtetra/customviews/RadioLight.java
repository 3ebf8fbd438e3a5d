/*
 * Shows a row of light images, one per addLight call, with the selected one on. The first light is
 * added on but hidden and is shown only once a second light arrives, so a lone light displays
 * nothing. setSelectedLight turns the old index off and the new one on; clearLights removes all
 * lights and resets the index to 0.
 */
package com.obtetra.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.alerts.transfer.DrawableIds;
import app.views.util.DimensionUtil;
import lib.debug.DebugAssert;

/**
 * Custom radio like widget showing which item is selected
 */
public class RadioLight extends LinearLayout {
    private int selectedIndex = 0;

    public RadioLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void addLight() {
        ImageView light = new ImageView(getContext());
        int count = getChildCount();
        if (count == 0) {
            light.setImageResource(DrawableIds.radio_light_on);
            light.setVisibility(INVISIBLE);
        } else if (count == 1) {
            getChildAt(0).setVisibility(VISIBLE);
            light.setImageResource(DrawableIds.radio_light_off);
        } else {
            light.setImageResource(DrawableIds.radio_light_off);
        }
        light.setPadding(DimensionUtil.dpToPx(getContext(), 10.0F), 0, 0, 0);
        addView(light);
    }

    public void setSelectedLight(int newPos) {
        // Only the upper bound is checked; getChildAt returns null for an index out of range,
        // which the null checks below skip.
        DebugAssert.check(newPos < getChildCount());
        ImageView oldSelection = (ImageView) getChildAt(selectedIndex);
        ImageView newSelection = (ImageView) getChildAt(newPos);
        if (oldSelection != null) oldSelection.setImageResource(DrawableIds.radio_light_off);
        if (newSelection != null) newSelection.setImageResource(DrawableIds.radio_light_on);
        selectedIndex = newPos;
    }

    public void clearLights() {
        removeAllViews();
        selectedIndex = 0;
    }
}
