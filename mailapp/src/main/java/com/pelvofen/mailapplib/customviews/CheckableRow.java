/*
 * A LinearLayout that implements Checkable by keeping a checked flag and repainting its background
 * to match. Selected rows take the color from AppUtils.getSelectionColor, and unselected rows
 * become transparent.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.alerts.transfer.AppUtils;

public class CheckableRow extends LinearLayout implements Checkable {
    private boolean checked = false;

    public CheckableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateBackground(checked);
    }

    @Override
    public void toggle() {
        this.checked = !checked;
        updateBackground(checked);
    }

    /**
     * setChecked and toggle both call this after changing the flag, so the background always
     * matches isChecked.
     */
    private void updateBackground(boolean checked) {
        if (checked) {
            setBackgroundColor(AppUtils.getSelectionColor(getContext()));
        }
        else {
            setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
    }
}
