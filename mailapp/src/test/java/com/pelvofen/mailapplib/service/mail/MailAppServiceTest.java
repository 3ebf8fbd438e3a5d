/*
 * Sends broadcast actions to MailAppServiceStarter and reads back the service intents it queues.
 * It then builds MailAppService or MailAppEnvService from those intents with Robolectric's
 * ServiceController and checks whether each one stops itself. MailAppService's private
 * accountManager field is read by reflection to tell whether a scan ever began. The env service's
 * heartbeat alarm and its forwarding of system broadcasts are followed through the starter as
 * well.
 */
package com.pelvofen.mailapplib.service.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import app.alerts.transfer.AppConfig;
import app.launch.Ui;
import e.d.a.scan.AccountManager;

/** The mail service and the environment service, started as the starter starts them. */
@RunWith(RobolectricTestRunner.class)
public class MailAppServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Pops the next queued service intent, so successive calls return later starts in order, and
     * null once none are left.
     */
    private Intent started() {
        return shadowOf(context).getNextStartedService();
    }

    /**
     * Reads the private field named accountManager by reflection, so renaming that field breaks
     * these tests.
     */
    private static AccountManager accounts(MailAppService service) {
        return ReflectionHelpers.getField(service, "accountManager");
    }

    @Test
    public void theLicenceCheckStopsTheServiceBeforeAnyScan() {
        new MailAppServiceStarter().onReceive(context, new Intent(AppConfig.ACTION_CHECK_MAIL));
        // create() then startCommand(0, 1) runs a full start; the service stops itself while its
        // AccountManager is not scanning, which shows the licence check ends the start before any
        // scan.
        MailAppService service = Robolectric.buildService(MailAppService.class, started()).create()
                .startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(accounts(service).isScanning());
    }

    @Test
    public void theTrialTankStartsFullAndAnEmptyOneStopsTheService() {
        // Only create() runs here, with no start command. Creating the service fills doze_amount
        // to 100; the assertion's default is 0, so the value must really have been written.
        MailAppService service = Robolectric.buildService(MailAppService.class).create().get();
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(100, PreferenceManager.getDefaultSharedPreferences(context).getInt("doze_amount", 0));

        // With doze_amount at 0, the start stops the service before an AccountManager is ever
        // made, so the field stays null.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("doze_amount", 0).commit();
        service = Robolectric.buildService(MailAppService.class, new Intent(AppConfig.ACTION_SHUTDOWN))
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(accounts(service));
    }

    @Test
    public void theServiceStopsItselfWhenNothingIsBusy() throws Exception {
        // Built without a start command, so the licence check never runs, and the scan is started
        // by hand.
        MailAppService service = Robolectric.buildService(MailAppService.class).create().get();
        // the scan of a start past the licence check; with no account it ends at once
        accounts(service).startScan(false);
        // The scan has no accounts to check, so it ends at once and the service stops itself;
        // Ui.await polls because that happens off the test thread.
        Ui.await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theShutdownActionStopsTheServiceAndTheEnvService() {
        // Shutdown queues two intents: the mail service's comes first, then the env service's with
        // ACTION_STOP_ENVIRONMENT. The two started() calls below depend on that order.
        new MailAppServiceStarter().onReceive(context, new Intent(AppConfig.ACTION_SHUTDOWN));
        Intent mail = started();
        Intent env = started();
        assertEquals(AppConfig.ACTION_STOP_ENVIRONMENT, env.getAction());
        assertEquals(MailAppEnvService.class.getName(), env.getComponent().getClassName());
        assertTrue(shadowOf(Robolectric.buildService(MailAppService.class, mail).create().startCommand(0, 1).get())
                .isStoppedBySelf());
        assertTrue(shadowOf(Robolectric.buildService(MailAppEnvService.class, env).create().startCommand(0, 1).get())
                .isStoppedBySelf());
    }

    @Test
    public void theHeartbeatAndTheSystemBroadcastsReachTheService() {
        // Creating the env service schedules a repeating alarm every 900000 ms, which is 15
        // minutes.
        Robolectric.buildService(MailAppEnvService.class).create();
        ShadowAlarmManager.ScheduledAlarm heartbeat =
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(900000, heartbeat.interval);
        // The alarm's saved intent, given to the starter, queues at least two intents. The first
        // carries ACTION_START_ENVIRONMENT, and the next one names MailAppEnvService.
        new MailAppServiceStarter().onReceive(context, shadowOf(heartbeat.operation).getSavedIntent());
        assertEquals(AppConfig.ACTION_START_ENVIRONMENT, started().getAction());
        assertEquals(MailAppEnvService.class.getName(), started().getComponent().getClassName());

        // A package replacement makes the starter queue an ACTION_RESTART start.
        new MailAppServiceStarter().onReceive(context, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(AppConfig.ACTION_RESTART, started().getAction());
        // the env service hands the network broadcasts to the starter
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The env service created above is still running. Idling delivers the connectivity
        // broadcast to it, and its hand-off through the starter queues a mail check.
        Ui.idle();
        Intent check = started();
        assertNotNull(check);
        assertEquals(AppConfig.ACTION_CHECK_MAIL, check.getAction());
    }

    @Test
    public void aDisabledEnvServiceStopsWithNoHeartbeatAndNoReceiver() {
        // With enable_environment_service false, create() stops the service at once, and it
        // neither schedules the heartbeat alarm nor registers the connectivity receiver.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("enable_environment_service", false).commit();
        ServiceController<MailAppEnvService> env = Robolectric.buildService(MailAppEnvService.class).create();
        assertTrue(shadowOf(env.get()).isStoppedBySelf());
        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertFalse(shadowOf(context).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        env.destroy();
    }
}
