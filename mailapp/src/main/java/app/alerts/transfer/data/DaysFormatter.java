/*
 * Builds the text of a weekday bit mask from the locale's short day names, Sunday to Saturday,
 * joined with commas.
 */
package app.alerts.transfer.data;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import app.alerts.transfer.StringIds;

/**
 * Text of a days-of-week bit mask: bit 0 is Sunday, bit 1 Monday ... bit 6 Saturday, 127 every day.
 */
public final class DaysFormatter {

    private DaysFormatter() {
    }

    /** For example 62 (Monday to Friday) gives "Mon, Tue, Wed, Thu, Fri". */
    public static String format(Context context, int days) {
        // Only the low seven bits are tested, so higher bits never change the result.
        if ((days & 127) == 127) {
            return context.getString(StringIds.every_day);
        }
        String[] names = new DateFormatSymbols().getShortWeekdays();
        StringBuilder text = new StringBuilder();
        for (int day = 0; day < 7; day++) {
            if ((days & (1 << day)) != 0) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                // The names array is indexed by Calendar day constants, where Sunday is 1, so bit
                // day maps to index 1 + day.
                text.append(names[Calendar.SUNDAY + day]);
            }
        }
        return text.toString();
    }
}
