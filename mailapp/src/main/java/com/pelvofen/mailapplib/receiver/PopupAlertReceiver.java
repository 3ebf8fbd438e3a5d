/*
 * Wraps one receiver registered at runtime: register builds it for action(context) and forwards
 * each intent to the Callback, and unregister removes it, so the two calls must use the same
 * Context.
 */
package com.pelvofen.mailapplib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Lets an open popup take the alerts that arrive while it is shown: the alert pipeline
 * broadcasts them within the app with action(context) and the popup's extras, and the receiver
 * registered here hands each one to the callback.
 */
public class PopupAlertReceiver {

    public interface Callback {
        void onReceive(Intent intent);
    }

    private BroadcastReceiver receiver;

    /** The action of the broadcast of a new alert to an open popup. */
    public static String action(Context context) {
        // The action is made from the package name, so for package "a.b" it is
        // "a.b.action.POPUP_ALERT".
        return context.getPackageName() + ".action.POPUP_ALERT";
    }

    /**
     * Each call builds a new receiver and overwrites the field, so call unregister before
     * registering again.
     */
    public void register(Context context, final Callback callback) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                callback.onReceive(intent);
            }
        };
        IntentFilter filter = new IntentFilter(action(context));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out;
            // older versions take the two-argument form.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregister(Context context) {
        // The null check makes unregister do nothing when nothing is registered or when it is
        // called twice.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
