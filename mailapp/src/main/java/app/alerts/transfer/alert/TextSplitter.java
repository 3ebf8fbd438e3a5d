/*
 * Splits text into pages of at most 160 characters, preferring to break at whitespace so that
 * words stay whole.
 */
package app.alerts.transfer.alert;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a long accessory text into pages that a watch shows one at a time (setting
 * split_long_emails). A page ends at the last space or line break within its length when there is
 * one, so that words stay whole; the break itself is dropped.
 */
public class TextSplitter {

    /** the length of a page, that of one SMS */
    static final int PAGE_LENGTH = 160;

    /**
     * The context is not used.
     */
    public TextSplitter(Context context) {
    }

    public Iterable<String> split(String text) {
        List<String> pages = new ArrayList<>();
        if (text == null) {
            return pages;
        }
        int start = 0;
        while (text.length() - start > PAGE_LENGTH) {
            int end = start + PAGE_LENGTH;
            // The search runs back from end, the first index past a full page, so a break right
            // after 160 characters still counts. When both searches give -1, or the break lies at
            // or before start, the page is cut hard at 160. Example: 300 characters with the last
            // reachable space at 150 give pages 0-149 and 151-299.
            int space = Math.max(text.lastIndexOf(' ', end), text.lastIndexOf('\n', end));
            if (space > start) {
                pages.add(text.substring(start, space));
                start = space + 1;
            } else {
                pages.add(text.substring(start, end));
                start = end;
            }
        }
        // The rest, at most 160 characters, is always added, so any non-null text yields at least
        // one page.
        pages.add(text.substring(start));
        return pages;
    }
}
