/*
 * A checkable row that inflates row_history as its own children. Checking it paints the selection
 * background defined in CheckableRow.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import app.alerts.transfer.LayoutIds;

import java.util.Objects;

public class HistoryRow extends CheckableRow {

    public HistoryRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // requireNonNull turns a missing inflater service into an immediate failure.
        LayoutInflater inflater = Objects.requireNonNull((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        inflater.inflate(LayoutIds.row_history, this);
    }
}
