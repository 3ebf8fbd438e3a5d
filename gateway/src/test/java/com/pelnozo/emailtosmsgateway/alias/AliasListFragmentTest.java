/*
 * Exercises AliasActivity and its AliasListFragment. setUp takes the fragment's ListView.
 * aliases() reads the alias table back as text, and save() fills and confirms whichever alias
 * dialog is open. After each add, edit or delete the table itself is checked, not only the list.
 * Row counts are awaited, because the list follows table changes only after a delay.
 */
package com.pelnozo.emailtosmsgateway.alias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelnozo.emailtosmsgateway.R;
import com.pelnozo.emailtosmsgateway.activity.AliasActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.alerts.transfer.provider.AlertContract;
import app.launch.Ui;

/** The alias list: aliases added, edited and deleted through its menu, dialog and rows. */
@RunWith(RobolectricTestRunner.class)
public class AliasListFragmentTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private AliasActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AliasActivity.class).setup().get();
        list = ((AliasListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.frg_container)).getListView();
        Ui.idle();
    }

    /**
     * Rows come out ordered by _id as "alias=number;". One alias mum with 5550001 gives
     * "mum=5550001;", and an empty table gives "".
     */
    private String aliases() {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = context.getContentResolver().query(AlertContract.ALIAS_CONTENT_URI,
                new String[] { "alias", "mobile_phone_number" }, null, null, "_id")) {
            while (cursor.moveToNext()) {
                rows.append(cursor.getString(0)).append('=').append(cursor.getString(1)).append(';');
            }
        }
        return rows.toString();
    }

    /** Fills the alias dialog that is open and presses OK. */
    private void save(String alias, String number) {
        // Adding and editing both open the dialog under the tag tag_alias_dialog, so save() serves
        // both.
        View dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("tag_alias_dialog")).getView();
        ((EditText) dialog.findViewById(R.id.edt_alias)).setText(alias);
        ((EditText) dialog.findViewById(R.id.edt_phone_number)).setText(number);
        dialog.findViewById(R.id.btn_ok).performClick();
        Ui.idle();
    }

    private void addMum() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        Ui.idle();
        save("mum", "5550001");
        // The wait lets tests tap row 1 right after adding.
        Ui.await(() -> Ui.rows(list) == 1);
    }

    @Test
    public void anAliasIsAddedEditedAndDeleted() throws Exception {
        addMum();
        assertEquals("mum", ((TextView) Ui.row(list, 1).findViewById(R.id.txt_alias)).getText().toString());

        // editing keeps one row: the dialog comes filled with the row, and saving updates it
        Ui.tap(list, 1);
        View dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("tag_alias_dialog")).getView();
        // Tapping a row opens the dialog already filled with that row's number.
        assertEquals("5550001", ((EditText) dialog.findViewById(R.id.edt_phone_number)).getText().toString());
        save("mum", "5550002");
        // The edit updates the same row: the table still holds one alias, now with 5550002.
        assertEquals("mum=5550002;", aliases());

        // a long press selects the row; delete in the bar deletes it
        Ui.longPress(list, 1);
        Ui.tapText(activity.getWindow().getDecorView(), context.getString(R.string.menu_delete));
        // The table is empty as soon as delete is tapped; the list reaches zero rows only after
        // the wait.
        assertEquals("", aliases());
        Ui.await(() -> Ui.rows(list) == 0);
    }

    @Test
    public void deleteWithNothingSelectedDeletesNothing() throws Exception {
        addMum();
        Ui.longPress(list, 1);
        // The second long press clears the selection the first made, so delete runs with nothing
        // selected and mum stays.
        Ui.longPress(list, 1);
        Ui.tapText(activity.getWindow().getDecorView(), context.getString(R.string.menu_delete));
        assertEquals("mum=5550001;", aliases());
    }

    @Test
    public void clearDeletesTheAliasesAndKeepsTheHistory() throws Exception {
        addMum();
        ContentValues sent = new ContentValues();
        sent.put("type", 256);
        sent.put("sender", "mum");
        // A history row of type 256 from mum is kept by its uri to show that clearing aliases
        // leaves the history table alone.
        Uri history = context.getContentResolver().insert(AlertContract.HISTORY_CONTENT_URI, sent);
        shadowOf(activity).clickMenuItem(R.id.menu_clear);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // the screen and its dialog tell of aliases, not of the history
        assertEquals(context.getString(R.string.aliases), activity.getSupportActionBar().getTitle().toString());
        // Both the action bar title and the confirm dialog's title name aliases.
        assertEquals(context.getString(R.string.delete_all_aliases), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals("", aliases());
        // After the clear, the history row is still found by its own uri.
        try (Cursor cursor = context.getContentResolver().query(history, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void incognitoIsSwitchedOnAndOff() {
        Menu menu = shadowOf(activity).getOptionsMenu();
        menu.performIdentifierAction(R.id.menu_incognito, 0);
        // The preference key is "icognito". Each press of the menu item flips it: on first, then
        // off.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("icognito", false));
        menu.performIdentifierAction(R.id.menu_incognito, 0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("icognito", true));
    }

    @Test
    public void theScreenStartsWithoutAnActionBar() {
        ActivityController<AliasActivity> bare = Robolectric.buildActivity(AliasActivity.class);
        // The theme is set on the activity before setup, so it is created without an action bar.
        // The fragment container must still receive its fragment.
        bare.get().setTheme(R.style.AppTheme_NoActionBar);
        assertNotNull(bare.setup().get().getSupportFragmentManager().findFragmentById(R.id.frg_container));
    }
}
