/*
 * Sends show and take-down notices for one notification id to the paired watch app, as a broadcast
 * that the watch's phone app relays as an app message. A single process-wide instance holds the
 * application context and a running transaction counter. setNotificationShown is synchronized, so
 * concurrent callers never share a counter value. If the JSON payload cannot be built, the failure
 * is logged and no broadcast is sent.
 */
package app.alerts.transfer.pebble;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import app.alerts.transfer.log.Logger;

/**
 * The link to the app's own Pebble watch app ("Pebble + app" accessory): tells it, through the
 * Pebble phone app's app-message broadcast, which notification to show or to take down.
 */
public class PebbleManager {

    /** the UUID of the watch app */
    static final UUID APP_UUID = UUID.fromString("3b7f0c52-9a54-4d3e-8f0e-5c2d7a1e6b41");
    static final String ACTION_SEND = "com.getpebble.action.app.SEND";
    private static final String TAG = PebbleManager.class.getName();
    /** message keys: the notification id and whether it is shown (1) or taken down (0) */
    private static final int KEY_NOTIFICATION_ID = 0;
    private static final int KEY_SHOWN = 1;

    @SuppressLint("StaticFieldLeak")
    private static PebbleManager instance;

    private final Context context;
    private int transactionId;

    private PebbleManager(Context context) {
        this.context = context;
    }

    public static synchronized PebbleManager getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context means the singleton never holds an activity; later
            // calls ignore their context argument.
            instance = new PebbleManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void setNotificationShown(int notificationId, boolean shown) {
        try {
            JSONArray data = new JSONArray()
                    .put(tuple(KEY_NOTIFICATION_ID, notificationId))
                    .put(tuple(KEY_SHOWN, shown ? 1 : 0));
            Intent intent = new Intent(ACTION_SEND);
            intent.putExtra("uuid", APP_UUID);
            // The mask keeps the id within 0 to 255, even after the int wraps negative. Messages
            // one to 256 use ids 0 to 255, and the 257th reuses 0.
            intent.putExtra("transaction_id", transactionId++ & 0xff);
            intent.putExtra("msg_data", data.toString());
            context.sendBroadcast(intent);
        } catch (JSONException e) {
            Logger.error(TAG, "Cannot build the Pebble message: " + e.getMessage());
        }
    }

    private static JSONObject tuple(int key, int value) throws JSONException {
        // Each tuple is one dictionary entry of the message: an integer key with a four-byte
        // integer value. For example, key 1 with value 0 means taken down.
        return new JSONObject().put("key", key).put("type", "int").put("length", 4).put("value", value);
    }
}
