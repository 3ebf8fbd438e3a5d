// Stand-in for the Sony SmartExtension SDK's RegistrationInformation (the SDK is not served here):
// what an extension tells the host about itself when it registers.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;

public abstract class RegistrationInformation {

    public abstract int getRequiredNotificationApiVersion();

    public abstract int getRequiredWidgetApiVersion();

    public abstract int getRequiredControlApiVersion();

    public abstract int getRequiredSensorApiVersion();

    /** The extension's row in the host's extension table. */
    public abstract ContentValues getExtensionRegistrationConfiguration();

    /** One row per event source, keyed by "extension_specific_id". */
    public abstract ContentValues[] getSourceRegistrationConfigurations();
}
