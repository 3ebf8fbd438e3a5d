/*
 * Forwards phone-side alerts to the watch app as Wearable Data API items, all written to the
 * single path "/watch-only" with an int "op" telling the watch what to do. Intents from
 * AlertSender arrive in onStartCommand and become Request objects. Each is written at once when
 * the GoogleApiClient is connected, or queued in pendingRequests while connect() starts a
 * connection; ConnectionListener.onConnected later drains that queue in order. Every write goes
 * through putDataItem, which marks the item urgent and only logs the result, and the service runs
 * in the foreground on API 26 and later.
 */
package com.pelvofen.mailapplib.androidnotification;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.db.table.NotificationInfoTable;
import app.contacts.BitmapUtils;
import app.alerts.transfer.log.Logger;
import app.alert.NotificationFactory;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Watch App send service sends commands to a watch app running on Android wear
 */
public class WearAppSendService extends Service {

    /**
     * Base of the queued work items. type is the op code that onConnected switches on to cast back
     * to a subclass, so each creator sets it to match: 0 for NotificationRequest, 1 for
     * VibrateRequest, 4 for DismissRequest and 5 for AlertSettingsRequest.
     */
    class Request {
        int type = 0;
    }

    /**
     * Filled by postNotification from the intent extras plus the notification info record;
     * highPriority and replyTo stay false and null when no record is found.
     */
    class NotificationRequest extends Request {
        int notificationId;
        int notificationInfoId;
        String ticker;
        String title;
        String text;
        String vibratePattern;
        boolean highPriority;
        String replyTo;
    }

    class VibrateRequest extends Request {
        String pattern;
    }

    private class DismissRequest extends Request {
        protected DismissRequest() {

        }
    }

    private class AlertSettingsRequest extends Request {
        /**
         * syncAlertSettings, the only place this type is created, overwrites both fields from
         * preferences before the request is used.
         */
        private boolean enabled = true;
        private long snoozeTime;
    }

    private static final String TAG = WearAppSendService.class.getName();
    /**
     * FIFO queue of requests made while disconnected, emptied only by onConnected. All access goes
     * through the synchronized helpers below, which lock on the service instance, the same lock
     * onStartCommand holds.
     */
    private final List<Request> pendingRequests = new LinkedList<>();
    private final ConnectionListener connectionListener = new ConnectionListener();
    /**
     * Built lazily by connect() and reused afterwards; null until the first connect.
     */
    private GoogleApiClient apiClient;

    private synchronized void enqueue(Request request) {
        pendingRequests.add(request);
    }

    private synchronized int pendingCount() {
        return pendingRequests.size();
    }

    private synchronized Request dequeue() {
        return pendingRequests.remove(0);
    }

    private class ConnectionListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionSuspended(int cause) {
            Log.w(TAG, "Google API Client connection suspended: Cannot communicate with watch app: Turn watch only OFF");
        }

