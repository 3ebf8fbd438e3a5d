package app.alerts.transfer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.StringIds;

/**
 * Picks the popup's open animation (setting popup_animation_open): 0 fade, 1 slide left, 2 slide
 * right, 3 slide down, 4 slide up, 5 bounce, 6 zoom, 7 rotate, 8 el loco.
 */
public class AnimationDialogFragment extends DialogFragment {

    private static final int[] LABELS = { StringIds.fade_in, StringIds.slide_left, StringIds.slide_right,
            StringIds.slide_down, StringIds.slide_up, StringIds.bounce, StringIds.zoom, StringIds.rotate,
            StringIds.el_loco };

    private Listener listener;

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onSelected(DialogFragment dialog, int animation);
    }

    public static AnimationDialogFragment newInstance(Listener listener) {
        AnimationDialogFragment dialog = new AnimationDialogFragment();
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
                .setTitle(StringIds.popup_animation_open)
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
