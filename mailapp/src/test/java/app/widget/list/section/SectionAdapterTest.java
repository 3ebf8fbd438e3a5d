/*
 * Exercises SectionAdapter, which joins single views and whole adapters into one list. Positions
 * run through the pieces in the order they were added, and a row added as a view can be found by
 * its id. A HideableAdapter that hides itself drops its rows from the count and notifies the
 * list's own observers once.
 */
package app.widget.list.section;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import app.alerts.transfer.adapter.HideableAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SectionAdapterTest {

    /** The settings and alert tabs find their rows by position, by id and by section. */
    @Test
    public void positionsRunThroughViewsAndSectionsInOrderAndFollowHiddenRows() {
        Context context = RuntimeEnvironment.getApplication();
        SectionAdapter list = new SectionAdapter();
        View header = new View(context);
        View row = new View(context);
        row.setId(7);
        final View timeRow = new TextView(context);
        // getView always passes timeRow on as the convertView, so the test can identify the time
        // adapter's row by identity.
        HideableAdapter<Integer> time = new HideableAdapter<Integer>(context, new ArrayList<>(), 1) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                return super.getView(position, timeRow, parent);
            }
        };
        // A view added without the flag is a disabled header, while the row added with true is
        // enabled; this is what isEnabled(0) and isEnabled(1) check.
        list.addView(header);
        list.addView(row, true);
        list.addAdapter(time);
        list.addAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
        int[] changes = {0};
        list.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });

        // Five positions: 0 header, 1 row, 2 the time adapter's single row, 3 "a", 4 "b".
        assertEquals(5, list.getCount());
        assertFalse(list.isEnabled(0));
        assertTrue(list.isEnabled(1));
        assertSame(timeRow, list.getView(2, null, null));
        assertEquals("b", list.getItem(4));
        assertSame(row, list.findRow(7));
        assertNull(list.findRow(8));

        // Once time is hidden, its row leaves the count (5 to 4) and "a" moves up from position 3
        // to 2. The observer must have fired exactly once.
        time.setVisible(false, true);
        assertEquals(1, changes[0]);
        assertEquals(4, list.getCount());
        assertEquals("a", ((TextView) list.getView(2, null, null)).getText().toString());
    }
}
