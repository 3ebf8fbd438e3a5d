/*
 * Tests the settings list in MainActivity. enter() taps a row found by view id and types a value,
 * if one is given, into the dialog opened under prefix_dialog_tag. It then presses OK and returns
 * the row's preview text. Each test compares that preview with the stored preference. The prefix
 * and max-parts rows both open their dialog under that one tag.
 */
package com.pelnozo.emailtosmsgateway.alias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelnozo.emailtosmsgateway.R;
import com.pelnozo.emailtosmsgateway.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.alerts.transfer.provider.AlertContract;
import app.launch.Ui;

/** The gateway's settings: the subject prefix and the most SMS parts a message is sent in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        // Accepting both start-up warnings keeps their dialogs off the settings list.
        prefs.edit().putBoolean("google_play_policy_warning", false).putBoolean("sms_warning", false).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = ((SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_fragment"))
                .getListView();
        Ui.idle();
    }

    /** Taps the row, types the value (if any) into the dialog it opens and presses OK; returns the row's preview. */
    private String enter(int rowId, int editId, String value) {
        Ui.tap(list, Ui.id(rowId));
        View dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("prefix_dialog_tag")).getView();
        if (value != null) {
            ((EditText) dialog.findViewById(editId)).setText(value);
        }
        dialog.findViewById(R.id.btn_ok).performClick();
        Ui.idle();
        // The row is found again by id after OK, so the preview read is the one shown after
        // saving.
        return ((TextView) Ui.row(list, Ui.find(list, Ui.id(rowId))).findViewById(R.id.txt_preview)).getText().toString();
    }

    @Test
    public void thePrefixTakesLettersAndDigitsOnly() {
        // the dialog opens on the prefix the row shows, "ets" while none is stored
        assertEquals("ets", enter(R.id.prefix, R.id.edt_prefix, null));
        // OK with nothing typed stores the value the dialog opened on, so "ets" is now saved.
        assertEquals("ets", prefs.getString("prefix", ""));
        assertEquals("sms2", enter(R.id.prefix, R.id.edt_prefix, "sms2"));
        assertEquals("sms2", prefs.getString("prefix", "ets"));

        // "s-m s" holds a hyphen and a space, so it is refused with a toast and both preview and
        // preference stay "sms2".
        assertEquals("sms2", enter(R.id.prefix, R.id.edt_prefix, "s-m s"));
        assertEquals("sms2", prefs.getString("prefix", "ets"));
        assertEquals("Simple letters and numbers only", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMostMessagePartsAreSet() {
        assertEquals("3", enter(R.id.max_message_parts, R.id.edt_max_message_parts, "3"));
        // The value is stored as an int under ets_max_message_parts. The 6 default only makes a
        // missing value fail the check.
        assertEquals(3, prefs.getInt("ets_max_message_parts", 6));
    }

    @Test
    public void theSoundRowOpensNothingWhileNoSoundIsStored() {
        // Deleting every alerts row leaves no sound stored. Activities started earlier are
        // cleared, so the null check sees only what the tap on the sound row would start.
        RuntimeEnvironment.getApplication().getContentResolver().delete(AlertContract.ALERTS_URI, null, null);
        Ui.idle();
        shadowOf(activity).clearNextStartedActivities();
        Ui.tap(list, Ui.id(R.id.sound));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
