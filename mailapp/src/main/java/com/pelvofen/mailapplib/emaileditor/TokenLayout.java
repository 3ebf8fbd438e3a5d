/*
 * A LinearLayout that shows a close icon at the end of its name text view while it is selected,
 * and clears every compound drawable of that view when it is deselected.
 */
package com.pelvofen.mailapplib.emaileditor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.IdIds;

public class TokenLayout extends LinearLayout {
    public TokenLayout(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // A descendant TextView with the id name is required, because the result is used without a
        // null check.
        TextView name = findViewById(IdIds.name);
        if (selected) {
            name.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.ic_close, 0);
        }
        else
        {
            name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }
}
