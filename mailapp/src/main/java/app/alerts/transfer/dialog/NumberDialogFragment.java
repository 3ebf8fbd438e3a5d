/*
 * Builds an edit field and an optional check box from the arguments and reports the trimmed text
 * on OK. When the check box is shown, checking it disables the field, and the field's enabled
 * state follows the box from the start. The listener's runtime type picks the callback: a Listener
 * gets onValueEntered with the box's state, and any other BaseListener gets onTextEntered. Cancel,
 * Back and outside taps report onCancel, and a null listener silences everything.
 */
package app.alerts.transfer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for a number, with an optional check box such as "unlimited" that stands for any number.
 * Arguments: "title", "text", "hint", "type" (an InputType), "checked" and "check_string_id" (the
 * check box's label; 0 or none shows no check box). OK gives a Listener the text and the check
 * box, and a BaseListener only the text.
 */
public class NumberDialogFragment extends DialogFragment {

    /**
     * Declared as BaseListener; OK tests for the wider Listener when it is pressed.
     */
    private BaseListener listener;

    public interface BaseListener {
        void onCancel(DialogFragment dialog);

        void onTextEntered(DialogFragment dialog, String text);
    }

    /**
     * Because it extends BaseListener, a Listener must also implement onTextEntered, although OK
     * never calls that for a Listener.
     */
    public interface Listener extends BaseListener {
        void onValueEntered(DialogFragment dialog, String value, boolean unlimited);
    }

    public static NumberDialogFragment newInstance(BaseListener listener) {
        NumberDialogFragment dialog = new NumberDialogFragment();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(BaseListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText editText = new EditText(getActivity());
        // Defaults to TYPE_CLASS_NUMBER; a caller can pass another InputType through "type".
        editText.setInputType(args.getInt("type", InputType.TYPE_CLASS_NUMBER));
        editText.setHint(args.getString("hint"));
        editText.setText(args.getString("text"));
        layout.addView(editText);
        // Created even when it is not shown, so OK can always read isChecked; a box that is not
        // shown stays unchecked and reports false.
        final CheckBox check = new CheckBox(getActivity());
        int checkText = args.getInt("check_string_id", 0);
        if (checkText != 0) {
            check.setText(checkText);
            check.setChecked(args.getBoolean("checked", false));
            // The starting state matches the box, e.g. "checked" true starts with the field
            // disabled.
            editText.setEnabled(!check.isChecked());
            check.setOnCheckedChangeListener((button, checked) -> editText.setEnabled(!checked));
            layout.addView(check);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    // Trimmed, so " 12 " becomes "12"; the text is passed even when the box is
                    // checked and the field is disabled.
                    String text = editText.getText().toString().trim();
                    // instanceof is false for null, so the else branch needs its own null test.
                    if (listener instanceof Listener) {
                        ((Listener) listener).onValueEntered(this, text, check.isChecked());
                    } else if (listener != null) {
                        listener.onTextEntered(this, text);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> onCancel(d))
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            // Reached from the Cancel button directly as well as from Back and outside taps.
            listener.onCancel(this);
        }
    }
}
