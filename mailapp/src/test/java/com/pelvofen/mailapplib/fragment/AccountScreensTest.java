/*
 * Walks the account screens end to end against running servers: a GreenMail serving IMAP and POP3
 * and an ExchangeStandIn. Both are started with alice's credentials before each test and stopped
 * after it. Helpers chain as a user would go: tapType opens the type list, chooseType answers its
 * dialog and returns the form's intent, openForm builds AccountEditActivity from it, and
 * saveLocalAccount fills in the form and saves it. accounts and folders read provider rows back,
 * and checkNow runs an AccountManager scan and counts new message rows. Other tests cover editing,
 * discarding, the account list, the offer dialog, a device Google account and the mail app
 * remembered for an account.
 */
package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.AccountActivity;
import com.pelvofen.mailapplib.activity.AccountEditActivity;
import com.pelvofen.mailapplib.activity.AccountTypeActivity;
import com.pelvofen.mailapplib.activity.ClientActivity;
import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelvofen.mailapplib.activity.MainScreen;
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.data.account.option.AccountOption;
import app.alerts.transfer.provider.AlertContract;
import app.common.crypto.StringCipher;
import app.common.welcome.WelcomeDialog;
import app.launch.TestMailPorts;
import app.launch.Ui;
import e.d.a.scan.AccountManager;
import standin.exchange.ExchangeStandIn;

