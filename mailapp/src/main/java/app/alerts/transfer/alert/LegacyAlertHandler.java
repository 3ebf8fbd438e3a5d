/*
 * Sets the active profile from a mode number. The mode is looked up as a profile id; when a name
 * comes back, the mode is stored in active_profile_id and a short toast names the profile. When no
 * name comes back, only a warning is logged and nothing changes.
 */
package app.alerts.transfer.alert;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.alerts.transfer.StringIds;
import app.alerts.transfer.log.Logger;
import app.alerts.transfer.provider.AlertContract;
import app.common.util.ActivityLauncher;

/**
 * The mode commands of notifications and watches (13 and 14): each makes an alert profile the
 * active one, the profile whose id is the mode, when it exists.
 */
public final class LegacyAlertHandler {

    private static final String TAG = LegacyAlertHandler.class.getName();

    private LegacyAlertHandler() {
    }

    public static void applyMode(Context context, int mode) {
        // The mode is passed as the profile id in text form, and null means there is no such
        // profile.
        String name = AlertContract.Profiles.getProfileName(context, Integer.toString(mode));
        if (name == null) {
            Logger.warn(TAG, "No profile for mode " + mode);
            return;
        }
        // This is the same key that ProfileAdapter reads to check the active row; apply writes it
        // in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("active_profile_id", mode).apply();
        ActivityLauncher.showToast(context, context.getString(StringIds.profile_changed_to, name),
                Toast.LENGTH_SHORT);
    }
}
