/*
 * A checkable row built from the row_radio_text_preview layout, inflated into itself. The checked
 * state and its background highlight come from CheckableRow.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import app.alerts.transfer.LayoutIds;

import java.util.Objects;

public class RadioTextPreviewRow extends CheckableRow {
    public RadioTextPreviewRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // requireNonNull fails fast if the inflater service is missing.
        LayoutInflater inflater = Objects.requireNonNull((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        inflater.inflate(LayoutIds.row_radio_text_preview, this);
    }
}
