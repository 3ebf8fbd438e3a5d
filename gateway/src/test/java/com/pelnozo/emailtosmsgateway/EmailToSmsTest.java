/*
 * Runs the path from mail to SMS: MailFixture serves the inbox, the alias mum maps to 5550001, and
 * MainActivity's fab starts MailAppService. An AccountManager opened here then scans the account
 * as that service does, counting finished scans through its callback. setUp runs one check before
 * any mail arrives, so later checks act only on newly delivered mail. Each test delivers one mail
 * naming mum and 5551234. It then checks either the sent SMS and the history, or, with
 * save_as_draft left on, the SMS app's composer. tearDown shuts the scanner down before the mail
 * server stops.
 */
package com.pelnozo.emailtosmsgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.google.android.material.navigation.NavigationView;
import com.pelnozo.emailtosmsgateway.activity.MainActivity;
import com.pelnozo.emailtosmsgateway.alias.SettingsFragment;
import com.pelvofen.mailapplib.service.mail.MailAppService;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowSmsManager;

import app.alerts.transfer.provider.AlertContract;
import app.launch.MailFixture;
import app.launch.Ui;
import e.d.a.scan.AccountManager;

/**
 * E-mail to SMS, as a person uses the gateway: an IMAP account on a local server, an alias, a mail
 * whose subject names the recipients, then "check now". The mail service starts on that button; the
 * scan it runs behind its licence check (the stand-in refuses) is run here as the service runs it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EmailToSmsTest {

    /**
     * The body is longer than 80 characters, and the sent text equals its first 80, so the tests
     * show where the message is cut.
     */
    private static final String BODY = "The cooling of the server room stopped at noon and it is 40 degrees"
            + " in there now. Please call the engineer.";

    private final Application context = RuntimeEnvironment.getApplication();
    private MailFixture mail;
    private AccountManager scanner;
    /**
     * Written by the AccountManager callback and read inside Ui.await conditions; volatile makes
     * each written value visible to the reading thread.
     */
    private volatile int scans;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        mail = new MailFixture(context);
        AlertContract.AliasDatabaseHelper.insertAlias(context, "mum", "5550001");
        // Marking both start-up warnings accepted keeps their dialogs from opening over the screen
        // the tests tap.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("google_play_policy_warning", false).putBoolean("sms_warning", false).commit();

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        scanner = new AccountManager(context, type -> scans++);
        scanner.open();
        checkNow(); // the first check takes in what the inbox already holds
    }

    @After
    public void tearDown() {
        scanner.shutdown();
        mail.stop();
    }

    /** Check now, a scan interval after the last check. */
    private void checkNow() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        activity.findViewById(R.id.fab).performClick();
        // The button only has to start MailAppService; the scan it would run is driven below on
        // scanner.
        Intent start = shadowOf(context).getNextStartedService();
        assertEquals(MailAppService.class.getName(), start.getComponent().getClassName());
        // The count is taken before the scan, so the wait needs a scan that ends after this point.
        // The scanner must also be idle again, so no earlier scan can satisfy it.
        int before = scans;
        scanner.refresh();
        scanner.startScan(false);
        Ui.await(() -> scans > before && !scanner.isScanning());
    }

    private void mailArrives() throws Exception {
        mail.deliver("Bob <bob@example.com>", "ets:mum,5551234", BODY);
    }

    @Test
    public void theMailIsSentBySmsToEachRecipient() throws Exception {
        // drafts off on the settings screen: the gateway sends
        ListView settings = ((SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("tag_fragment")).getListView();
        // Ui.id finds the settings row by view id. The tap turns save_as_draft from its default on
        // to off; the draft test relies on that default by leaving the row untouched.
        Ui.tap(settings, Ui.id(R.id.save_as_draft));
        mailArrives();
        checkNow();

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // 5551234 is the last recipient in "ets:mum,5551234", so it is the shadow's last
        // destination.
        assertEquals("5551234", sms.getDestinationAddress());
        assertEquals(BODY.substring(0, 80), sms.getText());

        // the history lists one SMS to each recipient, mum's through her alias
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        drawer.performIdentifierAction(R.id.nav_history, 0);
        Ui.idle();
        ListView history = ((ListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("tag_fragment")).getListView();
        Ui.await(() -> Ui.rows(history) > 0);
        Set<String> sentTo = new HashSet<>();
        // Ui.row counts from 1, so the loop runs from 1 up to and including the row count. Each
        // row's subject is the number the SMS went to.
        for (int i = 1; i <= Ui.rows(history); i++) {
            sentTo.add(((TextView) Ui.row(history, i).findViewById(R.id.txt_subject)).getText().toString());
        }
        // The set's text is the failure message, so a failing run shows which numbers were listed.
        assertTrue(sentTo.toString(), sentTo.contains("5550001") && sentTo.contains("5551234"));
    }

    @Test
    public void withSaveAsDraftTheSmsAppOpensInstead() throws Exception {
        mailArrives();
        checkNow();

        Intent composer = shadowOf(context).getNextStartedActivity();
        // Other activities may start before the composer, so started activities are taken in order
        // until a SENDTO one appears.
        while (!Intent.ACTION_SENDTO.equals(composer.getAction())) {
            composer = shadowOf(context).getNextStartedActivity();
        }
        // Both recipients share one smsto URI separated by ";", with mum already resolved to
        // 5550001. Nothing goes through SmsManager.
        assertEquals("smsto:5550001;5551234", composer.getDataString());
        assertEquals(BODY.substring(0, 80), composer.getStringExtra("sms_body"));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }
}
