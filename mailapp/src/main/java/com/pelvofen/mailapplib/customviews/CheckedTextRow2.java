/*
 * A checkable row whose children come from inflating row_text2 into itself. Selection is shown
 * through CheckableRow's background color.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import app.alerts.transfer.LayoutIds;

import java.util.Objects;

public class CheckedTextRow2 extends CheckableRow {
    public CheckedTextRow2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // requireNonNull turns an unavailable inflater service into an immediate exception.
        LayoutInflater inflater = Objects.requireNonNull((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        inflater.inflate(LayoutIds.row_text2, this);
    }
}
