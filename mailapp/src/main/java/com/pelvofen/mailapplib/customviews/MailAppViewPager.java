/*
 * Adds nothing to ViewPager; its one constructor is the two-argument form that layout inflation
 * calls.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the popup's alert pages.
 */
public class MailAppViewPager extends ViewPager {

    public MailAppViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
