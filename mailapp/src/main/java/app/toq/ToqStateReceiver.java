/*
 * Logs the watch's connected and disconnected broadcasts when accessory logging is enabled; other
 * actions in its filter are ignored.
 */
package app.toq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.alerts.transfer.log.Logger;

class ToqStateReceiver extends BroadcastReceiver {
  private boolean showAccessory = false;
  private static final String TAG = ToqStateReceiver.class.getName();

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    SharedPreferences _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    if (_sharedPreferences.getBoolean("show_accessory", false)
        && _sharedPreferences.getInt("current_accessory", -1) == 0)
    {
      // The flag is per instance and once true stays true; a null action returns after an optional
      // warning.
      showAccessory = true;
    }
    if (action == null) {
      if (showAccessory) {
        Logger.warn(TAG, "Toq: onReceive: action null");
      }
      return;
    }
    // Only these two of the six registered actions produce a log line.
    if (action.equals("com.qualcomm.toq.smartwatch.connected")) {
      if (showAccessory) {
        Logger.warn(TAG, "Toq: onReceive: Connected");
      }
    } else if (action.equals("com.qualcomm.toq.smartwatch.disconnected")) {
      if (showAccessory) {
        Logger.warn(TAG, "Toq: onReceive: Disconnected");
      }
    }
  }
}
