/*
 * A checkable row that inflates row_text_secondary into itself and attaches it as its content. It
 * inherits the background-based selection highlight from CheckableRow.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import app.alerts.transfer.LayoutIds;

public class CheckedSecondaryTextRow extends CheckableRow {
    public CheckedSecondaryTextRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike the sibling rows, the inflater is not null-checked here.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.row_text_secondary, this);
    }
}
