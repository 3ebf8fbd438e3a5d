/*
 * Runs a data usage alert through add, edit, trigger and delete, reusing the battery test's
 * helpers to save from an editor, reopen the first row and count provider rows. The alert is set
 * in megabytes and raised by mobile receive bytes that Robolectric's traffic stats report to the
 * scanner. It is deleted from the editor's own menu, not from the list.
 */
package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.DataActivity;
import com.pelvofen.mailapplib.activity.DataEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.alert.DataScanner;
import app.alerts.transfer.provider.AlertContract;

@RunWith(RobolectricTestRunner.class)
public class DataFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dataAlertIsAddedEditedFiredAndDeleted() throws Exception {
        DataActivity list = Robolectric.buildActivity(DataActivity.class).setup().get();
        shadowOf(list).clickMenuItem(IdIds.menu_add);
        DataEditActivity add = Robolectric.buildActivity(DataEditActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ((RadioButton) add.findViewById(R.id.rbn_mb)).setChecked(true);
        ((EditText) add.findViewById(IdIds.edt)).setText("500");
        // Checking the MB button is what stores triggerType 0 below; resetDay is never set in this
        // test, yet it is saved as 1.
        shadowOf(add).clickMenuItem(IdIds.menu_save);
        assertEquals(1, BatteryEditFragmentTest.count(context, AlertContract.DATA_URI,
                "triggerType=0 AND triggerLevel=500 AND resetDay=1"));

        Intent edit = BatteryEditFragmentTest.tapFirstRow(list);
        BatteryEditFragmentTest.editAndSave(DataEditActivity.class, edit, IdIds.edt, "200");
        assertEquals(1, BatteryEditFragmentTest.count(context, AlertContract.DATA_URI, "triggerLevel=200"));

        // the first scan marks the mobile bytes; 150 MB later nothing, 250 MB later the alert
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // The notification count is cumulative across passes, so the expected 0, 0, 1 means only
        // the last scan posted. mb * 1024 * 1024 is int arithmetic: 260 gives 272,629,760 bytes,
        // well inside int range.
        for (int mb : new int[] { 10, 160, 260 }) {
            ShadowTrafficStats.setMobileRxBytes(mb * 1024 * 1024);
            DataScanner.start(context);
            assertEquals(mb == 260 ? 1 : 0, shadowOf(notifications).size());
        }

        // Tapping the first row again gives the edit intent, and the editor's delete item removes
        // the alert, so no rows are left.
        DataEditActivity delete = Robolectric.buildActivity(DataEditActivity.class,
                BatteryEditFragmentTest.tapFirstRow(list)).setup().get();
        shadowOf(delete).clickMenuItem(IdIds.menu_delete);
        assertEquals(0, BatteryEditFragmentTest.count(context, AlertContract.DATA_URI, null));
    }
}
