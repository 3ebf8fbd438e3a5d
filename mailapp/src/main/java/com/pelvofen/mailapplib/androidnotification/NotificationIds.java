/*
 * Each nextId call returns the stored counter and saves its successor, starting at FIRST.
 */
package com.pelvofen.mailapplib.androidnotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Hands out the ids of the notifications sent to the watch app, one after another; the counter is
 * kept in the preferences so that ids stay unique across restarts. The ids start above the fixed
 * ones (1 for the services, 1064 for the doze warning, 2048 for "all").
 */
public class NotificationIds {

    private static final String KEY = "next_notification_id";
    private static final int FIRST = 4096;

    private final SharedPreferences prefs;

    public NotificationIds(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int nextId() {
        // The class lock serializes all instances, and apply updates the in-memory preferences at
        // once, so the next read sees the new value.
        synchronized (NotificationIds.class) {
            int id = prefs.getInt(KEY, FIRST);
            // At Integer.MAX_VALUE the counter wraps to FIRST instead of overflowing.
            prefs.edit().putInt(KEY, id == Integer.MAX_VALUE ? FIRST : id + 1).apply();
            return id;
        }
    }
}