/**
 * The account screens as a user goes through them: choosing a type, filling in the form of a local
 * GreenMail or Exchange stand-in account, saving, editing, leaving unsaved.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountScreensTest {

    /**
     * Account type codes compared with AccountOption.type in the type list; the Google test passes
     * 1 directly.
     */
    private static final int OTHER = 7;
    private static final int EXCHANGE = 0;

    private final Application context = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;
    private GreenMailUser user;
    private ExchangeStandIn exchange;

    @Before
    public void start() throws Exception {
        // Both protocols run on the one GreenMail, so IMAP and POP3 accounts share alice's mail.
        greenMail = TestMailPorts.start(ServerSetup.PROTOCOL_IMAP, ServerSetup.PROTOCOL_POP3);
        user = greenMail.setUser("alice@example.com", "alice", "secret");
        // The extra mailbox gives the folder scan in the editing test something besides INBOX to
        // offer.
        greenMail.getManagers().getImapHostManager().createMailbox(user, "Archive");
        exchange = new ExchangeStandIn("alice", "secret");
    }

    @After
    public void stop() {
        greenMail.stop();
        exchange.stop();
    }

    /** Opens the type list and taps the account type. */
    private static FragmentActivity tapType(int type) {
        FragmentActivity activity = Robolectric.buildActivity(AccountTypeActivity.class).setup().get();
        ListView list = ((AccountTypeFragment) activity.getSupportFragmentManager().findFragmentByTag("account_type"))
                .getListView();
        // Walks every row and clicks each one whose option has the type; rows that are not
        // AccountOption are skipped, and if none matches nothing is clicked and the later dialog
        // lookup finds no fragment.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof AccountOption && ((AccountOption) item).type == type) {
                shadowOf(list).performItemClick(i);
            }
        }
        Ui.idle();
        return activity;
    }

    /** Taps the account type, then the entry of the dialog it opens: returns the form's intent. */
    private static Intent chooseType(int type, String dialogTag, int entry) {
        FragmentActivity activity = tapType(type);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogTag);
        // The entry is a dialog position: for OTHER, 0 saves serverType 1 and 1 saves serverType
        // 2, as the IMAP and POP3 tests assert.
        shadowOf(((AlertDialog) dialog.getDialog()).getListView()).performItemClick(entry);
        Ui.idle();
        // The form is only recorded as started, not launched; callers pass this intent to
        // openForm.
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountEditActivity.class.getName(), form.getComponent().getClassName());
        return form;
    }

    private static Activity openForm(Intent intent) {
        Activity form = Robolectric.buildActivity(AccountEditActivity.class, intent).setup().get();
        Ui.idle();
        return form;
    }

    private static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** Fills in alice's account on the local server, SSL off, and saves it; returns its id. */
    private int saveLocalAccount(Intent intent) {
        Activity form = openForm(intent);
        type(form, R.id.edt_email_address, "alice@example.com");
        type(form, R.id.edt_user_name, "alice");
        type(form, R.id.edt_password, "secret");
        type(form, R.id.edt_host, "127.0.0.1");
        ((CheckBox) form.findViewById(R.id.chk_secure)).setChecked(false);
        form.findViewById(R.id.btn_save).performClick();
        Ui.idle();
        assertTrue(form.isFinishing());
        // Expects the first broadcast of the test to be the check-mail request to
        // MailAppServiceStarter, so this must run before anything else broadcasts.
        Intent check = shadowOf(context).getBroadcastIntents().get(0);
        assertEquals(AppConfig.ACTION_CHECK_MAIL, check.getAction());
        assertEquals(MailAppServiceStarter.class.getName(), check.getComponent().getClassName());
        // The form keeps its row hidden until it is saved, so visible rows count only saved
        // accounts; exactly one is expected.
        List<ContentValues> accounts = accounts("hidden=0");
        assertEquals(1, accounts.size());
        return accounts.get(0).getAsInteger("_id");
    }

    private List<ContentValues> accounts(String selection) {
        // The selection is raw SQL, and null returns every row, hidden ones included; each row is
        // copied out so it outlives the cursor.
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(AlertContract.ACCOUNTS_URI, null, selection, null, null)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }

    private List<String> folders(int accountId) {
        List<String> names = new ArrayList<>();
        // Sorted by name, so results compare in a fixed order, such as "Archive" before "INBOX".
        try (Cursor cursor = context.getContentResolver().query(AlertContract.folderUri, new String[] { "name" },
                "account_id=" + accountId, null, "name")) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    private void deliver(String subject) throws Exception {
        // A null session is enough to build the message; saveChanges writes its headers before
        // GreenMailUser.deliver puts it in alice's mailbox.
        MimeMessage message = new MimeMessage((javax.mail.Session) null);
        message.setFrom("bob@example.com");
        message.setRecipients(MimeMessage.RecipientType.TO, "alice@example.com");
        message.setSubject(subject);
        message.setText(subject);
        message.saveChanges();
        user.deliver(message);
    }

    /** The scan that "check now" starts (as the mail service runs it); returns the messages it alerted. */
    private int checkNow(AccountManager manager) throws Exception {
        // Advances the main looper by five minutes so delayed work runs before the count is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        int before;
        try (Cursor cursor = context.getContentResolver().query(AlertContract.MESSAGES_URI, null, null, null, null)) {
            before = cursor.getCount();
        }
        // Refreshes the accounts the manager holds and starts a scan; the difference in message
        // rows before and after is the number alerted.
        manager.refresh();
        manager.startScan(false);
        Ui.await(() -> !manager.isScanning());
        try (Cursor cursor = context.getContentResolver().query(AlertContract.MESSAGES_URI, null, null, null, null)) {
            return cursor.getCount() - before;
        }
    }

    /** A saved account is checked: what is on the server when it is added is noted, newer mail alerted. */
    private void checkNowFindsNewMail(ThrowingRunnable newMail) throws Throwable {
        // The listener does nothing; open and shutdown bracket the scans, and finally stops the
        // manager even when an assertion fails.
        AccountManager manager = new AccountManager(context, type -> { });
        manager.open();
        try {
            // Mail present before the account was saved adds no row, so only the mail delivered
            // between the two scans counts, exactly one.
            assertEquals(0, checkNow(manager));
            newMail.run();
            assertEquals(1, checkNow(manager));
        } finally {
            manager.shutdown();
        }
    }

    @Test
    public void imapAccountIsSavedWithItsPasswordEncryptedAndCheckNowFindsItsMail() throws Throwable {
        deliver("Before the account");
        int id = saveLocalAccount(chooseType(OTHER, "other_dialog_tag", 0));
        // Expected: IMAP as serverType 1, a plain connection, the password and user name stored
        // encrypted by StringCipher, and the description taken from the email address.
        ContentValues account = accounts("_id=" + id).get(0);
        assertEquals(1, (int) account.getAsInteger("serverType"));
        assertEquals("127.0.0.1", account.getAsString("host"));
        assertEquals(0, (int) account.getAsInteger("secure"));
        assertNotEquals("secret", account.getAsString("password"));
        assertEquals("secret", StringCipher.decrypt(context, "CIPHER_KEY_PLACEHOLDER", account.getAsString("password")));
        assertEquals("alice", StringCipher.decrypt(context, "CIPHER_KEY_PLACEHOLDER", account.getAsString("userName")));
        assertEquals("alice@example.com", account.getAsString("description"));
        checkNowFindsNewMail(() -> deliver("Server down"));
    }

    @Test
    public void pop3AccountIsSavedAndCheckNowFindsItsMail() throws Throwable {
        deliver("Before the account");
        int id = saveLocalAccount(chooseType(OTHER, "other_dialog_tag", 1));
        assertEquals(2, (int) accounts("_id=" + id).get(0).getAsInteger("serverType"));
        checkNowFindsNewMail(() -> deliver("Server down"));
    }

    @Test
    public void exchangeAccountOnTheStandInIsSavedAndCheckNowFindsItsMail() throws Throwable {
        Activity form = openForm(chooseType(EXCHANGE, "exchange_dialog_tag", 0));
        // The Exchange form hides the mail server layout; the service URL takes the place of host
        // settings.
        assertFalse(form.findViewById(R.id.lyt_mail_server).isShown());
        type(form, R.id.edt_email_address, "alice@example.com");
        type(form, R.id.edt_user_name, "alice");
        type(form, R.id.edt_password, "secret");
        type(form, R.id.edt_service_url, exchange.getUrl());
        form.findViewById(R.id.btn_save).performClick();
        Ui.idle();
        ContentValues account = accounts("hidden=0").get(0);
        // Exchange accounts are serverType 3.
        assertEquals(3, (int) account.getAsInteger("serverType"));
        assertEquals(exchange.getUrl(), account.getAsString("serviceUrl"));
        checkNowFindsNewMail(() -> exchange.deliver("bob@example.com", "Bob", "Server down", "Down"));
    }

    @Test
    public void editingAnAccountChangesItsSettingsAndFolders() throws Exception {
        int id = saveLocalAccount(chooseType(OTHER, "other_dialog_tag", 0));
        // A newly saved account starts with INBOX only.
        assertEquals(List.of("INBOX"), folders(id));
        Intent edit = new Intent(context, AccountEditActivity.class).putExtra("account_id", id);
        Activity form = openForm(edit);
        assertEquals("alice", ((EditText) form.findViewById(R.id.edt_user_name)).getText().toString());
        type(form, R.id.edt_description, "Work");
        // Kept so the wait below can tell the scan's new dialog from any earlier one; that dialog
        // appears only after the server answers.
        Object before = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.btn_scan_folders).performClick();
        Ui.await(() -> ShadowDialog.getLatestDialog() != before);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView names = dialog.getListView();
        // Selects Archive by name, not by position.
        for (int i = 0; i < names.getCount(); i++) {
            if (names.getItemAtPosition(i).equals("Archive")) {
                shadowOf(names).performItemClick(i);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        form.findViewById(R.id.btn_save).performClick();
        Ui.idle();
        // Both folders now belong to the account, and the description edit is saved with them.
        assertEquals(List.of("Archive", "INBOX"), folders(id));
        assertEquals("Work", accounts("_id=" + id).get(0).getAsString("description"));
    }

    @Test
    public void aNewAccountStaysHiddenUntilSavedAndGoesWhenLeftUnsaved() {
        // Opening the form with a type and no account id creates a hidden account row at once,
        // which AccountCounter does not count.
        Intent intent = new Intent(context, AccountEditActivity.class).putExtra("type", OTHER).putExtra("server_type", 1);
        Activity form = openForm(intent);
        assertEquals(1, accounts("hidden=1").size());
        assertEquals(0, AlertContract.AccountCounter.count(context));
        type(form, R.id.edt_host, "127.0.0.1");
        // With a host typed, back asks whether to keep the change; the negative button discards it
        // and removes the hidden row, leaving no account rows at all.
        form.onBackPressed();
        Ui.idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Ui.idle();
        assertTrue(form.isFinishing());
        assertEquals(0, accounts(null).size());
    }

    @Test
    public void savingWithoutPasswordOrServerSaysTheAccountIsIncomplete() {
        Intent intent = new Intent(context, AccountEditActivity.class).putExtra("type", OTHER).putExtra("server_type", 1);
        Activity form = openForm(intent);
        type(form, R.id.edt_email_address, "alice@example.com");
        // With only an email address, save is refused: the form stays open, nothing is counted and
        // no check-mail broadcast goes out.
        form.findViewById(R.id.btn_save).performClick();
        Ui.idle();
        assertFalse(form.isFinishing());
        assertEquals(0, AlertContract.AccountCounter.count(context));
        assertTrue(shadowOf(context).getBroadcastIntents().isEmpty());
    }

    /** Opens the account list and waits for its loader: returns the fragment. */
    private static AccountFragment openList() {
        FragmentActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Ui.idle();
        return (AccountFragment) activity.getSupportFragmentManager().findFragmentByTag("account");
    }

    /** The descriptions of the listed accounts. */
    private static List<String> listed(AccountFragment fragment) {
        List<String> names = new ArrayList<>();
        ListView list = fragment.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows count only while the list is shown, so a hidden list reads as empty; each name
            // comes from the description column.
            if (list.getItemAtPosition(i) instanceof Cursor && list.isShown()) {
                Cursor row = (Cursor) list.getItemAtPosition(i);
                names.add(row.getString(row.getColumnIndexOrThrow("description")));
            }
        }
        return names;
    }

    /** Presses "delete" in the list's selection mode. */
    private static void deleteSelected(AccountFragment fragment) throws Exception {
        // The delete action is reached without a real action mode by reading the fragment's
        // private callback and current mode through reflection and sending it the delete item;
        // renaming either field breaks these tests.
        Field callback = AccountFragment.class.getDeclaredField("actionModeCallback");
        Field mode = AccountFragment.class.getDeclaredField("actionMode");
        callback.setAccessible(true);
        mode.setAccessible(true);
        ((ActionMode.Callback) callback.get(fragment)).onActionItemClicked((ActionMode) mode.get(fragment),
                new RoboMenuItem(IdIds.menu_delete));
        Ui.idle();
    }

    @Test
    public void aSavedAccountIsListedCountedAndSeenByTheWelcomeAndDeletingItRemovesIt() throws Exception {
        int id = saveLocalAccount(chooseType(OTHER, "other_dialog_tag", 0));
        AccountFragment fragment = openList();
        // The saved account is listed under its description, which came from the email address.
        Ui.await(() -> listed(fragment).equals(List.of("alice@example.com")));
        assertEquals(1, AlertContract.AccountCounter.count(context));
        // the end of the welcome offers to add an account (and notes it did) only when none is saved
        MainActivity main = MainScreen.startFresh().get();
        AlertDialog welcome = (AlertDialog) ((WelcomeDialog) main.getFragmentManager()
                .findFragmentByTag("dialog_welcome_tag")).getDialog();
        welcome.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Ui.idle();
        // Stays false because an account already exists, so no offer to add one is noted.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setup_accounts_shown", false));
        ListView list = fragment.getListView();
        // A long click at position 1 starts selection mode with that row selected; the delete
        // below removes the account together with its folders.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        deleteSelected(fragment);
        assertEquals(0, AlertContract.AccountCounter.count(context));
        assertEquals(List.of(), folders(id));
        assertEquals(List.of(), listed(openList()));
    }

    @Test
    public void deleteWithNoAccountSelectedDeletesNothing() throws Exception {
        saveLocalAccount(chooseType(OTHER, "other_dialog_tag", 0));
        AccountFragment fragment = openList();
        ListView list = fragment.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        // A plain click on the same row unselects it, so delete acts on nothing and shows no
        // toast.
        fragment.onListItemClick(list, null, 1, 0);
        deleteSelected(fragment);
        assertEquals(1, AlertContract.AccountCounter.count(context));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void addingASecondAccountWhileUnpaidShowsTheUpgradeOffer() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        AccountFragment fragment = openList();
        // With no account saved, adding opens the type list.
        fragment.onOptionsItemSelected(new RoboMenuItem(IdIds.menu_add));
        assertEquals(AccountTypeActivity.class.getName(),
                shadowOf(fragment.getActivity()).getNextStartedActivity().getComponent().getClassName());
        saveLocalAccount(chooseType(OTHER, "other_dialog_tag", 0));
        fragment = openList();
        // With one account saved, adding starts no activity and shows the offer titled for
        // multiple accounts instead.
        fragment.onOptionsItemSelected(new RoboMenuItem(IdIds.menu_add));
        Ui.idle();
        assertNull(shadowOf(fragment.getActivity()).getNextStartedActivity());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(context.getString(StringIds.iap_title_multiple_accounts), shadowOf(offer).getTitle());
    }

    @Test
    public void aGoogleAccountPickedOnTheDeviceSignsInWithoutPassword() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        FragmentActivity activity = tapType(1);
        // The Google type starts an account picker; its result carries the chosen name under
        // "authAccount", the key android.accounts results use.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("authAccount", "alice@gmail.com"));
        Ui.idle();
        Activity form = openForm(shadowOf(activity).getNextStartedActivity());
        // A device account signs in without a password, and the host is preset to Gmail's IMAP
        // server.
        assertFalse(((CheckBox) form.findViewById(R.id.chk_use_password)).isChecked());
        assertEquals("imap.gmail.com", ((EditText) form.findViewById(R.id.edt_host)).getText().toString());
        form.findViewById(R.id.btn_save).performClick();
        Ui.idle();
        ContentValues account = accounts("hidden=0").get(0);
        assertEquals(0, (int) account.getAsInteger("use_password"));
        // The picked address is stored, encrypted, as the user name.
        assertEquals("alice@gmail.com", StringCipher.decrypt(context, "CIPHER_KEY_PLACEHOLDER", account.getAsString("userName")));
    }

    @Test
    public void theMailAppChosenWhenAnAlertIsOpenedIsOpenedAndRememberedForItsAccount() throws Exception {
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Inbox");
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        // Registers a package activity that handles mailto SENDTO and has a launcher entry, so it
        // is offered as a mail app.
        packages.addActivityIfNotPresent(mailApp);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("mailto");
        packages.addIntentFilterForActivity(mailApp, sendTo);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(mailApp, launcher);
        // A bare account with only a description and one message pointing at it; no app is chosen
        // for the account yet.
        ContentValues row = new ContentValues();
        row.put("description", "Work");
        int id = Integer.parseInt(context.getContentResolver().insert(AlertContract.ACCOUNTS_URI, row).getLastPathSegment());
        ContentValues mail = new ContentValues();
        mail.put("accountId", id);
        int message = Integer.parseInt(context.getContentResolver().insert(AlertContract.MESSAGES_URI, mail).getLastPathSegment());

        // an alert's mail opened while no app is chosen for its account offers the choice
        AppUtils.openAlert(context, message, 0);
        // With no app chosen, opening the alert starts ClientActivity, which is built here from
        // that intent.
        Intent intent = shadowOf(context).getNextStartedActivity();
        ClientActivity chooser = Robolectric.buildActivity(ClientActivity.class, intent).setup().get();
        ListView list = chooser.findViewById(android.R.id.list);
        // The list gets its adapter only after the installed apps have been loaded.
        Ui.await(() -> list.getAdapter() != null);
        ViewGroup listLayout = chooser.findViewById(IdIds.lst_lyt);
        listLayout.getChildAt(1).performClick();
        for (int i = 0; i < list.getCount(); i++) {
            // Tapping the registered app's row stores the choice on the account, starts that app
            // and finishes the chooser.
            if (((ResolveInfo) list.getItemAtPosition(i)).activityInfo.packageName.equals("com.example.mail")) {
                shadowOf(list).performItemClick(i);
            }
        }
        assertEquals("com.example.mail", accounts("_id=" + id).get(0).getAsString("clientPackageName"));
        assertEquals("com.example.mail", shadowOf(chooser).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(chooser.isFinishing());
        // A second open goes straight to the remembered app, with no chooser.
        AppUtils.openAlert(context, message, 0);
        assertEquals("com.example.mail", shadowOf(context).getNextStartedActivity().getComponent().getPackageName());
    }
}
