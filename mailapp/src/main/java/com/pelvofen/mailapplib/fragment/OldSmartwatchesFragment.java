/*
 * Builds a settings screen from the row helpers of AdvancedFragment, one row per preference key
 * with its default, in the order the rows appear. Each choice row pairs an array of stored int
 * values with labels at the same index. The labels for times come from seconds(), which turns
 * milliseconds into formatted seconds. One row is a plain view rather than a preference: it
 * carries a Runnable tag that opens ConfigureAccessoriesActivity.
 */
package com.pelvofen.mailapplib.fragment;

import android.view.View;

import com.pelvofen.mailapplib.activity.ConfigureAccessoriesActivity;

import app.alerts.transfer.AppUtils.FooterViewBuilder;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;
import app.common.util.ActivityLauncher;

/**
 * Settings of the first-generation smartwatches and accessories: whether alerts go to one, which
 * one (current_accessory: the types of AlertContract.Accessories but Android Wear), its commands,
 * the wait before it is sent to, the MetaWatch vibration and the splitting of long mail.
 */
public class OldSmartwatchesFragment extends AdvancedFragment {

    /**
     * The accessory codes offered are 0 to 6, each labelled through
     * AlertContract.Accessories.Types.getTitleRes.
     */
    private static final int ACCESSORY_TYPES = 7;

    @Override
    protected int getTitle() {
        return StringIds.old_smartwatches;
    }

    @Override
    protected void addRows() {
        addSwitch("show_accessory", false, StringIds.accessory_notifications, StringIds.hint_accessories);
        int[] types = new int[ACCESSORY_TYPES];
        String[] names = new String[ACCESSORY_TYPES];
        for (int i = 0; i < ACCESSORY_TYPES; i++) {
            types[i] = i;
            names[i] = getString(AlertContract.Accessories.Types.getTitleRes(i));
        }
        // The default -1 is none of the codes 0 to 6, so no accessory is shown as chosen until the
        // user picks one.
        addChoice("current_accessory", -1, StringIds.accessory, StringIds.hint_configure_accessories, types, names)
                .setId(IdIds.configure_accessories);
        View commands = FooterViewBuilder.createRow(getActivity(), StringIds.watch_commands, StringIds.hint_command_notes);
        // The row carries its action as a Runnable in its tag rather than as a click listener; the
        // Runnable starts ConfigureAccessoriesActivity.
        commands.setTag((Runnable) () -> ActivityLauncher.start(getActivity(), ConfigureAccessoriesActivity.class));
        sectionAdapter.addView(commands, true);
        // Values are milliseconds. Each label is built from the same number, so index 3 stores
        // 5000 and shows 5000 / 1000f = 5.0 through delay_format.
        addChoice("delay", 0, StringIds.delay, StringIds.hint_delay, new int[] { 0, 1000, 2000, 5000, 10000 },
                seconds(0, 1000, 2000, 5000, 10000));
        addChoice("vibrate", 500, StringIds.vibrate_length, StringIds.hint_vibrate_length,
                new int[] { 250, 500, 1000, 2000 }, seconds(250, 500, 1000, 2000));
        addChoice("pause", 500, StringIds.vibrate_pause, StringIds.hint_vibrate_pause, new int[] { 250, 500, 1000 },
                seconds(250, 500, 1000));
        // The cycle counts need no conversion, so their labels are the digits themselves, in the
        // same order as the values.
        addChoice("cycles", 3, StringIds.vibrate_cycles, StringIds.hint_vibrate_cycles, new int[] { 1, 2, 3, 4, 5 },
                new String[] { "1", "2", "3", "4", "5" });
        addSwitch("split_long_emails", false, StringIds.split_long_emails, StringIds.hint_split_long_emails);
    }

    /**
     * Labels come back in the order of the arguments, so they line up with the value array that
     * addChoice receives beside them.
     */
    private String[] seconds(int... millis) {
        String[] labels = new String[millis.length];
        for (int i = 0; i < millis.length; i++) {
            // Dividing by 1000f keeps fractions: 250 becomes 0.25 before delay_format formats it.
            labels[i] = String.format(getString(StringIds.delay_format), millis[i] / 1000f);
        }
        return labels;
    }
}
