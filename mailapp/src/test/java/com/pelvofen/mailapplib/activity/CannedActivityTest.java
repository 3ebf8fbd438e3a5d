/*
 * Follows a preset reply through its life using CannedActivity, EditorActivity and ReplyActivity.
 * The menu adds a reply, which is edited in the rich text editor and saved, and the editor's
 * result is handed back to the list by hand. Tapping the row edits it again, the reply screen's
 * preset picker inserts it as plain text, and a long click followed by the action bar's delete
 * removes it. Between steps the test reads the stored HTML straight from the provider and waits
 * for the list to show the change.
 */
package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.provider.AlertContract;
import app.launch.Ui;
import com.commonsware.cwac.richedit.RichEditText;
import com.commonsware.cwac.richedit.RichEditToolbarIds;
import com.pelvofen.mailapplib.fragment.CannedRepliesFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Preset replies: added and edited in the rich text editor, deleted, and offered when replying. */
@RunWith(RobolectricTestRunner.class)
public class CannedActivityTest {

    /** The text of the list's reply row, or null while it shows none. */
    private static String shown(ListView list) {
        // The tests treat child 1 as the row holding the reply, so fewer than two children, or a
        // row without a txt label, reads as null.
        View row = list.getChildAt(1);
        TextView label = row == null ? null : row.findViewById(IdIds.txt);
        return label == null ? null : label.getText().toString();
    }

    private static String message() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(AlertContract.cannedUri,
                new String[] { "message" }, null, null, null)) {
            // Only the first stored message is read, and null once the table is empty, which is
            // what the final check after delete relies on.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The button of an item in the contextual action bar. */
    private static View actionItem(View view, int itemId) {
        // Depth-first search from the given view down through every ViewGroup; the first
        // action-bar button with that item id wins.
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = actionItem(((ViewGroup) view).getChildAt(i), itemId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the editor that the list started, applies an effect to start..end and saves. */
    private static void edit(CannedActivity canned, int start, int end, int effect) {
        // The next activity started for a result is taken and consumed, so each call to edit must
        // follow exactly one add or row click.
        Intent started = shadowOf(canned).getNextStartedActivityForResult().intent;
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, started).setup().get();
        RichEditText text = editor.findViewById(IdIds.editor);
        // A new reply opens empty and gets its text here; a reply opened for editing already holds
        // it, so its stored styles are kept.
        if (text.length() == 0) {
            text.setText("Hello world");
        }
        text.setSelection(start, end);
        ActionMode.Callback callback = text.getCustomSelectionActionModeCallback();
        Menu menu = new RoboMenu(editor);
        callback.onCreateActionMode(null, menu);
        callback.onActionItemClicked(null, menu.findItem(RichEditToolbarIds.cwac_richedittext_format));
        // The Effects button opens a second bar, and the effect is clicked on whichever popup is
        // now the latest.
        for (int button : new int[] { RichEditToolbarIds.cwac_richedittext_effects, effect }) {
            PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            bar.getContentView().findViewById(button).performClick();
        }
        shadowOf(editor).clickMenuItem(IdIds.menu_save);
        // The editor's result reaches CannedActivity only because this line delivers it, together
        // with the intent that started the editor.
        shadowOf(canned).receiveResult(started, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        Ui.idle();
    }

    @Test
    public void aReplyIsAddedEditedWithItsStylesPickedAndDeleted() throws Exception {
        CannedActivity canned = Robolectric.buildActivity(CannedActivity.class).setup().get();
        Ui.idle();
        shadowOf(canned).clickMenuItem(IdIds.menu_add);
        edit(canned, 0, 5, RichEditToolbarIds.cwac_richedittext_bold);
        // Stored replies are HTML; trim drops the trailing newline that the HTML conversion adds.
        assertEquals("<p dir=\"ltr\"><b>Hello</b> world</p>", message().trim());

        ListView list = canned.findViewById(android.R.id.list);
        // The list shows the reply as plain text, without its bold, and the test waits for that
        // before touching the row.
        Ui.await(() -> "Hello world".equals(shown(list)));
        View row = list.getChildAt(1);
        // Clicking the row opens the editor again on the stored reply, so this edit keeps the bold
        // and adds italic to "world".
        list.performItemClick(row, 1, list.getItemIdAtPosition(1));
        edit(canned, 6, 11, RichEditToolbarIds.cwac_richedittext_italic);
        assertEquals("<p dir=\"ltr\"><b>Hello</b> <i>world</i></p>", message().trim());

        // the reply screen's preset button offers it, as text
        Intent reply = new Intent(canned, ReplyActivity.class).putExtra("notification_info_id", 1);
        ReplyActivity replying = Robolectric.buildActivity(ReplyActivity.class, reply).setup().get();
        replying.findViewById(IdIds.btn_canned).performClick();
        Ui.idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first preset is chosen; the reply field must get the text without its markup.
        picker.getListView().performItemClick(null, 0, 0);
        Ui.idle();
        assertEquals("Hello world", ((EditText) replying.findViewById(IdIds.edt)).getText().toString());

        Ui.await(() -> "Hello world".equals(shown(list)));
        row = list.getChildAt(1);
        // The long click is what starts the contextual action bar, so menu_delete can only be
        // found in the window after it.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, list.getItemIdAtPosition(1));
        Ui.idle();
        actionItem(canned.getWindow().getDecorView(), IdIds.menu_delete).performClick();
        Ui.idle();
        // After delete the table holds no message, the list loses its reply row, and the empty
        // view is shown.
        assertEquals(null, message());
        Ui.await(() -> shown(list) == null);
        assertTrue(canned.findViewById(android.R.id.empty).isShown());
    }

    @Test
    public void aPageMarkedVisibleBeforeItIsAttachedDoesNotCrash() {
        // The fragment is created without attaching it, and setting it visible must not fail for
        // lack of a host.
        new CannedRepliesFragment().setUserVisibleHint(true);
    }
}
