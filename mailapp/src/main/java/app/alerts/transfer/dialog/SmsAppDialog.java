/*
 * Lists the installed SMS clients below a "prompt me" row and reports the package name of the
 * chosen row, or a cancel, to a listener. Two arrays built together, packages and items, are one
 * element longer than the client list, so row i above 0 stands for client i - 1. The listener
 * receives the empty string for row 0.
 */
package app.alerts.transfer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import app.alerts.transfer.AppUtils;
import app.alerts.transfer.StringIds;

/**
 * Picks the SMS app that alerts open. The first choice, "prompt me", is the empty package name.
 */
public class SmsAppDialog extends DialogFragment {

    /**
     * Set by newInstance or setListener only; after a recreation it is null until set again.
     */
    private Listener listener;

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onAppSelected(DialogFragment dialog, String packageName);
    }

    public static SmsAppDialog newInstance(Listener listener) {
        SmsAppDialog dialog = new SmsAppDialog();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PackageManager pm = requireActivity().getPackageManager();
        // Queried each time the dialog is created.
        List<ResolveInfo> apps = AppUtils.getSmsClients(requireActivity().getApplicationContext());
        // Slot 0 is reserved for the prompt row, hence size + 1; with two clients there are three
        // rows.
        final String[] packages = new String[apps.size() + 1];
        CharSequence[] items = new CharSequence[apps.size() + 1];
        packages[0] = "";
        items[0] = getString(StringIds.prompt_me);
        for (int i = 0; i < apps.size(); i++) {
            packages[i + 1] = apps.get(i).activityInfo.packageName;
            // loadLabel gives the app name that users see, while packages keeps the package name
            // that is reported.
            items[i + 1] = apps.get(i).loadLabel(pm);
        }
        // Cancel calls onCancel itself because a button click dismisses without cancelling.
        return new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.dialog_client_title)
                .setItems(items, (d, which) -> {
                    if (listener != null) {
                        // Row 2 answers the package of apps.get(1); row 0 answers "".
                        listener.onAppSelected(this, packages[which]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> onCancel(d))
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel(this);
        }
    }
}
