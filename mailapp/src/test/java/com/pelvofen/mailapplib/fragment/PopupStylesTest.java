/*
 * Covers popup styles stored in the provider. It checks the style list and the active choice, the
 * editor with its preview and save, and the command dialog for the overflow menu. It also checks
 * that the popup uses the active style, placed with the position, height and animation chosen in
 * the notification settings. setUp inserts a style named Night beside the built-in Default. The
 * tests expect it to get _id 2 and use that id for the active preference, the editor's extra and
 * the row read back. row lays out the list and finds a row by its label.
 */
package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.ConfigureNotificationsActivity;
import com.pelvofen.mailapplib.activity.PopupActivity;
import com.pelvofen.mailapplib.activity.PopupEditorActivity;
import com.pelvofen.mailapplib.activity.PopupListActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.alerts.transfer.AppUtils;
import app.alerts.transfer.BillingManager;
import app.alerts.transfer.ExtraKeys;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.dialog.OverflowDialogFragment;
import app.alerts.transfer.provider.AlertContract;
import app.launch.Ui;

/** Popup styles: the list, the choice of the active one, the editor and its preview. */
@RunWith(RobolectricTestRunner.class)
public class PopupStylesTest {

    /**
     * The colour the palette's sixth swatch gives, which is expected both in the saved row and on
     * the text; as a Java int this opaque ARGB value is negative.
     */
    private static final int RED = 0xFFF44336;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Default shared preferences, assigned in setUp, where the active style id and the popup
     * placement are kept.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ContentValues night = new ContentValues();
        night.put("desc", "Night");
        night.put("subject_text_color", 0xFFFFFFFF);
        // Only the name and the subject colour are set, so the other columns take the provider's
        // defaults.
        context.getContentResolver().insert(AlertContract.POPUP_URI, night);
    }

    /** The row of the style list that shows the text. */
    private static View row(ListView list, String text) {
        // Rows are laid out again on each call, since clicks change which radio is checked and
        // getChildAt needs laid-out views.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(IdIds.txt);
            if (label != null && text.equals(label.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Failing on the missing label names the wrong row at once instead of causing a null
        // pointer later.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void stylesAreListedChosenEditedAndPreviewed() throws Exception {
        FragmentActivity listScreen = Robolectric.buildActivity(PopupListActivity.class).setup().get();
        Ui.idle();
        ListView list = listScreen.findViewById(android.R.id.list);
        // Default is active before any choice, matching the fallback of 1 read below.
        assertTrue(((RadioButton) row(list, "Default").findViewById(IdIds.rbn)).isChecked());

        row(list, "Night").findViewById(IdIds.rbn).performClick();
        // Clicking Night's radio stores id 2; the fallback of 1 would show nothing was written.
        assertEquals(2, prefs.getInt("active_popup_id", 1));
        assertFalse(((RadioButton) row(list, "Default").findViewById(IdIds.rbn)).isChecked());

        list.performItemClick(row(list, "Night"), list.getPositionForView(row(list, "Night")), 0);
        Intent edit = shadowOf(context).getNextStartedActivity();
        assertEquals(PopupEditorActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the id as a string extra, not an int.
        assertEquals("2", edit.getStringExtra(ExtraKeys.ID));

        ActivityController<PopupEditorActivity> editor = Robolectric.buildActivity(PopupEditorActivity.class, edit).setup();
        FragmentActivity screen = editor.get();
        ((Spinner) screen.findViewById(R.id.spn_subject_text_size)).setSelection(6);
        ((CheckBox) screen.findViewById(R.id.chk_corners)).setChecked(false);
        // Opens the colour dialog; the first child of its custom view holds the swatches, and the
        // sixth is RED.
        screen.findViewById(R.id.lyt_subject_text_color).performClick();
        ViewGroup palette = (ViewGroup) ((ViewGroup) ShadowAlertDialog.getLatestDialog()
                .findViewById(android.R.id.custom)).getChildAt(0);
        palette.getChildAt(5).performClick();
        Ui.idle();

        // Preview passes the edited model in the intent, checked here before anything is saved.
        screen.findViewById(R.id.btn_preview).performClick();
        Intent preview = shadowOf(context).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), preview.getComponent().getClassName());
        PopupEditorFragment.PopupModel model = preview.getParcelableExtra("model");
        assertEquals(RED, model.subjectTextColor);
        assertEquals(6, model.subjectTextSize);
        assertFalse(model.corners);
        PopupActivity shown = Robolectric.buildActivity(PopupActivity.class, preview).setup().get();
        Ui.idle();
        // Pages are tagged 'view:' plus their position, so tag 'view:0' is the first page and
        // shows the sample subject.
        TextView sample = ((ViewPager) shown.findViewById(IdIds.vpg)).findViewWithTag("view:0").findViewById(IdIds.txt_subject);
        assertEquals(context.getString(StringIds.popup_editor_sample_subject), sample.getText().toString());
        assertEquals(RED, sample.getCurrentTextColor());

        // Pausing the editor is what writes the edits to the provider; the row keeps its name and
        // stores corners as 0.
        editor.pause();
        try (Cursor row = context.getContentResolver().query(AlertContract.POPUP_URI, null, "_id=2", null, null)) {
            row.moveToFirst();
            assertEquals("Night", row.getString(row.getColumnIndex("desc")));
            assertEquals(RED, row.getInt(row.getColumnIndex("subject_text_color")));
            assertEquals(6, row.getInt(row.getColumnIndex("subject_text_size")));
            assertEquals(0, row.getInt(row.getColumnIndex("corners")));
        }
    }

    @Test
    public void thePopupTakesTheActiveStyleAndItsPlace() throws Exception {
        ContentValues style = new ContentValues();
        style.put("subject_text_color", RED);
        style.put("subject_text_size", 6);
        context.getContentResolver().update(AlertContract.POPUP_URI, style, "_id=2", null);
        prefs.edit().putInt("active_popup_id", 2).commit();
        // place, height and opening animation are chosen on the notification settings' rows
        BillingClient.recordPurchaseForTest(context, BillingManager.repositionSku.getProductId());
        FragmentActivity settings = Robolectric.buildActivity(ConfigureNotificationsActivity.class).setup().get();
        Ui.idle();
        ListView rows = settings.findViewById(android.R.id.list);
        // Each pair is a settings row id and the position picked in its list dialog. Position and
        // animation store the picked position, while height position 1 stores -1.
        int[][] choices = { { IdIds.popup_position, 0 }, { IdIds.popup_height, 1 }, { IdIds.popup_animation_open, 7 } };
        for (int[] choice : choices) {
            // The tap opens a list dialog; a click with a null view still hands the position to
            // the dialog's list listener.
            Ui.tap(rows, Ui.find(rows, Ui.id(choice[0])));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice[1], choice[1]);
            Ui.idle();
        }
        assertEquals(0, prefs.getInt("popup_position", 4));
        // The -1000 fallback makes sure the -1 was really written.
        assertEquals(-1, prefs.getInt("popup_height", -1000));
        assertEquals(7, prefs.getInt("popup_animation_open", 0));
        View height = Ui.row(rows, Ui.find(rows, Ui.id(IdIds.popup_height)));
        // The height row's preview shows the fill-screen label for the stored -1.
        assertEquals(context.getString(StringIds.fill_screen),
                ((TextView) height.findViewById(IdIds.txt_preview)).getText().toString());

        AppUtils.showPopupAlert(context, 1, "Bob", "bob@example.com", "Server down", "", 1, null, 0);
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class,
                shadowOf(context).getNextStartedActivity()).setup().get();
        Ui.idle();
        ViewPager pager = popup.findViewById(IdIds.vpg);
        TextView subject = pager.findViewWithTag("view:0").findViewById(IdIds.txt_subject);
        assertEquals(RED, subject.getCurrentTextColor());
        // Style size 6 is shown as 26sp; the 0.5f tolerance absorbs rounding in the pixel
        // conversion.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 26,
                context.getResources().getDisplayMetrics()), subject.getTextSize(), 0.5f);
        // Position 0 gives top-left window gravity, and the pager spans the full width.
        assertEquals(Gravity.LEFT | Gravity.TOP, popup.getWindow().getAttributes().gravity);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, pager.getLayoutParams().width);
    }

    @Test
    public void overflowChoiceStartsFromTheSettingAndComesBackAsJson() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A one-element array, so the anonymous listener can hand the result out.
        final String[] chosen = new String[1];
        OverflowDialogFragment dialog = OverflowDialogFragment.newInstance(new OverflowDialogFragment.Listener() {
            @Override
            public void onCancel(DialogFragment d) {
            }

            @Override
            public void onSelected(DialogFragment d, String json) {
                chosen[0] = json;
            }
        });
        // Ui.idle lets the show transaction run, so getDialog is non-null below.
        dialog.show(host.getSupportFragmentManager(), "dialog_overflow_commands");
        Ui.idle();
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        ListView items = shown.getListView();
        shadowOf(items).populateItems();
        // the default: mark as read, delete, archive (items 3, 5, 7 of 0, 1, 2, 3, 5, 6, 8, 9, 10, 11)
        assertTrue(items.isItemChecked(3) && items.isItemChecked(5) && items.isItemChecked(7));
        // Clicking toggles positions 0 and 5 in the multi-choice list, leaving 0, 3 and 7 checked;
        // the value list maps those to 0, 3 and 9.
        items.performItemClick(items.getChildAt(0), 0, 0);
        items.performItemClick(items.getChildAt(5), 5, 0);
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        // Both sides go through JSONArray.toString, so escaping and spacing match the dialog's
        // output; the values are strings in list order.
        assertEquals(new JSONArray("[\"0\",\"3\",\"9\"]").toString(), chosen[0]);
    }
}
