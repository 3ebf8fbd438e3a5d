/*
 * Receives data items that the watch app writes through the Wearable Data API and turns them into
 * actions on the phone. onDataChanged reads the "op" int from each changed item: op 4 cancels the
 * matching local notification through NotificationManager, op 3 rebuilds the watch command as a
 * broadcast to CommandReceiver, and any other value is only logged. The service also builds and
 * connects its own GoogleApiClient in onCreate and disconnects it in onDestroy; its connection and
 * result callbacks only log.
 */
package com.pelvofen.mailapplib.androidnotification;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelvofen.mailapplib.receiver.CommandReceiver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import app.alerts.transfer.AppUtils;
import app.alerts.transfer.intent.IntentActions;
import app.alerts.transfer.log.Logger;

/**
 * Watch App receive service receives commands from a watch app running on Android wear,
 * and posts the appropriate commands (command IDs) so that the app can do the right thing when
 * the user taps on a connected watch.
 *
 */
public class WearAppReceiveService extends WearableListenerService implements
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    ResultCallback<DataApi.DeleteDataItemsResult> {

    private static final String TAG = WearableListenerService.class.getName();
    /**
     * Only onCreate and onDestroy touch this client; nothing else in the service sends data
     * through it.
     */
    private GoogleApiClient apiClient;

    /**
     * The notification_id from the watch's map is used as-is, so it must equal the id the phone
     * used when posting; cancel(int) only matches this app's notifications posted under that id
     * with no tag.
     */
    private void cancelNotification(DataMap dataMap) {
        NotificationManager mgr = (NotificationManager) getApplicationContext().getSystemService(
                Service.NOTIFICATION_SERVICE);
        int notificationId = dataMap.getInt("notification_id");

        // 2048 means dismiss all notifications
        if (notificationId == 2048) {
            mgr.cancelAll();
        } else {
            mgr.cancel(notificationId);
        }
    }

    /**
     * Turns one watch command into a broadcast aimed explicitly at CommandReceiver under the
     * command action from IntentActions, with is_wear_app_cmd set to 1 to mark the source. For
     * example, a map with cmd_id 100 whose string_data resolveDisplayName maps to a name is sent
     * with that name; if no name comes back, the raw string is sent instead.
     */
    private void broadcastCommand(DataMap dataMap) {
        String cmdAction = IntentActions.commandAction(getApplicationContext());
        int cmdId = dataMap.getInt("cmd_id");
        int notificationId = dataMap.getInt("notification_id");
        int notificationInfoId = dataMap.getInt("notification_info_id");
        // Starting from empty means a map without string_data leads to no string_data extra at
        // all, since the extra is only attached when non-empty.
        String dataString = "";

        if (dataMap.containsKey("string_data")) {
            dataString = dataMap.getString("string_data");
        }

        Logger.debug(TAG, "onDataChanged: Mobile: cmd = " + cmdId +
                ", notification info ID: " + notificationInfoId);
        Intent commandIntent = new Intent(cmdAction);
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

    @Override // ResultCallback<DataApi.DeleteDataItemsResult>
    public void onResult(DataApi.DeleteDataItemsResult dataResult) {
        Logger.info(TAG, "onResult");
    }

    @Override // GoogleApiClient.ConnectionCallbacks
    public void onConnectionSuspended(int cause) {
        Logger.info(TAG, "onConnectionSuspended");
    }

    @Override // GoogleApiClient.ConnectionCallbacks
    public void onConnected(Bundle bundle) {
        Logger.info(TAG, "onConnected");
    }

    @Override // GoogleApiClient.OnConnectionFailedListener
    public void onConnectionFailed(ConnectionResult result) {
        Logger.info(TAG, "onConnectionFailed");
    }

    /**
     * Process incoming commands from watch.
     *
     * @param dataEvents Data events received from the watch.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Logger.debug(TAG, "onDataChanged: Mobile: Receiving command");
        for (DataEvent event : dataEvents) {
            Logger.debug(TAG,"onDataChanged: Mobile: processing command");
            // type 1: data item changed
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                // -1 marks a map with no op key; it falls to the default branch and is only
                // logged.
                int op = -1;
                if (dataMap.containsKey("op")) {
                    op = dataMap.getInt("op");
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
                Log.d(TAG, "DataItem deleted: " + event.getDataItem().getUri().getPath());
            }
        }
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The client is built with this service as both connection and failure listener and
        // connected at once; connect returns immediately and the outcome arrives later on
        // onConnected or onConnectionFailed.
        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(this);
        apiClientBuilder.addApi(Wearable.API);
        apiClientBuilder.addConnectionCallbacks(this);
        apiClientBuilder.addOnConnectionFailedListener(this);
        apiClient = apiClientBuilder.build();
        apiClient.connect();
    }

    /**
     * Called when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        try {
            // Only an already connected client is disconnected; any exception is printed and
            // swallowed so that super.onDestroy still runs.
            if (apiClient != null && apiClient.isConnected()) {
                apiClient.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only logs and defers to the default behaviour; no intent extras are read here.
        Logger.debug(TAG, "connecting to google API client");
        return super.onStartCommand(intent, flags, startId);
    }
}
