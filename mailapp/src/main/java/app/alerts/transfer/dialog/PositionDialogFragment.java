package app.alerts.transfer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.StringIds;

/**
 * Picks where the popup shows (setting popup_position): a 3×3 grid read row by row, 0 top left to
 * 8 bottom right, 4 the center.
 */
public class PositionDialogFragment extends DialogFragment {

    private static final int[] LABELS = { StringIds.top_left, StringIds.top_center, StringIds.top_right,
            StringIds.center_left, StringIds.center, StringIds.center_right, StringIds.bottom_left,
            StringIds.bottom_center, StringIds.bottom_right };

    private Listener listener;

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onSelected(DialogFragment dialog, int position);
    }

    public static PositionDialogFragment newInstance(Listener listener) {
        PositionDialogFragment dialog = new PositionDialogFragment();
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
        return new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.popup_position)
                .setItems(items, (d, which) -> {
                    if (listener != null) {
                        listener.onSelected(this, which);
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
