/*
 * Builds a one-message AlertDialog with an OK button, which only closes it, and a release-notes
 * button that starts ReleaseNotesActivity through ActivityLauncher. It keeps no state and takes no
 * arguments or listener.
 */
package app.alerts.transfer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pelvofen.mailapplib.activity.ReleaseNotesActivity;

import app.alerts.transfer.StringIds;
import app.common.util.ActivityLauncher;

/**
 * Shown once after the app is updated: says what is new and offers the release notes.
 */
public class UpgradeDialogs extends DialogFragment {

    public static DialogFragment newInstance() {
        return new UpgradeDialogs();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The neutral button also closes the dialog after starting the activity; requireActivity
        // throws if the fragment is already detached.
        return new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.app_name)
                .setMessage(StringIds.upgrade_courtesey_note)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(StringIds.release_notes,
                        (d, which) -> ActivityLauncher.start(requireActivity(), ReleaseNotesActivity.class))
                .create();
    }
}
