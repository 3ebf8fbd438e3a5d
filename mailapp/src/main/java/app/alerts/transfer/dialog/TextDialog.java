/*
 * Builds a dialog around a single-line EditText that is set up from the arguments, and hands the
 * trimmed text, or a cancel, to a listener. OK gets its click handler only once the dialog is
 * shown, replacing the default handler that would close it, so closing after OK is left to the
 * listener. With no listener, both OK and cancel dismiss the fragment themselves. The editText
 * field links the view made in onCreateDialog to the OK handler.
 */
package app.alerts.transfer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for one line of text. Arguments: "title", "text" (the starting text), "hint" and "type"
 * (an InputType; 0 or none is plain text). OK hands the text to the listener without closing the
 * dialog, so a listener that refuses the text can leave it open; every listener dismisses it.
 */
public class TextDialog extends DialogFragment {

    private Listener listener;
    /**
     * Replaced by each onCreateDialog; the OK handler reads it when clicked.
     */
    private EditText editText;

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onInput(DialogFragment dialog, String text);
    }

    public static TextDialog newInstance(Listener listener) {
        TextDialog dialog = new TextDialog();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments act like an empty bundle: no title, no hint, no starting text and
        // plain text input.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        editText = new EditText(getActivity());
        int type = args.getInt("type", 0);
        // Nonzero InputType flags are used as given, for example TYPE_CLASS_NUMBER for a numeric
        // keyboard; 0 falls back to TYPE_CLASS_TEXT.
        editText.setInputType(type != 0 ? type : InputType.TYPE_CLASS_TEXT);
        editText.setSingleLine(true);
        editText.setHint(args.getString("hint"));
        // Only on first creation: when the dialog is rebuilt from saved state, the starting text
        // is not forced back in.
        if (savedInstanceState == null && args.getString("text") != null) {
            editText.setText(args.getString("text"));
        }
        // The positive button gets a null listener here; its real handler is attached in onShow
        // below.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setView(editText)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // A button click only dismisses, so cancel is routed through onCancel to
                        // reach the listener.
                        onCancel(d);
                    }
                })
                .create();
        // AlertDialog buttons can be fetched only after the dialog is shown, so the handler is
        // attached here. Setting it on the button itself overrides the builder's close-on-click.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    if (listener != null) {
                        // The text is trimmed, so "  abc " arrives as "abc" and blank input as "".
                        // The dialog stays open until the listener dismisses it.
                        listener.onInput(TextDialog.this, editText.getText().toString().trim());
                    } else {
                        // With no one to take the text, the dialog closes instead of staying open
                        // with a dead button.
                        dismiss();
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel(this);
        } else {
            // Without a listener nothing else would close the dialog, so it is dismissed here.
            dismiss();
        }
    }
}
