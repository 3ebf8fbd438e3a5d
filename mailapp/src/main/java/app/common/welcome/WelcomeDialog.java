/*
 * onCreateDialog asks the listener to fill the page list, builds a title, a message and an
 * optional button in a plain layout, and shows the current page once the dialog appears. The page
 * index is the only state saved across recreation; the pages and views are rebuilt on every build.
 * Proceed is rewired after showing so that it steps through the pages instead of closing the
 * dialog, and the listener's onDismiss fires only when the welcome really ends.
 */
package app.common.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.alerts.transfer.StringIds;

/**
 * The welcome: pages of a title and a message, shown one at a time. The listener adds the pages
 * when the dialog is built; a page may have a button, which the listener answers. "Proceed" goes
 * to the next page and "Close", or Back, ends the welcome, which the listener hears.
 */
public class WelcomeDialog extends DialogFragment {

    private Listener listener;
    /**
     * Each page is an array of {title, message, button} string resource ids, kept in the order
     * addPage was called.
     */
    private final List<int[]> pages = new ArrayList<>();
    /**
     * Index of the shown page; it is saved and restored, so a rotated dialog reopens on the same
     * page.
     */
    private int page;
    private TextView title;
    private TextView message;
    private Button pageButton;

    public interface Listener {
        void populateWelcome(WelcomeDialog dialog);

        void onGetStartedClick(WelcomeDialog dialog, View view);

        void onDismiss();
    }

    public static WelcomeDialog newInstance(Listener listener) {
        WelcomeDialog dialog = new WelcomeDialog();
        // The listener is kept only in this field, not in the arguments, so a fragment that the
        // system recreates has no listener until setListener is called.
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Adds a page; buttonRes 0 gives the page no button.
     */
    public void addPage(int titleRes, int messageRes, int buttonRes) {
        pages.add(new int[]{titleRes, messageRes, buttonRes});
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cleared first, so that pages added during an earlier build of this instance are not
        // added twice.
        pages.clear();
        if (listener != null) {
            listener.populateWelcome(this);
        }
        if (savedInstanceState != null) {
            page = savedInstanceState.getInt("page");
        }
        Activity activity = getActivity();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16dp converted to pixels, for example 32 at density 2.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        // No bottom padding, since the dialog's buttons come next.
        layout.setPadding(padding, padding, padding, 0);
        title = new TextView(activity);
        title.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
        message = new TextView(activity);
        pageButton = new Button(activity);
        // The page button never moves between pages; what it does is up to the listener.
        pageButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onGetStartedClick(this, v);
            }
        });
        layout.addView(title);
        layout.addView(message);
        layout.addView(pageButton);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(layout)
                .setPositiveButton(StringIds.proceed, null)
                .setNegativeButton(StringIds.close, null)
                .create();
        // The buttons exist only once the dialog is shown. A positive button left with its default
        // handler would close the dialog, so its click listener is replaced with one that steps to
        // the next page.
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> showPage(page + 1));
            showPage(page);
        });
        return dialog;
    }

    private void showPage(int index) {
        // An index past the last page is ignored, and the current page stays shown.
        if (index >= pages.size()) {
            return;
        }
        page = index;
        int[] content = pages.get(index);
        title.setText(content[0]);
        message.setText(content[1]);
        // The page button shows only when the page has one. Below, Proceed shows only while a next
        // page exists: with 3 pages, index 2 gives 2 + 1 < 3, which is false, so Proceed hides on
        // the last page.
        pageButton.setVisibility(content[2] != 0 ? View.VISIBLE : View.GONE);
        if (content[2] != 0) {
            pageButton.setText(content[2]);
        }
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .setVisibility(index + 1 < pages.size() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", page);
    }

    /**
     * The listener hears the welcome end, not the dialog closing with its activity.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        // A rotation dismisses and rebuilds the dialog, so reporting a dismiss while the activity
        // finishes or changes configuration would end the welcome too early.
        if (listener != null && activity != null && !activity.isFinishing()
                && !activity.isChangingConfigurations()) {
            listener.onDismiss();
        }
    }
}
