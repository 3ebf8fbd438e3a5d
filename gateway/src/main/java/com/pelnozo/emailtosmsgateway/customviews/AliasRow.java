/*
 * Gives the alias list a row that keeps CheckableRow's checked look and fills itself once, in its
 * constructor, from the row_alias layout; nothing is inflated again later.
 */
package com.pelnozo.emailtosmsgateway.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.pelnozo.emailtosmsgateway.R;
import com.pelvofen.mailapplib.customviews.CheckableRow;

import java.util.Objects;

/**
 * Row of the alias list: the alias and its phone number, with the selection background of a
 * checkable row.
 */
public class AliasRow extends CheckableRow {

    public AliasRow(Context context, AttributeSet attrs) {
        // Inflates the alias layout into this row, so its views become the row's children.
        super(context, attrs);
        // If the context has no inflater service, requireNonNull throws a NullPointerException
        // here, before inflate is reached.
        LayoutInflater inflater = Objects.requireNonNull((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        inflater.inflate(R.layout.row_alias, this);
    }
}
