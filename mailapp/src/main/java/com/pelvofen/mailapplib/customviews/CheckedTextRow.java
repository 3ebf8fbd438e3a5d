/*
 * A checkable row whose content is the row_text layout, inflated directly into this view. Checked
 * state and highlighting come from CheckableRow.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import app.alerts.transfer.LayoutIds;

public class CheckedTextRow extends CheckableRow {
    public CheckedTextRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.row_text, this);
    }
}
