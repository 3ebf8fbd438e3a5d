package com.pelvofen.mailapplib.androidnotification;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelvofen.mailapplib.receiver.CommandReceiver;
import com.google.android.gms.common.api.f_2;
import com.google.android.gms.common.api.j;
import com.google.android.gms.wearable.e_2;
import com.google.android.gms.wearable.g_2;
import com.google.android.gms.wearable.k;
import com.google.android.gms.wearable.p;
import com.google.android.gms.wearable.q;

import app.alerts.transfer.AppUtils;
import app.alerts.transfer.command.WearActions;
import app.alerts.transfer.log.Logger;

/**
 * Watch App receive service receives commands from a watch app running on Android wear,
 * and posts the appropriate commands (command IDs) so that the app can do the right thing when
 * the user taps on a connected watch.
 *
 */
public class WearAppReceiveService extends q implements
    f_2.b,
    f_2.c_2,
    j<e_2.b> {

    private static final String TAG = q.class.getName();
    private f_2 apiClient;

    private void cancelNotification(com.google.android.gms.wearable.j dataMap) {
        NotificationManager mgr = (NotificationManager) getApplicationContext().getSystemService(
                Service.NOTIFICATION_SERVICE);
        int notificationId = dataMap.c("notification_id");

        // 2048 means dismiss all notifications
        if (notificationId == 2048) {
            mgr.cancelAll();
        } else {
            mgr.cancel(notificationId);
        }
    }

    private void broadcastCommand(com.google.android.gms.wearable.j dataMap) {
        String cmdAction = WearActions.getCommandAction(getApplicationContext());
        String cmdAction2 = dataMap.e(cmdAction);
        int cmdId = dataMap.c("cmd_id");
        int notificationId = dataMap.c("notification_id");
        int notificationInfoId = dataMap.c("notification_info_id");
        String dataString = "";

        if (dataMap.a("string_data")) {
            dataString = dataMap.e("string_data");
        }

        Logger.debug(TAG, "onDataChanged: Mobile: cmd = " + cmdId +
                ", notification info ID: " + notificationInfoId);
        Intent commandIntent = new Intent(cmdAction2);
        commandIntent.setComponent(new ComponentName(getApplicationContext(),
                CommandReceiver.class));
        commandIntent.putExtra("cmd_id", cmdId);
        commandIntent.putExtra("notification_id", notificationId);
        commandIntent.putExtra("notification_info_id", notificationInfoId);
        commandIntent.putExtra("is_wear_app_cmd", 1);

        if (cmdId == 100) {
            if (!TextUtils.isEmpty(dataString)) {

                // replace the data with a resolved display name when one is found
                String contactName = AppUtils.resolveDisplayName(getApplicationContext(), dataString);
                if (!TextUtils.isEmpty(contactName)) {
                    dataString = contactName;
                }
            }
        }

        if (!TextUtils.isEmpty(dataString)) {
            // has text or display name
            commandIntent.putExtra("string_data", dataString);
        }
        getApplicationContext().sendBroadcast(commandIntent);
    }

    @Override // j<e_2.b>
    public void a(e_2.b dataResult) {
        Logger.info(TAG, "onResult");
    }

    @Override // f_2.b
    public void e(int i) {
        Logger.info(TAG, "onConnectionSuspended");
    }

    @Override // f_2.b
    public void f(Bundle bundle) {
        Logger.info(TAG, "onConnected");
    }

    @Override // f_2.c_2
    public void l(com.google.android.gms.common.c_2 result) {
        Logger.info(TAG, "onConnectionFailed");
    }

    /**
     * Process incoming commands from watch.
     *
     * @param dataEvents Data events received from the watch.
     */
    @Override
    public void o(g_2 dataEvents) {
        Logger.debug(TAG, "onDataChanged: Mobile: Receiving command");
        for (com.google.android.gms.wearable.f_2 event : dataEvents) {
            Logger.debug(TAG,"onDataChanged: Mobile: processing command");
            // type 1: data item changed
            if (event.getType() == 1) {
                com.google.android.gms.wearable.j dataMap = k.a(event.A()).b();
                int op = -1;
                if (dataMap.a("op")) {
                    op = dataMap.c("op");
                }

                switch (op) {
                    // notification dismissed on the watch
                    case 4:
                        cancelNotification(dataMap);
                        break;

                    // command from the watch
                    case 3:
                        broadcastCommand(dataMap);
                        break;

                    default:
                        Log.w(TAG, "missing command");
                }
            // type 2: data item deleted
            } else if (event.getType() == 2) {
                Log.d(TAG, "DataItem deleted: " + event.A().F().getPath());
            }
        }
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        f_2.a apiClientBuilder = new f_2.a(this);
        apiClientBuilder.a(p.d);
        apiClientBuilder.b(this);
        apiClientBuilder.c(this);
        apiClient = apiClientBuilder.d();
        apiClient.d();
    }

    /**
     * Called when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        try {
            if (apiClient != null && apiClient.h()) {
                apiClient.e();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "connecting to google API client");
        return super.onStartCommand(intent, flags, startId);
    }
}
