/*
 * Base for single-choice list dialogs: subclasses supply a title id, the entries and the two
 * outcome callbacks. onCreateDialog asks labels() once and builds either a message or an item
 * list. A tap goes to onChosen with the tapped index, while the optional Cancel button and the
 * framework's cancel both go to onCanceled. Subclasses that map an index back to a value must keep
 * the array labels() returned, because the index refers to that array.
 */
package app.alerts.transfer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A titled list of entries that reports the one tapped, or the cancel (Back or a tap outside). The
 * title is the "title" argument, or the dialog's own when there is none. With no entries it shows
 * the subclass's empty text, if it has one, instead of the list.
 */
abstract class ChoiceDialog extends DialogFragment {

    /**
     * The string resource used as the title when the "title" argument is absent.
     */
    abstract int titleId();

    /**
     * The entries in display order. It is called once per dialog creation, so subclasses may fill
     * their own state here.
     */
    abstract CharSequence[] labels();

    /** The text shown when there is no entry; 0 for none. */
    int emptyTextId() {
        return 0;
    }

    /** Whether the dialog has a Cancel button, which reports the cancel too. */
    boolean cancelButton() {
        return false;
    }

    /** An entry was tapped: which is its index in labels(). */
    abstract void onChosen(int which);

    /**
     * Called for Back, an outside tap or, when cancelButton() is true, the Cancel button.
     */
    abstract void onCanceled();

    /**
     * Turns string resource ids into their texts in the same order, e.g. ids {a, b} give
     * {getString(a), getString(b)}; a call with no ids gives an empty array.
     */
    CharSequence[] labels(int... stringIds) {
        CharSequence[] labels = new CharSequence[stringIds.length];
        for (int i = 0; i < stringIds.length; i++) {
            labels[i] = getString(stringIds[i]);
        }
        return labels;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args == null ? null : args.getString("title");
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(title != null ? title : getString(titleId()));
        CharSequence[] labels = labels();
        // The empty text is used only when the list is empty and a text id exists. An empty list
        // with emptyTextId() 0 falls through to setItems with no entries, so only the title, and
        // Cancel if enabled, show.
        if (labels.length == 0 && emptyTextId() != 0) {
            builder.setMessage(emptyTextId());
        } else {
            // A tap on an item closes the dialog by itself; onChosen gets the index into labels.
            builder.setItems(labels, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onChosen(which);
                }
            });
        }
        if (cancelButton()) {
            // A negative button dismisses rather than cancels, so onCancel below does not also run
            // and onCanceled is reported once.
            builder.setNegativeButton(android.R.string.cancel, (d, which) -> onCanceled());
        }
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Back or an outside tap arrives here; super runs DialogFragment's own cancel handling
        // before the subclass hears of it.
        super.onCancel(dialog);
        onCanceled();
    }
}
