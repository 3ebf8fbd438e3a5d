/*
 * Forwards each ACTION_ADD start as an ACTION_ANNOUNCE broadcast and then stops, holding no state
 * between alerts.
 */
package app.liveview.plugin.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.alerts.transfer.log.Logger;

/**
 * The LiveView plug-in service: AlertSender starts it with action ACTION_ADD and the alert's
 * title and message, which it hands on to the LiveView host (the Sony LiveView phone app) as an
 * announcement.
 */
public class LiveViewService extends Service {

    static final String ACTION_ADD = "com.pelvofen.mailapplib.liveview.ACTION_ADD";
    /**
     * The broadcast action the host app listens for; the extras title, message and package carry
     * the alert.
     */
    static final String ACTION_ANNOUNCE = "com.sonyericsson.extras.liveview.ANNOUNCE";
    private static final String TAG = LiveViewService.class.getName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Other actions, and a null intent, are ignored, but the service still stops.
        if (intent != null && ACTION_ADD.equals(intent.getAction())) {
            Intent announce = new Intent(ACTION_ANNOUNCE);
            announce.putExtra("title", intent.getStringExtra("title"));
            announce.putExtra("message", intent.getStringExtra("message"));
            // Tells the receiver which app sent the announcement.
            announce.putExtra("package", getPackageName());
            sendBroadcast(announce);
            Logger.debug(TAG, "LiveView: announced " + intent.getStringExtra("title"));
        }
        // stopSelf(startId) stops the service only when no later start has arrived, so alerts sent
        // close together are all handled.
        stopSelf(startId);
        // After being killed the service is not restarted, since each start carries its own alert.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
