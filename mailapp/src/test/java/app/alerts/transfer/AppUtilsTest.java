/*
 * Checks the AppUtils helpers under Robolectric: the day-and-time test isInSchedule, the
 * do-not-disturb check that reads default shared preferences, SMS sending, replies to a stored
 * message row, and the views built by FooterViewBuilder. Calendar inputs come from the at helper.
 * Sent SMS are read back from the shadow of SmsManager.getDefault(), so each assertion sees only
 * the message sent last. Preference writes last for the rest of a test method, so the order of
 * steps inside a method matters: the part limit set halfway through the SMS test applies only to
 * the second send.
 */
package app.alerts.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Calendar;

import app.alerts.transfer.provider.AlertContract;

/** AppUtils' schedule rules, SMS sending and the rows of FooterViewBuilder. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    /**
     * The Robolectric application context, used for preferences, the content resolver and
     * inflating footer rows.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Keeps the current week and sets only day of week, hour and minute, so seconds and
     * milliseconds stay as they were at the moment of the call.
     */
    private static Calendar at(int dayOfWeek, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar;
    }

    @Test
    public void scheduleWindowHoldsItsEndsOnTheDaysOfTheMask() {
        // Bit n of the mask is Calendar's day-of-week value minus one: Calendar.MONDAY is 2, so
        // Monday is bit 1 and the mask is 2.
        int monday = 1 << 1;
        // Both ends of the window are inside: 09:00 and 17:00 pass, and 17:01 is the first minute
        // outside.
        assertTrue(AppUtils.isInSchedule(9, 0, 17, 0, monday, at(Calendar.MONDAY, 9, 0)));
        assertTrue(AppUtils.isInSchedule(9, 0, 17, 0, monday, at(Calendar.MONDAY, 17, 0)));
        assertFalse(AppUtils.isInSchedule(9, 0, 17, 0, monday, at(Calendar.MONDAY, 17, 1)));
        // The time of day is within the window, but Tuesday's bit is not set in the mask, so the
        // result is false.
        assertFalse(AppUtils.isInSchedule(9, 0, 17, 0, monday, at(Calendar.TUESDAY, 10, 0)));
        // bit 0 is Sunday, bit 6 Saturday
        assertTrue(AppUtils.isInSchedule(0, 0, 23, 59, 1, at(Calendar.SUNDAY, 12, 0)));
        // Calendar.SATURDAY is 7, so Saturday is bit 6 and the mask is 64.
        assertTrue(AppUtils.isInSchedule(0, 0, 23, 59, 1 << 6, at(Calendar.SATURDAY, 12, 0)));
    }

    @Test
    public void windowOverMidnightBelongsToTheDayItStarts() {
        // A start later than the end (22:00 to 06:00) makes the window run past midnight.
        int friday = 1 << 5;
        assertTrue(AppUtils.isInSchedule(22, 0, 6, 0, friday, at(Calendar.FRIDAY, 23, 0)));
        // Saturday 02:00 is in the tail of Friday's window, so it passes even though Saturday's
        // bit is not set.
        assertTrue(AppUtils.isInSchedule(22, 0, 6, 0, friday, at(Calendar.SATURDAY, 2, 0)));
        // Friday 02:00 is the tail of a window that started on Thursday, and Thursday is not in
        // the mask.
        assertFalse(AppUtils.isInSchedule(22, 0, 6, 0, friday, at(Calendar.FRIDAY, 2, 0)));
        // Saturday 23:00 would start a Saturday window, and Saturday is not in the mask.
        assertFalse(AppUtils.isInSchedule(22, 0, 6, 0, friday, at(Calendar.SATURDAY, 23, 0)));
        assertFalse(AppUtils.isInSchedule(22, 0, 6, 0, friday, at(Calendar.FRIDAY, 12, 0)));
    }

    @Test
    public void doNotDisturbNeedsItsSwitchAndItsWindow() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Only the end time is stored. Start time and day mask fall back to isDoNotDisturb's
        // defaults, and the true result below depends on those defaults covering the current time
        // when this end is 23:59.
        prefs.edit().putInt("do_not_disturb_end_hour", 23).putInt("do_not_disturb_end_min", 59).apply();
        // The window covers now, but enable_do_not_disturb is still unset, so the check is false.
        assertFalse(AppUtils.isDoNotDisturb(prefs));
        prefs.edit().putBoolean("enable_do_not_disturb", true).apply();
        assertTrue(AppUtils.isDoNotDisturb(prefs));
        // A day mask of 0 selects no day, so the switch alone is not enough.
        prefs.edit().putInt("do_not_disturb_days", 0).apply();
        assertFalse(AppUtils.isDoNotDisturb(prefs));
    }

    private ShadowSmsManager shadowSms() {
        return shadowOf(SmsManager.getDefault());
    }

    private ShadowSmsManager.TextMultipartParams lastSms() {
        return shadowSms().getLastSentMultipartTextMessageParams();
    }

    @Test
    public void forwardedSmsIsSentInPartsUpToTheGatewaysLimit() {
        // Ten digits repeated 40 times gives a 400-character text.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append("0123456789");
        }
        AppUtils.sendSms(ctx, "+15551234", text.toString());
        assertEquals("+15551234", lastSms().getDestinationAddress());
        assertEquals(3, lastSms().getParts().size());
        // Joining the parts gives back the exact text, so splitting neither drops nor adds
        // characters.
        assertEquals(text.toString(), String.join("", lastSms().getParts()));

        // ets_max_message_parts caps the number of parts. The 400 characters that needed 3 parts
        // now go out in 2; only the count is checked.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("ets_max_message_parts", 2).apply();
        AppUtils.sendSms(ctx, "+15551234", text.toString());
        assertEquals(2, lastSms().getParts().size());
    }

    @Test
    public void replyToAnSmsIsAnSmsToItsSender() {
        ContentValues values = new ContentValues();
        // Type 1 with a replyTo address is the message kind this test replies to by SMS.
        values.put("type", 1);
        values.put("replyTo", "+15551234");
        // The row id is the last path segment of the URI that insert returns, and sendReply takes
        // it as a string.
        String row = ctx.getContentResolver().insert(AlertContract.MESSAGES_URI, values).getLastPathSegment();

        // The trailing <br> markup is removed before sending, and the reply goes out as a single
        // text message, not multipart.
        assertTrue(AppUtils.sendReply(ctx, null, row, "On my way.<br>"));

        assertEquals("+15551234", shadowSms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("On my way.", shadowSms().getLastSentTextMessageParams().getText());
        // A sent reply is also logged in the history table with type 128, and the sender is the
        // original replyTo address.
        try (Cursor c = ctx.getContentResolver().query(AlertContract.HISTORY_CONTENT_URI, new String[] { "type",
                "sender" }, null, null, null)) {
            c.moveToFirst();
            assertEquals(128, c.getInt(0));
            assertEquals("+15551234", c.getString(1));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void footerRowsHoldTheViewsTheirCallersLookUp() {
        // createCheckRow puts the title in txt and the hint in txt_hint, and the chk box starts
        // unchecked.
        View check = AppUtils.FooterViewBuilder.createCheckRow(ctx, StringIds.success, StringIds.failed);
        assertEquals("Success", text(check, IdIds.txt));
        assertEquals("Failed", text(check, IdIds.txt_hint));
        assertFalse(((CompoundButton) check.findViewById(IdIds.chk)).isChecked());
        // switchRow keeps its hint view visible even though no hint text is passed.
        assertEquals(View.VISIBLE, visibility(AppUtils.FooterViewBuilder.switchRow(ctx, StringIds.success),
                IdIds.txt_hint));

        // With -1 as its last argument, valueRow shows the value in txt_preview and hides the
        // hint.
        View value = AppUtils.FooterViewBuilder.valueRow(ctx, StringIds.success, "2 alerts", -1);
        assertEquals("2 alerts", text(value, IdIds.txt_preview));
        assertEquals(View.GONE, visibility(value, IdIds.txt_hint));
        View detail = AppUtils.FooterViewBuilder.createDetailRow(ctx, StringIds.success, "Hint", "22:00 - 06:00",
                "Mon");
        // createDetailRow joins its two preview lines with a newline into one txt_preview.
        assertEquals("22:00 - 06:00\nMon", text(detail, IdIds.txt_preview));
        assertEquals("Hint", text(detail, IdIds.txt_hint));

        View color = AppUtils.FooterViewBuilder.colorRow(ctx, StringIds.success);
        // colorRow's lyt_preview is a TextView, and callers look it up by that id.
        assertTrue(color.findViewById(IdIds.lyt_preview) instanceof TextView);
        assertEquals(View.GONE, visibility(color, IdIds.txt_hint));
        assertEquals("Success", text(AppUtils.FooterViewBuilder.createHeader(ctx, StringIds.success), IdIds.txt));
        assertEquals("Failed", text(AppUtils.FooterViewBuilder.createFooter(ctx, StringIds.failed), IdIds.txt));
        // A spacer has no txt view at all, so findViewById returns null.
        assertNull(AppUtils.FooterViewBuilder.createSpacer(ctx).findViewById(IdIds.txt));
    }
}
