// Stand-in for the Sony SmartExtension SDK's ExtensionService (not served): registers with the host's
// provider and hands its intents on; onStartCommand never calls the framework's onStart.
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.aef.notification.LiveWareHostProvider;
import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

public abstract class ExtensionService extends Service {

    private final String extensionKey;

    public ExtensionService(String extensionKey) {
        this.extensionKey = extensionKey;
    }

    protected abstract RegistrationInformation getRegistrationInformation();

    /** Whether the service stays up after stopSelfCheck while the host is connected. */
    protected abstract boolean keepRunningWhenConnected();

    /** The host asks for the extension's events to be brought up to date. */
    protected void onRefreshRequest() {
    }

    /** The user picked an action on an event (extras "action" and "event_id"). */
    protected void onViewEvent(Intent intent) {
    }

    public void onRegisterResult(boolean success) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only these two host intents are acted on, whereas the SmartExtension SDK's service also
        // handles others, such as the host's registration request.
        String action = intent == null ? null : intent.getAction();
        if (Notification.Intents.VIEW_EVENT_INTENT.equals(action)) {
            onViewEvent(intent);
        } else if (Notification.Intents.REFRESH_REQUEST_INTENT.equals(action)) {
            onRefreshRequest();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Writes the extension (unless {@code onlySources}) and, when it uses the notification API,
     * its sources into the host's tables, updating the rows already there, then reports the
     * outcome to onRegisterResult. With no host installed the registration fails.
     */
    protected void registerOrUpdate(boolean onlySources) {
        RegistrationInformation info = getRegistrationInformation();
        ContentResolver resolver = getContentResolver();
        boolean registered = true;
        try {
            if (!onlySources) {
                ContentValues extension = info.getExtensionRegistrationConfiguration();
                extension.put("extension_key", extensionKey);
                registered = upsert(resolver, LiveWareHostProvider.EXTENSION_URI, extension,
                        "extension_key = ?", extensionKey);
            }
            if (info.getRequiredNotificationApiVersion() > 0) {
                for (ContentValues source : info.getSourceRegistrationConfigurations()) {
                    registered &= upsert(resolver, Notification.Source.URI, source,
                            "packageName = ? AND extension_specific_id = ?", getPackageName(),
                            source.getAsString("extension_specific_id"));
                }
            }
        } catch (RuntimeException e) {
            registered = false;
        }
        onRegisterResult(registered);
    }

    private static boolean upsert(ContentResolver resolver, Uri uri, ContentValues values, String where,
            String... whereArgs) {
        return resolver.update(uri, values, where, whereArgs) > 0 || resolver.insert(uri, values) != null;
    }

    /** Stops the service unless it is to keep running while the host is connected. */
    protected void stopSelfCheck() {
        if (!keepRunningWhenConnected()) {
            stopSelf();
        }
    }
}
