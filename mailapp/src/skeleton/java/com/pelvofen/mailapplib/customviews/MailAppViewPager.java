// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class MailAppViewPager extends ViewPager {
    public MailAppViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
