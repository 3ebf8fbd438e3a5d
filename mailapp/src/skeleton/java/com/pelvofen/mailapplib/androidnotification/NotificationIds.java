// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package com.pelvofen.mailapplib.androidnotification;

import android.content.Context;

public class NotificationIds {
    public NotificationIds(Context context) {}
    public int nextId() { throw new UnsupportedOperationException("skeleton"); }
}
