/*
 * Sends quick replies to one message through a local mail server held by MailFixture. Each test
 * builds a reply activity around the message id from setUp, triggers a send, and reads the
 * delivered mail back from the fixture's GreenMail. Typed text, a canned reply picked from the
 * provider and a wear RemoteInput result all end up as the body of a "Re:" mail to the original
 * sender. tearDown stops the fixture after each test.
 */
package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.RemoteInput;
import androidx.fragment.app.DialogFragment;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.provider.AlertContract;
import app.launch.MailFixture;
import app.launch.Ui;

/** The quick reply to a notification, typed, canned or spoken on a watch. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReplyActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private MailFixture mail;
    private int messageId;

    @Before
    public void setUp() throws Exception {
        mail = new MailFixture(context);
        // The returned id is what both reply activities read from notification_info_id.
        messageId = mail.message("Server down", null);
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    private ReplyActivity reply() {
        Intent intent = new Intent(context, ReplyActivity.class).putExtra("notification_info_id", messageId);
        return Robolectric.buildActivity(ReplyActivity.class, intent).setup().get();
    }

    /**
     * Checks that every reply goes back to the sender with the subject prefixed "Re: ", and
     * returns the body as text; the index is the order of arrival at the server, so a second reply
     * is index 1.
     */
    private String received(int index) throws Exception {
        MimeMessage sent = mail.greenMail.getReceivedMessages()[index];
        assertEquals("bob@example.com", sent.getAllRecipients()[0].toString());
        assertEquals("Re: Server down", sent.getSubject());
        return sent.getContent().toString();
    }

    @Test
    public void typedOrCannedReplyIsSentAndTheResultShown() throws Exception {
        ReplyActivity typed = reply();
        // The activity titles itself with the sender's address.
        assertEquals("bob@example.com", typed.getTitle().toString());
        ((EditText) typed.findViewById(IdIds.edt)).setText("On my way");
        typed.findViewById(IdIds.btn_send).performClick();
        // The activity finishes on send before the mail reaches the server, so the arrival and the
        // "Sent" toast are checked afterwards, not at the click.
        assertTrue(typed.isFinishing());
        Ui.await(() -> mail.greenMail.getReceivedMessages().length == 1);
        assertTrue(received(0).contains("On my way"));
        Ui.await(() -> "Sent".equals(ShadowToast.getTextOfLatestToast()));

        ContentValues canned = new ContentValues();
        // Stored with HTML markup; the assertion below shows the picked text reaches the field
        // with the tags removed.
        canned.put("message", "<b>Running late</b>");
        context.getContentResolver().insert(AlertContract.cannedUri, canned);
        ReplyActivity picked = reply();
        picked.findViewById(IdIds.btn_canned).performClick();
        Ui.idle();
        DialogFragment dialog = (DialogFragment) picked.getSupportFragmentManager().findFragmentByTag("canned_dialog_tag");
        ListView items = ((AlertDialog) dialog.getDialog()).getListView();
        // Position 0 is the canned reply just inserted; the test expects the list to start with
        // it.
        items.performItemClick(null, 0, 0);
        assertEquals("Running late", ((EditText) picked.findViewById(IdIds.edt)).getText().toString());
        picked.findViewById(IdIds.btn_send).performClick();
        // Two, because the typed reply from earlier in this test is still in the server's received
        // list.
        Ui.await(() -> mail.greenMail.getReceivedMessages().length == 2);
        assertTrue(received(1).contains("Running late"));
    }

    @Test
    public void wearReplyIsSent() throws Exception {
        Intent intent = new Intent(context, WearReplyActivity.class)
                .putExtra("notification_id", 7)
                .putExtra("notification_info_id", messageId);
        Bundle results = new Bundle();
        results.putCharSequence("extra_reply", "Call me");
        // Puts "Call me" under the "extra_reply" key the way the platform delivers a watch's
        // input, so the activity reads it as remote input results.
        RemoteInput.addResultsToIntent(new RemoteInput[] { new RemoteInput.Builder("extra_reply").build() },
                intent, results);
        WearReplyActivity wear = Robolectric.buildActivity(WearReplyActivity.class, intent).setup().get();
        // Finishes during setup with no screen to use: the reply is sent from the intent alone.
        assertTrue(wear.isFinishing());
        Ui.await(() -> mail.greenMail.getReceivedMessages().length == 1);
        assertTrue(received(0).contains("Call me"));
    }
}
