package app.alerts.transfer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.StringIds;

/**
 * Picks the popup's height (setting popup_height): -1000 its normal height, -1 the whole screen.
 * Argument: "title".
 */
public class HeightDialogFragment extends DialogFragment {

    private static final int[] HEIGHTS = { -1000, -1 };
    private static final int[] LABELS = { StringIds.normal, StringIds.fill_screen };

    private Listener listener;

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onSelected(DialogFragment dialog, int height);
    }

    public static HeightDialogFragment newInstance(Listener listener) {
        HeightDialogFragment dialog = new HeightDialogFragment();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] items = new CharSequence[LABELS.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = getString(LABELS[i]);
        }
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args != null ? args.getString("title") : null)
                .setItems(items, (d, which) -> {
                    if (listener != null) {
                        listener.onSelected(this, HEIGHTS[which]);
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
