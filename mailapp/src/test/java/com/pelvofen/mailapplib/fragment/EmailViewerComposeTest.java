/*
 * Checks the mail viewer, and the composer it opens, against a message seeded in the provider and
 * a mail fixture that runs a server for the account. setUp registers a fake contacts provider and
 * creates the fixture. It then inserts one message with encrypted subject, plain text and HTML
 * body, plus address rows tied to it by notificationId; tearDown stops the fixture. The helpers
 * chain together. viewer opens the message the way the history does. menu waits for the fragment's
 * account cursor, clicks an item and returns the composer intent. compose starts that composer and
 * waits for the quoted original. Each test then checks what a reply, reply all or forward carries,
 * and what reaches the server.
 */
package com.pelvofen.mailapplib.fragment;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.ViewRootImpl;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvofen.mailapplib.activity.EmailComposeActivity;
import com.pelvofen.mailapplib.activity.EmailViewerActivity;
import com.pelvofen.mailapplib.emaileditor.ContactsCompletionView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowWebView;

import app.alerts.transfer.AppUtils;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LicenseManager;
import app.alerts.transfer.model.Contact;
import app.alerts.transfer.provider.AlertContract;
import app.common.crypto.StringCipher;
import app.launch.MailFixture;
import app.launch.QueryOnlyProvider;
import app.launch.Ui;

