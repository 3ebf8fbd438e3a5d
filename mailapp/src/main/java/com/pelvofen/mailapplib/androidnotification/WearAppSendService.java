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

import com.google.android.gms.common.api.f_2;
import com.google.android.gms.common.api.j;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.e_2;
import com.google.android.gms.wearable.n;
import com.google.android.gms.wearable.o;
import com.google.android.gms.wearable.p;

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

    class Request {
        int type = 0;
    }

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
        private boolean enabled = true;
        private long snoozeTime;
    }

    private static final String TAG = WearAppSendService.class.getName();
    private final List<Request> pendingRequests = new LinkedList<>();
    private final ConnectionListener connectionListener = new ConnectionListener();
    private f_2 apiClient;

    private synchronized void enqueue(Request request) {
        pendingRequests.add(request);
    }

    private synchronized int pendingCount() {
        return pendingRequests.size();
    }

    private synchronized Request dequeue() {
        return pendingRequests.remove(0);
    }

    private class ConnectionListener implements f_2.b, f_2.c_2 {
        @Override
        public void e(int i) {
            Log.w(TAG, "Google API Client connection suspended: Cannot communicate with watch app: Turn watch only OFF");
        }

        @Override
        public void f(Bundle bundle) {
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
        public void l(com.google.android.gms.common.c_2 result) {
            Log.e(TAG, "Failed to connect to Google API Client: Cannot communicate with watch app: Turn watch only OFF");
        }
    }

    private void connect() {
        if (apiClient == null) {
            f_2.a apiClientBuilder = new f_2.a(getApplicationContext());
            apiClientBuilder.a(p.d);
            apiClientBuilder.b(connectionListener);
            apiClientBuilder.c(connectionListener);
            apiClient = apiClientBuilder.d();
        }

        if (! apiClient.h()) {
            apiClient.d();
        }
    }

    private static Asset toAsset(Bitmap bitmap) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        return Asset.K(byteStream.toByteArray());
    }

    private void sendDismissRequest(DismissRequest request) {
        n putDataRequest =
                n.b("/watch-only");
        putDataRequest.c().q("op", 4);
        putDataRequest.c().q("notification_id", -1);
        putDataRequest.c().s("googledefects", System.currentTimeMillis());

        putDataItem(putDataRequest);
    }

    private void sendAlertSettings(AlertSettingsRequest request) {

        n putDataRequest =
                n.b("/watch-only");
        putDataRequest.c().q("op", 5);
        putDataRequest.c().i("enabled", request.enabled);
        putDataRequest.c().s("snooze", request.snoozeTime);
        putDataRequest.c().s("googledefects", System.currentTimeMillis());

        putDataItem(putDataRequest);
    }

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

        n putDataRequest =
                n.b("/watch-only");
        putDataRequest.c().q("op", 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());

        putDataRequest.c().q("notification_id",
                request.notificationId);
        putDataRequest.c().u("ticker", request.ticker);
        putDataRequest.c().u(
                "title", request.title);
        putDataRequest.c().u("text",
                request.text);
        putDataRequest.c().q("notification_info_id", request.notificationInfoId);
        putDataRequest.c().i("grouped",
                prefs.getBoolean("wear_use_group", true));
        int numCommands = prefs.getInt("accessory_num_commands", 3);
        if (numCommands >= 1) {
            putDataRequest.c().q("cmd1",
                    prefs.getInt("command1", 0));
        }
        if (numCommands >= 2) {
            putDataRequest.c().q("cmd2",
                    prefs.getInt("command2", 9));
        }
        if (numCommands >= 3) {
            putDataRequest.c().q("cmd3",
                    prefs.getInt("command3", 2));
        }
        if (numCommands >= 4) {
            putDataRequest.c().q("cmd4",
                    prefs.getInt("command4", 3));
        }
        if (numCommands >= 5) {
            putDataRequest.c().q("cmd5",
                    prefs.getInt("command5", 6));
        }
        putDataRequest.c().q(
                "cmd_on_dismiss", prefs.getInt(
                        "commandOnDismiss", -1));
        putDataRequest.c().i("high_priority", request.highPriority);

        String[] replies = AppUtils.getReplyOptions(getApplicationContext());
        putDataRequest.c().v("replies", replies);
        int iconDrawableId = prefs.getInt("not_icon_id", 12);

        if (iconDrawableId == 0 || iconDrawableId == 1 ||iconDrawableId == 2 || iconDrawableId == 3) {
            // icons 0 to 3 are replaced by the default icon
            iconDrawableId = 12;
        }
        putDataRequest.c().q("icon", iconDrawableId);
        Asset asset = loadContactPhoto(request.replyTo);

        putDataRequest.c().h("contact_photo", asset);
        putDataRequest.c().u("vibrate_pattern", request.vibratePattern);
        boolean stackCommands = prefs.getBoolean("stack_commands", false);
        putDataRequest.c().i("stack_commands", stackCommands);

        putDataRequest.c().s(
                "unique", System.currentTimeMillis());
        putDataItem(putDataRequest);
    }

    private void sendVibrateRequest(VibrateRequest request) {

        n putDataRequest = n.b("/watch-only");
        putDataRequest.c().q("op", 1);
        putDataRequest.c().u("vibrate_pattern", request.pattern);
        putDataRequest.c().s("googledefects", System.currentTimeMillis());

        putDataItem(putDataRequest);
    }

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
                        final int THUMBSIZE = (int) (65 / getApplicationContext().getResources().getDisplayMetrics().density);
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

        ContentValues notificationInfoValues = null;

        try {
            notificationInfoValues =
                    ((NotificationInfoTable) null).getValues(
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

        if (isConnected()) {
            sendNotificationAsync(request);

        } else {
            enqueue(request);
            connect();
        }
    }

    private boolean isConnected() {
        if (apiClient == null) {
            return false;

        } else {
            return apiClient.h();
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1,
                    NotificationFactory.createForegroundNotification(getApplicationContext()));
        }
        Log.d("", "");
    }

    /**
     * Called as service is being created. Starts the foreground notice and connects the
     * Google API client.
     */
    @Override
    public void onCreate() {
        startForegroundNotice();
        super.onCreate();
        connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        try {
            if (apiClient != null && apiClient.h()) {
                apiClient.e();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            Logger.warning(TAG,"intent is null app send service");
            return super.onStartCommand(null, flags, startId);
        }

        String action = intent.getAction();

        if (action == null) {
            Logger.warning(TAG,"action null app send service");
            return super.onStartCommand(intent, flags, startId);
        }

        if (action.equals(AppConfig.ACTION_SHUTDOWN)) {
            Log.e(TAG, "Intent action shut down");
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        if (action.equals("intent.action.watch_app_cmd")) {
            int op = intent.getIntExtra("op", -1);

            switch (op) {
                // notification
                case 0:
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

                // alert settings
                case 5:
                    syncAlertSettings();
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void syncAlertSettings() {
        AlertSettingsRequest request = new AlertSettingsRequest();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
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

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void putDataItem(final n request) {
        if (isConnected()) {

            o config = request.a();
            config.O();
            p.a_5.a(apiClient, config).b(new j<e_2.a>() {

                @Override
                public void a(e_2.a dataItemResult) {

                    if (!dataItemResult.w().N()) {
                        Logger.warning(TAG, "Post to watch app failed: " + dataItemResult.w().L());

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