        @Override
        public void onConnected(Bundle bundle) {
            // The whole queue is drained on each connect, in the order requests were made.
            // Notifications are handed to a new thread while vibrate, dismiss and settings writes
            // run on this callback thread, so a notification queued first can reach putDataItem
            // after a later request.
            while (pendingCount() > 0) {
                Request request = dequeue();
                switch (request.type) {

                    // notification
                    case 0:
                        sendNotificationAsync((NotificationRequest) request);
                        break;

                    // vibrate
                    case 1:
                        sendVibrateRequest((VibrateRequest)request);
                        break;

                    // notification dismissed
                    case 4:
                        sendDismissRequest((DismissRequest)request);
                        break;

                    // alert settings
                    case 5:
                        sendAlertSettings((AlertSettingsRequest)request);
                        break;
                }
            }
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.e(TAG, "Failed to connect to Google API Client: Cannot communicate with watch app: Turn watch only OFF");
        }
    }

    /**
     * The client is built once and kept; later calls only start a new connection when it is not
     * connected. Connecting is asynchronous, so the caller's request must already be queued and is
     * sent from onConnected, not here.
     */
    private void connect() {
        if (apiClient == null) {
            GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(getApplicationContext());
            apiClientBuilder.addApi(Wearable.API);
            apiClientBuilder.addConnectionCallbacks(connectionListener);
            apiClientBuilder.addOnConnectionFailedListener(connectionListener);
            apiClient = apiClientBuilder.build();
        }

        if (! apiClient.isConnected()) {
            apiClient.connect();
        }
    }

    /**
     * Encodes the bitmap as PNG, where the quality value 100 has no effect because PNG is
     * lossless, and wraps the bytes as a Data API Asset.
     */
    private static Asset toAsset(Bitmap bitmap) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        return Asset.createFromBytes(byteStream.toByteArray());
    }

    private void sendDismissRequest(DismissRequest request) {
        PutDataMapRequest putDataRequest =
                PutDataMapRequest.create("/watch-only");
        putDataRequest.getDataMap().putInt("op", 4);
        putDataRequest.getDataMap().putInt("notification_id", -1);
        // A fresh timestamp makes each write differ from the item already stored at /watch-only,
        // so the watch sees a data change even when the same request repeats; the other writers do
        // the same with this key or with "unique".
        putDataRequest.getDataMap().putLong("googledefects", System.currentTimeMillis());

        putDataItem(putDataRequest);
    }

    private void sendAlertSettings(AlertSettingsRequest request) {

        PutDataMapRequest putDataRequest =
                PutDataMapRequest.create("/watch-only");
        putDataRequest.getDataMap().putInt("op", 5);
        putDataRequest.getDataMap().putBoolean("enabled", request.enabled);
        putDataRequest.getDataMap().putLong("snooze", request.snoozeTime);
        putDataRequest.getDataMap().putLong("googledefects", System.currentTimeMillis());

        putDataItem(putDataRequest);
    }

    /**
     * Each notification gets its own thread because sendNotification reads preferences and loads,
     * decodes and compresses a contact photo before writing.
     */
    private void sendNotificationAsync(final NotificationRequest request) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                sendNotification(request);
            }
        };

        new Thread(task).start();
    }

    private void sendNotification(NotificationRequest request){

        PutDataMapRequest putDataRequest =
                PutDataMapRequest.create("/watch-only");
        putDataRequest.getDataMap().putInt("op", 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());

        putDataRequest.getDataMap().putInt("notification_id",
                request.notificationId);
        putDataRequest.getDataMap().putString("ticker", request.ticker);
        putDataRequest.getDataMap().putString(
                "title", request.title);
        putDataRequest.getDataMap().putString("text",
                request.text);
        putDataRequest.getDataMap().putInt("notification_info_id", request.notificationInfoId);
        putDataRequest.getDataMap().putBoolean("grouped",
                prefs.getBoolean("wear_use_group", true));
        // numCommands decides how many of cmd1 to cmd5 are written: with the default 3 the map
        // gets cmd1, cmd2 and cmd3, each from its own preference with the fallback shown; 0 or
        // less writes none, and any value above 5 acts like 5.
        int numCommands = prefs.getInt("accessory_num_commands", 3);
        if (numCommands >= 1) {
            putDataRequest.getDataMap().putInt("cmd1",
                    prefs.getInt("command1", 0));
        }
        if (numCommands >= 2) {
            putDataRequest.getDataMap().putInt("cmd2",
                    prefs.getInt("command2", 9));
        }
        if (numCommands >= 3) {
            putDataRequest.getDataMap().putInt("cmd3",
                    prefs.getInt("command3", 2));
        }
        if (numCommands >= 4) {
            putDataRequest.getDataMap().putInt("cmd4",
                    prefs.getInt("command4", 3));
        }
        if (numCommands >= 5) {
            putDataRequest.getDataMap().putInt("cmd5",
                    prefs.getInt("command5", 6));
        }
        // cmd_on_dismiss is always written, as -1 when the preference was never set.
        putDataRequest.getDataMap().putInt(
                "cmd_on_dismiss", prefs.getInt(
                        "commandOnDismiss", -1));
        putDataRequest.getDataMap().putBoolean("high_priority", request.highPriority);

        String[] replies = AppUtils.getReplyOptions(getApplicationContext());
        putDataRequest.getDataMap().putStringArray("replies", replies);
        int iconDrawableId = prefs.getInt("not_icon_id", 12);

        if (iconDrawableId == 0 || iconDrawableId == 1 ||iconDrawableId == 2 || iconDrawableId == 3) {
            // icons 0 to 3 are replaced by the default icon
            iconDrawableId = 12;
        }
        putDataRequest.getDataMap().putInt("icon", iconDrawableId);
        // The asset is null when neither a contact photo nor a background image could be loaded.
        Asset asset = loadContactPhoto(request.replyTo);

        putDataRequest.getDataMap().putAsset("contact_photo", asset);
        putDataRequest.getDataMap().putString("vibrate_pattern", request.vibratePattern);
        boolean stackCommands = prefs.getBoolean("stack_commands", false);
        putDataRequest.getDataMap().putBoolean("stack_commands", stackCommands);

        putDataRequest.getDataMap().putLong(
                "unique", System.currentTimeMillis());
        putDataItem(putDataRequest);
    }

    private void sendVibrateRequest(VibrateRequest request) {

        PutDataMapRequest putDataRequest = PutDataMapRequest.create("/watch-only");
        putDataRequest.getDataMap().putInt("op", 1);
        putDataRequest.getDataMap().putString("vibrate_pattern", request.pattern);
        putDataRequest.getDataMap().putLong("googledefects", System.currentTimeMillis());

        putDataItem(putDataRequest);
    }

    /**
     * Tries the contact photo for the given address first, when show_contact_photo is on and
     * AppUtils finds a photo URI, then falls back to the background_image file. A failure while
     * decoding is printed and the next source is tried; null comes back when neither yields a
     * bitmap.
     */
    private Asset loadContactPhoto(String address) {

        Bitmap bitmap = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean showContactPhoto = prefs.getBoolean("show_contact_photo",
                true);

        if (showContactPhoto) {
            Uri uri = AppUtils.getContactPhotoUri(getApplicationContext(), address);

            if (uri != null) {

                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);

                } catch (IOException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    Log.d(TAG, "general exception");
                    e.printStackTrace();
                }
            }
        }

        if (bitmap == null ) {
            String backgroundImagePath = prefs.getString("background_image", "");

            if (! TextUtils.isEmpty(backgroundImagePath)) {
                try {

                    if (!TextUtils.isEmpty(backgroundImagePath)) {
                        // The thumbnail edge is 65 density-independent pixels in real pixels: at
                        // density 2.0 that is 130, passed as both width and height to
                        // BitmapUtils.decodeSampledBitmap.
                        final int THUMBSIZE = (int) (65 * getApplicationContext().getResources().getDisplayMetrics().density);
                        bitmap = BitmapUtils.decodeSampledBitmap(backgroundImagePath,THUMBSIZE,THUMBSIZE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (bitmap != null) {

            return toAsset(bitmap);
        }

        return null;
    }

    private void postNotification(int notificationId, int notificationInfoId, String ticker, String title, String text,
          String pattern) {
        NotificationRequest request = new NotificationRequest();
        request.type = 0;
        request.notificationId = notificationId;
        request.notificationInfoId = notificationInfoId;
        request.ticker = ticker;
        request.title = title;
        request.text = text;
        request.vibratePattern = pattern;

        // The notification info record supplies priority and reply address; an
        // IllegalStateException from the lookup is logged and the notification still goes out
        // without them.
        ContentValues notificationInfoValues = null;

        try {
            notificationInfoValues =
                    NotificationInfoTable.getValues(
                            getApplicationContext(), request.notificationInfoId);

        } catch (IllegalStateException ex) {
            Logger.error(TAG, "Error attaching notification info to wear notification: " +
                    ex.getMessage());
        }

        if (notificationInfoValues != null) {
            request.highPriority = notificationInfoValues.getAsInteger(
                    "highPriority") ==
                    1;
            request.replyTo = notificationInfoValues.getAsString(
                    "replyTo");
            notificationInfoValues.clear();
        }

        // When connected, the notification is sent now on a worker thread; otherwise it is queued
        // before connect() so that onConnected finds it waiting. sendVibratePattern, dismissAll
        // and syncAlertSettings follow the same pattern.
        if (isConnected()) {
            sendNotificationAsync(request);

        } else {
            enqueue(request);
            connect();
        }
    }

    /**
     * A client that was never built counts as disconnected.
     */
    private boolean isConnected() {
        if (apiClient == null) {
            return false;

        } else {
            return apiClient.isConnected();
        }
    }

    private void sendVibratePattern(String pattern) {
        VibrateRequest request = new VibrateRequest();
        request.type = 1;
        request.pattern = pattern;

        if (isConnected()) {
            sendVibrateRequest(request);

        } else {
            enqueue(request);
            connect();
        }
    }

    private void startForegroundNotice() {

        // On API 26 and later the service puts itself in the foreground with notification id 1;
        // earlier releases skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1,
                    NotificationFactory.buildForegroundNotification(getApplicationContext()));
        }
        Log.d("", "");
    }

    /**
     * Called as service is being created. Starts the foreground notice and connects the
     * Google API client.
     */
    @Override
    public void onCreate() {
        // Going foreground comes before super.onCreate and connect(); connect only starts the
        // connection, so requests that arrive before onConnected are queued.
        startForegroundNotice();
        super.onCreate();
        connect();
    }

    @Override
    public void onDestroy() {
        // Leaves the foreground state, removing its notification, and disconnects an already
        // connected client; exceptions from disconnect are printed and ignored.
        super.onDestroy();
        stopForeground(true);
        try {
            if (apiClient != null && apiClient.isConnected()) {
                apiClient.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {

        // The superclass's default return value makes the service sticky, so a restart by the
        // system can hand in a null intent; such a call does nothing.
        if (intent == null) {
            Logger.warn(TAG,"intent is null app send service");
            return super.onStartCommand(null, flags, startId);
        }

        String action = intent.getAction();

        if (action == null) {
            Logger.warn(TAG,"action null app send service");
            return super.onStartCommand(intent, flags, startId);
        }

        // A shutdown action leaves the foreground state and stops the service, after which
        // onDestroy disconnects the client.
        if (action.equals(AppConfig.ACTION_SHUTDOWN)) {
            Log.e(TAG, "Intent action shut down");
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        if (action.equals("intent.action.watch_app_cmd")) {
            // A missing op reads as -1 and, like any unlisted value, is ignored.
            int op = intent.getIntExtra("op", -1);

            switch (op) {
                // notification
                case 0:
                    // Missing ids default to -1 and missing strings to null; both are passed
                    // through unchanged.
                    int notificationId = intent.getIntExtra("notification_id", -1);
                    int notificationInfoId = intent.getIntExtra("notification_info_id", -1);
                    String ticker = intent.getStringExtra("ticker");
                    String title = intent.getStringExtra("title");
                    String text = intent.getStringExtra("text");
                    String vibrate = intent.getStringExtra("vibrate_pattern");
                    postNotification(notificationId, notificationInfoId, ticker, title, text, vibrate);
                   break;

                // vibrate
                case 1:
                    String pattern = intent.getStringExtra("vibrate_pattern");
                    sendVibratePattern(pattern);
                    break;

                // dismiss all
                case 4:
                    dismissAll();
                    break;

                // alert settings
                case 5:
                    syncAlertSettings();
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void dismissAll() {
        DismissRequest request = new DismissRequest();
        request.type = 4;

        if (isConnected()) {
            sendDismissRequest(request);

        } else {
            enqueue(request);
            connect();
        }
    }

    private void syncAlertSettings() {
        AlertSettingsRequest request = new AlertSettingsRequest();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        // Settings are read when the request is made, so a queued request carries the values of
        // that moment, not those at connect time.
        request.enabled = prefs.getBoolean("alerts_enabled",
                true);
        request.snoozeTime = prefs.getLong("snooze",
                0L);
        request.type = 5;

        if (isConnected()) {
            sendAlertSettings(request);

        } else {
            enqueue(request);
            connect();
        }
    }

    /**
     * Binding is not supported; the service is used only through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Writes only when connected; otherwise the item is dropped with an error log and nothing is
     * retried. setUrgent asks the Data API to deliver the item at once instead of batching it, and
     * the result callback only logs success or failure.
     */
    private void putDataItem(final PutDataMapRequest request) {
        if (isConnected()) {

            PutDataRequest config = request.asPutDataRequest();
            config.setUrgent();
            Wearable.DataApi.putDataItem(apiClient, config).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {

                @Override
                public void onResult(DataApi.DataItemResult dataItemResult) {

                    if (!dataItemResult.getStatus().isSuccess()) {
                        Logger.warn(TAG, "Post to watch app failed: " + dataItemResult.getStatus().getStatusMessage());

                    } else {
                        Logger.debug(TAG, "Post to watch app okay");
                    }
                }
            });

        } else {
            Logger.error(TAG, "sendData: Failed no Google API Client connection");
        }
    }
}
