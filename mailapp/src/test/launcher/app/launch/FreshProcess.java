package app.launch;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.telephony.SmsManager;

import java.util.List;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import app.alert.SoundPlayer;
import app.alerts.transfer.BillingManager;
import app.alerts.transfer.LicenseManager;
import app.alerts.transfer.alert.Notifier;
import app.alerts.transfer.pebble.PebbleManager;
import app.toq.ToqManager;
import com.pelvofen.mailapplib.activity.PopupActivity;

/**
 * Each test runs in a new process, as Robolectric gives it a new application: this plugin
 * (META-INF/services of each app's tests) also starts the process state anew that Robolectric
 * keeps, before each test. The singletons that hold the first context, no licence checker (the
 * mail service makes it, and the app's screens then close as unlicensed) and no screen waiting for
 * it, no store inventory, no popup open, and no SMS sent (SmsManager's shadow outlives a test).
 */
public final class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        for (Class<?> type : new Class<?>[] { Notifier.class, SoundPlayer.class, ToqManager.class,
                PebbleManager.class }) {
            setStaticField(type, "instance", null);
        }
        setStaticField(Notifier.class, "spamFilter", null);
        ((List<?>) getStaticField(Notifier.class, "repeatList")).clear();
        setStaticField(LicenseManager.class, "checker", null);
        ((List<?>) getStaticField(LicenseManager.class, "listeners")).clear();
        setStaticField(LicenseManager.class, "appContext", null);
        LicenseManager.contactStore.load();
        setStaticField(BillingManager.class, "lastInventory", null);
        PopupActivity.lastOpenedTime = 0;
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }
}
