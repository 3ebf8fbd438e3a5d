/*
 * Test helper that builds MainActivity the way the tests need it and reaches into its pager tabs
 * and dialogs. start writes the preferences that mark the start-up dialogs as seen, then hands
 * over to startFresh. startFresh grants the phone-state permission, runs the full activity
 * lifecycle and drains pending work. tab, dialog and type act on an activity that has already
 * started.
 */
package com.pelvofen.mailapplib.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.alerts.transfer.IdIds;
import app.launch.Ui;

/** Test helper: the main screen as a returning user sees it, its tabs and dialogs. */
public final class MainScreen {
    private MainScreen() {}

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone-state permission given, so that the start asks for none. */
    public static ActivityController<MainActivity> startFresh() {
        // Granted before setup, because the permission check happens during the start the
        // controller runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Ui.idle();
        return controller;
    }

    /** The start-up dialogs already seen: welcome, what's new and the battery warning. */
    public static ActivityController<MainActivity> start() {
        // apply updates the in-memory preferences at once, so the activity built right after reads
        // these values.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("show_welcome", false)
                .putInt("show_upgrade", Integer.MAX_VALUE)
                .putBoolean("show_battery_optimizations_warning", false).apply();
        return startFresh();
    }

    /** The fragment of a page (0 settings, 1 alert profiles, 2 history), shown first. */
    @SuppressWarnings("unchecked")
    public static <T extends ListFragment> T tab(MainActivity activity, int page) {
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(IdIds.pgr);
        // Selecting the page and draining work first makes the pager create the fragment before it
        // is looked up.
        pager.setCurrentItem(page);
        Ui.idle();
        // The tag follows the FragmentPagerAdapter pattern android:switcher:<pager id>:<position>.
        // The cast is unchecked, so a wrong T fails only where the caller uses the result.
        return (T) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + IdIds.pgr + ":" + page);
    }

    /** The dialog of the dialog fragment shown under tag, or null. */
    public static Dialog dialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A tag with no fragment gives null rather than an exception.
        return fragment == null ? null : fragment.getDialog();
    }

    /** Types into the dialog's text field. */
    public static void type(Dialog dialog, String text) {
        // Only the first EditText found in the dialog's view tree is filled.
        editText(dialog.getWindow().getDecorView()).setText(text);
    }

    /**
     * Depth-first search in child order. It returns the first EditText found, or null when the
     * tree has none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
