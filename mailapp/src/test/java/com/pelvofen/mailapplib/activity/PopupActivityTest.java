/*
 * Exercises the popup that shows incoming alerts as pages of a ViewPager: one page per alert id,
 * the three command buttons chosen by preferences, the overflow menu, inline reply, open
 * animations and page indicators. Every alert goes through AppUtils.showPopupAlert. The alert
 * helper builds a PopupActivity from the first started intent and hands later intents to that same
 * activity through newIntent. One controller and activity are thus shared until closePopup
 * destroys them. MailFixture provides an account, message ids and a greenMail server whose inbox
 * the server-side commands change.
 */
package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obtetra.customviews.PageIndex;
import com.obtetra.customviews.RadioLight;

import java.util.List;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import app.alerts.transfer.AnimResources;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.provider.AlertContract;
import app.launch.MailFixture;
import app.launch.Screens;
import app.launch.Ui;
import com.pelvofen.mailapplib.androidnotification.EmailNotification;

/** The popup of new alerts, as the alert pipeline opens it (AppUtils.showPopupAlert). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PopupActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private MailFixture mail;
    /**
     * controller and popup are null before the first alert and after closePopup. alert relies on
     * that to choose between building a new popup and reusing the open one.
     */
    private ActivityController<PopupActivity> controller;
    private PopupActivity popup;

    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the setting is stored before any popup reads it.
        prefs.edit().putBoolean("popup_show_email_body", true).commit();
        mail = new MailFixture(context);
    }

    @After
    public void tearDown() {
        mail.stop();
        // A popup still open at the end is destroyed, so each test starts with none.
        if (popup != null) {
            closePopup();
        }
    }

    /** The pipeline shows an alert: the first opens the popup, later ones reach the open popup. */
    private void alert(int id, String sender, String subject, String body) {
        alert(id, sender, subject, body, mail.accountId);
    }

    private void alert(int id, String sender, String subject, String body, int accountId) {
        AppUtils.showPopupAlert(context, id, sender, "bob@example.com", subject, body, accountId, null, 0);
        Ui.idle();
        // A later alert may start no activity. Only a started intent is passed on to the open
        // popup.
        Intent started = shadowOf(context).getNextStartedActivity();
        if (popup == null) {
            controller = Robolectric.buildActivity(PopupActivity.class, started).setup();
            popup = controller.get();
        } else if (started != null) {
            controller.newIntent(started);
        }
        Ui.idle();
    }

    /** The popup goes away (the next alert opens a new one). */
    private void closePopup() {
        controller.destroy();
        popup = null;
    }

    private ViewPager pager() {
        return popup.findViewById(IdIds.vpg);
    }

    private View page() {
        // Pages carry the tag view:<position>, so this finds the view of the current item among
        // the pager's children.
        return pager().findViewWithTag("view:" + pager().getCurrentItem());
    }

    private static int iconOf(View page) {
        // getCreatedFromResId gives the resource id the icon drawable was loaded from.
        return shadowOf(((ImageView) page.findViewById(IdIds.img_type)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        // The button is looked up inside the current page's command layout, so a button with the
        // same id on another page is never clicked.
        page().findViewById(IdIds.lyt_material_cmd_buttons).findViewById(id).performClick();
        Ui.idle();
    }

    @Test
    public void alertsShowOnePageEachAndTheSameIdReplacesItsPage() {
        alert(1, "Bob", "Server down", "The server is down.");
        List<String> shown = Screens.visibleTexts(page());
        assertTrue(shown.toString(), shown.contains("Bob"));
        assertTrue(shown.contains("Server down"));
        assertTrue(shown.contains("The server is down."));

        ContentValues gmail = new ContentValues();
        gmail.put("icon", 1);
        // The inserted account row gets a new id, read from the last path segment of the returned
        // URI. The second alert belongs to that account.
        int other = Integer.parseInt(context.getContentResolver().insert(AlertContract.ACCOUNTS_URI, gmail)
                .getLastPathSegment());
        alert(2, "Carol", "Lunch", "At noon?", other);
        assertEquals(2, pager().getAdapter().getCount());
        assertTrue(Screens.visibleTexts(page()).contains("Lunch"));
        // each page shows the icon of its own account, the page beside the current one too
        assertEquals(AlertContract.Icons.forType(1), iconOf(page()));
        assertEquals(AlertContract.Icons.forType(7), iconOf(pager().findViewWithTag("view:1")));
        RadioLight lights = popup.findViewById(IdIds.rdl);
        assertEquals(2, lights.getChildCount());

        // Sending id 1 again replaces its page instead of adding one: the count stays 2. The
        // updated page comes to the front, with Lunch now at position 1.
        alert(1, "Bob", "Server up", "It is back.");
        assertEquals(2, pager().getAdapter().getCount());
        assertEquals(2, lights.getChildCount());
        assertTrue(Screens.visibleTexts(page()).contains("Server up"));
        pager().setCurrentItem(1, false);
        assertTrue(Screens.visibleTexts(page()).contains("Lunch"));
    }

    @Test
    public void commandButtonsRunTheirCommands() throws Exception {
        prefs.edit().putInt("popup_command1", 1).putInt("popup_command2", 8).putInt("popup_command3", 10).commit();
        // mail.message returns the id used as the alert id, so commands can act on that stored
        // message.
        alert(mail.message("Old", null), "Bob", "Old", "old");
        alert(mail.message("New", null), "Bob", "New", "new");

        // Discard works on the current page, which is the newest, New. One page is left, showing
        // Old.
        click(IdIds.btn_left); // discard
        assertEquals(1, pager().getAdapter().getCount());
        assertTrue(Screens.visibleTexts(page()).contains("Old"));
        click(IdIds.btn_middle); // reply
        assertEquals(View.VISIBLE, page().findViewById(IdIds.lyt_reply).getVisibility());
        click(IdIds.btn_right); // close
        assertTrue(popup.isFinishing());

        // on the server: mark as read, then delete
        String msgId = mail.deliver("bob@example.com", "Server down", "It is down.").getMessageID();
        // The commands are changed before closing, so the popup opened by the next alert uses
        // them.
        prefs.edit().putInt("popup_command1", 3).putInt("popup_command2", 6).putInt("popup_command3", 11).commit();
        closePopup();
        alert(mail.message("Server down", msgId), "Bob", "Server down", "It is down.");
        alert(mail.message("Lunch", null), "Carol", "Lunch", "At noon?");
        // Position 1 holds the older alert, Server down, which is the one with a server message
        // id.
        pager().setCurrentItem(1, false);
        click(IdIds.btn_left);
        // Server commands finish in the background, so the test waits for the inbox flags.
        // inboxFlags() returning null is taken as the message gone from the inbox.
        Ui.await(() -> mail.inboxFlags().contains(Flags.Flag.SEEN));
        click(IdIds.btn_middle);
        // Delete also removes the page, leaving only Lunch.
        assertEquals(1, pager().getAdapter().getCount());
        Ui.await(() -> mail.inboxFlags() == null);
        click(IdIds.btn_right); // disable popups
        assertFalse(prefs.getBoolean("show_popup_nofications", true));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void highPriorityClearArchiveCannedReplyCancelAndOpenDoTheirWork() throws Exception {
        // Granted so the status-bar notification built below can be posted and then seen cleared.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs.edit().putInt("popup_command1", 5).putInt("popup_command2", 2).putInt("popup_command3", 9).commit();
        // The delivered message's Message-ID links the alert to the server copy that high priority
        // and archive act on.
        int id = mail.message("Server down", mail.deliver("bob@example.com", "Server down", "It is down.").getMessageID());
        EmailNotification.NotificationBuilder status = new EmailNotification.NotificationBuilder();
        status.setContext(context);
        status.setId(id);
        status.build().show();
        alert(id, "Bob", "Server down", "It is down.");
        alert(mail.message("Lunch", null), "Carol", "Lunch", "At noon?");
        pager().setCurrentItem(1, false);

        click(IdIds.btn_left); // high priority
        Ui.await(() -> mail.inboxFlags().contains(Flags.Flag.FLAGGED));
        click(IdIds.btn_middle); // clear: the status-bar notification goes, the page stays
        // Clear removes every posted notification but keeps the popup page, so the count is still
        // 2.
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
        assertEquals(2, pager().getAdapter().getCount());
        click(IdIds.btn_right); // archive
        assertEquals(1, pager().getAdapter().getCount());
        Ui.await(() -> mail.inboxFlags() == null);

        ContentValues canned = new ContentValues();
        canned.put("message", "<p><b>On my way</b></p>");
        context.getContentResolver().insert(AlertContract.cannedUri, canned);
        // Only commands 1 and 2 change. The new popup after closePopup gives reply on the left
        // and, per the later comment, open in the middle.
        prefs.edit().putInt("popup_command1", 8).putInt("popup_command2", 0).commit();
        closePopup();
        int lunch = mail.message("Lunch", null);
        alert(lunch, "Carol", "Lunch", "At noon?");
        click(IdIds.btn_left); // reply
        View reply = page().findViewById(IdIds.lyt_reply);
        reply.findViewById(IdIds.btn_canned).performClick();
        Ui.idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Ui.idle();
        assertEquals("On my way", ((EditText) reply.findViewById(IdIds.edt)).getText().toString());
        // The server's received count is taken before cancel and compared after it, proving that
        // cancel sent nothing and hid the reply area.
        int held = mail.greenMail.getReceivedMessages().length;
        reply.findViewById(IdIds.btn_cancel).performClick();
        Ui.idle();
        assertEquals(View.GONE, reply.getVisibility());
        assertEquals(held, mail.greenMail.getReceivedMessages().length);

        click(IdIds.btn_middle); // open
        Intent open = shadowOf(context).getNextStartedActivity();
        assertEquals(ClientActivity.class.getName(), open.getComponent().getClassName());
        // The alert id travels to ClientActivity in the notification_info_id extra, and the popup
        // finishes.
        assertEquals(lunch, open.getIntExtra("notification_info_id", -1));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void overflowMenuListsItsCommandsAndThePopupFollowsNewAlertsAfterIt() {
        alert(1, "Bob", "Server down", "The server is down.");
        ImageView more = page().findViewById(IdIds.btn_rhs);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        Ui.idle();
        PopupWindow menu = shadowOf(context).getLatestPopupWindow();
        // With no overflow preference set, these three commands are listed.
        assertEquals(List.of("Mark as read", "Delete message", "Archive"), Screens.visibleTexts(menu.getContentView()));

        menu.dismiss();
        // After the menu is dismissed, a new alert still reaches the open popup as a second page.
        alert(2, "Carol", "Lunch", "At noon?");
        assertEquals(2, pager().getAdapter().getCount());
        assertTrue(Screens.visibleTexts(page()).contains("Lunch"));
    }

    @Test
    public void emptyInlineReplySendsNothing() throws Exception {
        alert(mail.message("Server down", null), "Bob", "Server down", "It is down.");
        click(IdIds.btn_left); // the default first command: reply
        View reply = page().findViewById(IdIds.lyt_reply);
        reply.findViewById(IdIds.btn_send).performClick();
        Ui.idle();
        // Sending with an empty field delivers nothing to the server.
        assertEquals(0, mail.greenMail.getReceivedMessages().length);

        // The reply area is opened again before typing, since the empty send may have closed it.
        click(IdIds.btn_left);
        ((EditText) reply.findViewById(IdIds.edt)).setText("On my way");
        reply.findViewById(IdIds.btn_send).performClick();
        Ui.await(() -> mail.greenMail.getReceivedMessages().length == 1);
        MimeMessage sent = mail.greenMail.getReceivedMessages()[0];
        // The reply goes to the address passed with the alert, not to the sender name Bob.
        assertEquals("bob@example.com", sent.getAllRecipients()[0].toString());
        assertTrue(sent.getContent().toString().contains("On my way"));
    }

    @Test
    public void openAnimationsSevenAndEightAreRotateAndElLoco() {
        prefs.edit().putInt("popup_animation_open", 7).commit();
        alert(1, "Bob", "Server down", "");
        // The pending enter transition is recorded on the activity and compared by resource id.
        assertEquals(AnimResources.rotate, shadowOf(popup).getPendingTransitionEnterAnimationResourceId());

        prefs.edit().putInt("popup_animation_open", 8).commit();
        // The new setting takes effect only on the popup opened after closing this one.
        closePopup();
        alert(2, "Bob", "Server up", "");
        assertEquals(AnimResources.el_loco, shadowOf(popup).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void pageIndicatorsFollowThePagesLeft() {
        prefs.edit().putInt("popup_command1", 1).commit();
        // Thirteen alerts with discard on the left button give thirteen pages. The label shows
        // position+1/count, so page 4 reads 5/13.
        for (int id = 1; id <= 13; id++) {
            alert(id, "Bob", "Alert " + id, "");
        }
        PageIndex index = popup.findViewById(IdIds.pgi);
        RadioLight lights = popup.findViewById(IdIds.rdl);
        TextView label = index.findViewById(IdIds.txt_page_index);
        pager().setCurrentItem(4, false);
        assertEquals("5/13", label.getText().toString());

        // Discarding the current page leaves 12 and the label reads 1/12, back at the first page.
        click(IdIds.btn_left);
        assertEquals("1/12", label.getText().toString());
        // At 11 pages the number label is hidden and the radio lights are shown in its place.
        click(IdIds.btn_left);
        assertEquals(View.GONE, index.getVisibility());
        assertEquals(View.VISIBLE, lights.getVisibility());
        pager().setCurrentItem(2, false);
        // Only the light at the current position, 2, uses the on drawable. All others use off.
        for (int i = 0; i < lights.getChildCount(); i++) {
            int drawable = shadowOf(((ImageView) lights.getChildAt(i)).getDrawable()).getCreatedFromResId();
            assertEquals(i == 2 ? DrawableIds.radio_light_on : DrawableIds.radio_light_off, drawable);
        }
    }

    @Test
    public void anOverflowCommandActsOnTheShownAlertWhenANewOneArrivedUnderTheMenu() {
        // The overflow commands are stored as a JSON array of strings. The menu item is then found
        // by the Integer tag 1.
        prefs.edit().putString("popup_overflow_commands", "[\"1\"]").commit();
        alert(1, "Bob", "Server down", "The server is down.");
        page().findViewById(IdIds.btn_rhs).performClick();
        Ui.idle();
        PopupWindow menu = shadowOf(context).getLatestPopupWindow();
        // A new alert arrives while the menu is open. The command must still act on Bob's page,
        // which was shown when the menu opened, leaving only Lunch.
        alert(2, "Carol", "Lunch", "At noon?");
        menu.getContentView().findViewWithTag(1).performClick(); // remove the alert shown
        Ui.idle();
        assertEquals(1, pager().getAdapter().getCount());
        assertTrue(Screens.visibleTexts(page()).contains("Lunch"));
    }

    @Test
    public void aRepeatedConnectionWarningComesToTheFrontPage() {
        alert(1, "Bob", "Server down", "The server is down.");
        // The same id 2 with trailing argument 4 is sent twice. Its page does not duplicate: three
        // pages in all. The repeat brings the Please Check the Connection page back to position 0.
        AppUtils.showPopupAlert(context, 2, "", "", "", "", mail.accountId, null, 4);
        Ui.idle();
        alert(3, "Carol", "Lunch", "At noon?");
        AppUtils.showPopupAlert(context, 2, "", "", "", "", mail.accountId, null, 4);
        Ui.idle();
        assertEquals(3, pager().getAdapter().getCount());
        assertTrue(Screens.visibleTexts(page()).contains("Please Check the Connection"));
        pager().setCurrentItem(1, false);
        assertTrue(Screens.visibleTexts(page()).contains("Lunch"));
    }
}
