/*
 * A checkable list row that fills itself from the row_alert layout. Its selection highlight comes
 * from CheckableRow.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import app.alerts.transfer.LayoutIds;

import java.util.Objects;

public class AlertRow extends CheckableRow {

    public AlertRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // requireNonNull makes a missing inflater service fail here with a clear exception.
        LayoutInflater inflater = Objects.requireNonNull((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        inflater.inflate(LayoutIds.row_alert, this);
    }
}
