/*
 * Builds the registration data for an extension that uses only the notification API, on top of
 * RegistrationInformation. It declares notification API 1 and widget, control and sensor API 0,
 * describes the extension itself, and describes exactly one notification source. The source values
 * come from app resources and, when a reply target exists, from action names in the default shared
 * preferences. They also depend on the pendingType and hasReplyTo fields of SonyNotificationExt as
 * they stand when the sources are requested.
 */
package app.obbedor;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvofen.mailapplib.activity.MainActivity;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.command.CommandLabels;

import java.util.ArrayList;
import java.util.List;

class SampleRegistrationInfo extends RegistrationInformation {

	private final Context context;

	/**
	 * Every method below resolves resources and the package name through this context, so a null
	 * context is refused here.
	 */
	SampleRegistrationInfo(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context == null");
		}
		this.context = context;
	}


	/**
	 * Starts from the command's label resource. Only command 2 is replaced by a user-named canned
	 * reply, chosen by slot pos 0 to 2, with the default reply name as fallback. For example,
	 * command 2 at pos 1 reads accessory_action2_name, while command 9 keeps its label. Any other
	 * pos leaves the label unchanged.
	 */
	private static String getActionName(Context context, SharedPreferences preferences, int command, int pos) {
		String result = context.getString(CommandLabels.label(command));
		if(command == 2) {
			if(pos==0) {
                result = preferences.getString("accessory_action1_name", context.getString(StringIds.canned_reply_name1));
            }
            else if(pos==1) {
                result = preferences.getString("accessory_action2_name", context.getString(StringIds.canned_reply_name2));
            }
            else if(pos==2) {
                result = preferences.getString("accessory_action3_name", context.getString(StringIds.canned_reply_name3));
            }
		}
		return result;
	}

    /**
     * Fills one source's ContentValues with fixed keys plus up to three action names.
     */
    private ContentValues buildNotificationValues(String notificationId) {
        String iconUri1 = com.sonyericsson.extras.liveware.extension.util.ExtensionUtils.getUriString(context, DrawableIds.icn_30x30_message_notification);
        String iconUri2 = com.sonyericsson.extras.liveware.extension.util.ExtensionUtils.getUriString(context, DrawableIds.icn_18x18_message_notification);
        String iconUriBW = com.sonyericsson.extras.liveware.extension.util.ExtensionUtils.getUriString(context, DrawableIds.icn_18x18_black_white_message_notification);
        String tts = context.getString(StringIds.text_to_speech_sony);

        ContentValues values = new ContentValues();
        // Pending type 1000 gets fixed yes/no actions; otherwise the configured commands are offered
        if (SonyNotificationExt.pendingType == 1000) {
            values.put("action_1", "yes");
            values.put("action_2", "no");
        } else if (SonyNotificationExt.hasReplyTo) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // The default commands are 0, 9 and 2. With empty preferences, only the third slot
            // shows a canned reply name, which is canned_reply_name3.
            int command = preferences.getInt("command1", 0);
                String actionName = getActionName(context, preferences, command, 0);
            values.put("action_1", actionName);
            command = preferences.getInt("command2", 9);
                actionName = getActionName(context, preferences, command, 1);
            values.put("action_2", actionName);
            command = preferences.getInt("command3", 2);
                actionName = getActionName(context, preferences, command, 2);
            values.put("action_3", actionName);
        }
        values.put("enabled", true);
        values.put("iconUri1", iconUri1);
        values.put("iconUri2", iconUri2);
        values.put("iconUriBlackWhite", iconUriBW);
        // The timestamp is taken at build time, so each call gives a new value.
        values.put("updateTime", System.currentTimeMillis());
        values.put("name", context.getString(StringIds.source_name));
        // The caller's id is stored as the source's extension-specific id.
        values.put("extension_specific_id", notificationId);
        values.put("packageName", context.getPackageName());
        values.put("textToSpeech", tts);
        return values;
    }

	@Override
	public int getRequiredNotificationApiVersion() {
		return 1;
	}

	@Override
	public int getRequiredWidgetApiVersion() {
		return 0;
	}

	@Override
	public int getRequiredControlApiVersion() {
		return 0;
	}

	@Override
	public int getRequiredSensorApiVersion() {
		return 0;
	}

	@Override
	public ContentValues getExtensionRegistrationConfiguration() {
		// Both the registration icon and the large icon point to the same launcher drawable.
		String registrationIconUri = com.sonyericsson.extras.liveware.extension.util.ExtensionUtils.getUriString(context, DrawableIds.ic_launcher);
		String extensionIconUri = com.sonyericsson.extras.liveware.extension.util.ExtensionUtils.getUriString(context, DrawableIds.ic_launcher);
		String registrationConfigurationText = context.getString(StringIds.configuration_text);
		String extensionName = context.getString(StringIds.extension_name);

		ContentValues values = new ContentValues();
		// Registers MainActivity by class name as the configuration activity.
		values.put("configurationActivity", MainActivity.class.getName());
		values.put("configurationText", registrationConfigurationText);
		values.put("extensionIconUri", registrationIconUri);
		values.put("extension_key", "com.pelvofen.mailapplib");
		values.put("iconLargeUri", extensionIconUri);
		values.put("name", extensionName);
		// Taken from getRequiredNotificationApiVersion(), so this is always 1.
		values.put("notificationApiVersion", getRequiredNotificationApiVersion());
		values.put("packageName", context.getPackageName());

		return values;
	}

	@Override
	public ContentValues[] getSourceRegistrationConfigurations() {
		// The list holds a single source, so the returned array has length 1.
		List<ContentValues> values = new ArrayList<ContentValues>();
		String notificationId = "EXTENSION_SPECIFIC_ID_SAMPLE_NOTIFICATION";
		values.add(buildNotificationValues(notificationId));

		return values.toArray(new ContentValues[values.size()]);
	}

}
