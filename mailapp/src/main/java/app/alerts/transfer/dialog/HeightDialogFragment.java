/*
 * Offers two popup heights as a ChoiceDialog with a Cancel button and passes the chosen height
 * value to the listener. LABELS and HEIGHTS are parallel arrays: the tapped index picks both the
 * label shown and the value reported.
 */
package app.alerts.transfer.dialog;

import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.StringIds;

/**
 * Picks the popup's height (setting popup_height): -1000 its normal height, -1 the whole screen.
 * Argument: "title".
 */
public class HeightDialogFragment extends ChoiceDialog {

    /**
     * Same order as LABELS: index 0 (normal) gives -1000 and index 1 (fill screen) gives -1.
     */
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

    @Override
    int titleId() {
        return StringIds.popup_height;
    }

    @Override
    CharSequence[] labels() {
        // Resolves the label ids through the base helper at creation time, in LABELS order.
        return labels(LABELS);
    }

    @Override
    boolean cancelButton() {
        // Adds a Cancel button that reports through onCanceled, just as Back does.
        return true;
    }

    @Override
    void onChosen(int which) {
        if (listener != null) {
            // Maps the tapped index to its value, e.g. tapping the second entry reports -1.
            listener.onSelected(this, HEIGHTS[which]);
        }
    }

    @Override
    void onCanceled() {
        if (listener != null) {
            listener.onCancel(this);
        }
    }
}