/** A mail of the history in the viewer, and the composer its reply, reply all and forward open. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EmailViewerComposeTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Made fresh in setUp and stopped in tearDown; it supplies the account id and the server that
     * receives sent mail.
     */
    private MailFixture mail;
    /**
     * The _id the provider gave the seeded message, taken from the last segment of the returned
     * URI.
     */
    private int messageId;

    /** The device's contacts with an e-mail address: Carol. */
    public static class Contacts extends QueryOnlyProvider {
        /**
         * Answers every query with the same single row, whatever the selection. The projection
         * must have exactly two columns, because MatrixCursor rejects a row of any other length.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { "Carol", "carol@example.com" });
            return cursor;
        }
    }

    /**
     * The text columns are seeded encrypted, and the tests then expect plain text on screen and in
     * the composer, so the screens must decrypt what they read.
     */
    private String encrypt(String text) throws Exception {
        return StringCipher.encrypt(context, "CIPHER_KEY_PLACEHOLDER", text);
    }

    @Before
    public void setUp() throws Exception {
        // The fake is registered under the contacts authority before any screen starts, so the
        // composer's contact lookups reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        mail = new MailFixture(context);
        ContentValues row = new ContentValues();
        row.put("accountId", mail.accountId);
        row.put("date", System.currentTimeMillis());
        row.put("senderName", "Bob");
        row.put("replyTo", "bob@example.com");
        // The assertions show data4 becomes the subject and data3 the plain text that forwards
        // copy; body is the HTML the viewer's WebView shows.
        row.put("data4", encrypt("Server down"));
        row.put("data3", encrypt("It is down."));
        row.put("body", encrypt("<p>It is down (100% of rack #3).</p>"));
        messageId = Integer.parseInt(context.getContentResolver()
                .insert(AlertContract.MESSAGES_URI, row).getLastPathSegment());
        // Going by the assertions, type 2 rows feed the reply-all To list and the type 4 row feeds
        // Cc.
        for (String[] address : new String[][] { { "2", "alice@example.com" }, { "2", "dan@example.com" },
                { "4", "erin@example.com" } }) {
            ContentValues value = new ContentValues();
            value.put("notificationId", messageId);
            value.put("addressType", Integer.parseInt(address[0]));
            value.put("address", address[1]);
            context.getContentResolver().insert(AlertContract.ADDRESSES_URI, value);
        }
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    private static String text(AppCompatActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static List<String> emails(ContactsCompletionView view) {
        List<String> out = new ArrayList<>();
        for (Contact contact : view.getObjects()) {
            out.add(contact.getEmail());
        }
        return out;
    }

    /** The page a WebView shows of its loadData: a data: URL, base64 or else ending at '#' with %xx escapes. */
    private static String shown(WebView view) {
        // Base64 data is decoded as UTF-8. Otherwise only the text before the first raw '#' is
        // kept and percent-decoded. The seeded '100%' and '#3' therefore match only if the page
        // escaped them.
        ShadowWebView.LoadData load = shadowOf(view).getLastLoadData();
        return "base64".equals(load.encoding) ? new String(Base64.decode(load.data, Base64.DEFAULT), UTF_8)
                : Uri.decode(load.data.split("#")[0]);
    }

    /** The viewer of the message as the history opens it, its texts loaded. */
    private AppCompatActivity viewer() throws Exception {
        // openEmailViewer is handed a throwaway activity; the intent it starts is read back from
        // the application's shadow.
        AppUtils.openEmailViewer(Robolectric.setupActivity(FragmentActivity.class), messageId, true);
        Intent open = shadowOf(context).getNextStartedActivity();
        assertEquals(EmailViewerActivity.class.getName(), open.getComponent().getClassName());
        AppCompatActivity viewer = Robolectric.buildActivity(EmailViewerActivity.class, open).setup().get();
        // The viewer fills its views after an asynchronous load, so the test waits for the sender
        // name before reading anything else.
        Ui.await(() -> "Bob".equals(text(viewer, IdIds.txt_sender)));
        return viewer;
    }

    /** What the viewer's menu item opens. */
    private Intent menu(AppCompatActivity viewer, int menuItem) throws Exception {
        Fragment fragment = viewer.getSupportFragmentManager().findFragmentById(IdIds.frg_container);
        // accountCursor is private, so it is read by reflection. Waiting until it is non-null
        // keeps the menu click from running before the account is loaded.
        Field account = EmailViewerFragment.class.getDeclaredField("accountCursor");
        account.setAccessible(true);
        Ui.await(() -> account.get(fragment) != null);
        shadowOf(viewer).clickMenuItem(menuItem);
        // The composer intent is started asynchronously, so peek waits without removing it and get
        // then takes it.
        Ui.await(() -> shadowOf(context).peekNextStartedActivity() != null);
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals(EmailComposeActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The composer, its original message loaded. */
    private AppCompatActivity compose(Intent intent) throws Exception {
        AppCompatActivity composer = Robolectric.buildActivity(EmailComposeActivity.class, intent).setup().get();
        // A non-empty original body shows the composer has loaded the message it answers.
        Ui.await(() -> text(composer, IdIds.edt_original_body).length() > 0);
        return composer;
    }

    @Test
    public void viewerShowsSenderDateAndBodyAndOpensTheAppOrCloses() throws Exception {
        AppCompatActivity viewer = viewer();
        assertEquals("Server down", text(viewer, IdIds.txt_subject));
        assertTrue(text(viewer, IdIds.txt_date).length() > 0);
        assertTrue(shown(viewer.findViewById(IdIds.wbv)).contains("It is down (100% of rack #3)."));

        // The open-app button must start some activity, and close must finish the viewer; which
        // activity is not checked.
        viewer.findViewById(IdIds.btn_open_app).performClick();
        assertNotNull(shadowOf(context).getNextStartedActivity());
        viewer.findViewById(IdIds.btn_close).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void replyReplyAllAndForwardFillTheComposerThatSendsToTheServer() throws Exception {
        AppCompatActivity composer = compose(menu(viewer(), IdIds.menu_reply_all));
        ContactsCompletionView to = composer.findViewById(IdIds.edt_to);
        ContactsCompletionView cc = composer.findViewById(IdIds.edt_cc);
        // The first type-2 address is left out of To here, while the test with the account deleted
        // keeps it, so the account's data decides which addresses are dropped. The sender's
        // reply-to comes last.
        assertEquals(List.of("dan@example.com", "bob@example.com"), emails(to));
        assertEquals(List.of("erin@example.com"), emails(cc));
        assertEquals("Re: Server down", text(composer, IdIds.edt_subject));

        AppCompatActivity forward = compose(menu(viewer(), IdIds.menu_forward));
        assertEquals("Fwd: Server down", text(forward, IdIds.edt_subject));
        // Forward ticks the attach-body box and copies the plain text, not the HTML, into the
        // original body.
        assertTrue(((CheckBox) forward.findViewById(IdIds.chk_attach_body)).isChecked());
        assertEquals("It is down.", text(forward, IdIds.edt_original_body));

        Intent replyIntent = menu(viewer(), IdIds.menu_reply);
        LicenseManager.init(context); // the service has started: the composer offers the contacts
        AppCompatActivity reply = compose(replyIntent);
        ContactsCompletionView replyTo = reply.findViewById(IdIds.edt_to);
        assertEquals(List.of("bob@example.com"), emails(replyTo));
        // the window shown and focused, as on a device (the suggestions need both)
        ViewRootImpl window = reply.getWindow().getDecorView().getViewRootImpl();
        // Marking the window visible is done before the focus change; the shadow then reports
        // focus gained.
        window.dispatchAppVisibility(true);
        ((ShadowViewRootImpl) Shadow.extract(window)).callWindowFocusChanged(true);
        replyTo.requestFocus();
        // Typing a fragment of the fake contact's name brings up the suggestion popup
        // asynchronously. performCompletion takes the suggestion and appends it after the
        // reply-to.
        replyTo.append("car");
        Ui.await(() -> replyTo.isPopupShowing());
        replyTo.performCompletion();
        assertEquals(List.of("bob@example.com", "carol@example.com"), emails(replyTo));
        ((EditText) reply.findViewById(IdIds.edt_body)).setText("Fixed now.");
        shadowOf(reply).clickMenuItem(IdIds.menu_send);
        // The fixture's server keeps one received copy per recipient, so two To addresses mean
        // waiting for two; the first copy carries the headers checked below.
        Ui.await(() -> mail.greenMail.getReceivedMessages().length == 2);
        MimeMessage sent = mail.greenMail.getReceivedMessages()[0];
        assertEquals("Re: Server down", sent.getSubject());
        List<String> recipients = new ArrayList<>();
        for (Address address : sent.getRecipients(Message.RecipientType.TO)) {
            recipients.add(address.toString());
        }
        assertEquals(List.of("bob@example.com", "carol@example.com"), recipients);
        assertTrue(sent.getContent().toString().contains("Fixed now."));
    }

    @Test
    public void sendWithNoRecipientSendsNothingAndKeepsTheDraftToSendAgain() throws Exception {
        AppCompatActivity composer = compose(menu(viewer(), IdIds.menu_forward));
        // Forward leaves To empty, so this send fails: a 'Failed' toast appears, nothing reaches
        // the server, and the composer stays open with its draft.
        shadowOf(composer).clickMenuItem(IdIds.menu_send);
        Ui.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, mail.greenMail.getReceivedMessages().length);
        assertFalse(composer.isFinishing());
        ContactsCompletionView to = composer.findViewById(IdIds.edt_to);
        // One recipient added through addObject is enough for the second send to go out and finish
        // the activity. The wait on the object count lets the token view take it first.
        to.addObject(new Contact("dan@example.com", "dan@example.com"));
        Ui.await(() -> to.getObjects().size() == 1);
        shadowOf(composer).clickMenuItem(IdIds.menu_send);
        Ui.await(() -> mail.greenMail.getReceivedMessages().length == 1);
        assertTrue(composer.isFinishing());
    }

    @Test
    public void replyAllWithTheAccountDeletedKeepsEveryRecipient() throws Exception {
        // With the account row deleted before the viewer opens, reply all keeps every To address.
        // Its to and cc extras are checked directly, without starting a composer.
        context.getContentResolver().delete(AlertContract.ACCOUNTS_URI, "_id=?", new String[] { Integer.toString(mail.accountId) });
        Intent intent = menu(viewer(), IdIds.menu_reply_all);
        assertEquals(List.of("alice@example.com", "dan@example.com", "bob@example.com"), List.of(intent.getStringArrayExtra("to")));
        assertEquals(List.of("erin@example.com"), List.of(intent.getStringArrayExtra("cc")));
    }

    @Test
    public void forwardInTheUsersMailAppQuotesEveryLine() throws Exception {
        ContentValues body = new ContentValues();
        // Two lines of plain text show that every line is quoted, not just the first.
        body.put("data3", encrypt("It is down.\nSince nine."));
        context.getContentResolver().update(AlertContract.MESSAGES_URI, body, "_id=?", new String[] { Integer.toString(messageId) });
        // With use_simple_composer false, forward hands off an ACTION_SENDTO intent instead. Its
        // EXTRA_TEXT prefixes each line with '>' and joins the lines by a newline, with none after
        // the last.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("use_simple_composer", false).commit();
        shadowOf(viewer()).clickMenuItem(IdIds.menu_forward);
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals(">It is down.\n>Since nine.", intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
