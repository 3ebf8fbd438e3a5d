/*
 * Offers the nine popup positions as a ChoiceDialog with a Cancel button and reports the tapped
 * index as the position. LABELS is laid out in grid order, so the list index and the position
 * number are the same value and no separate table is needed.
 */
package app.alerts.transfer.dialog;

import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.StringIds;

/**
 * Picks where the popup shows (setting popup_position): a 3×3 grid read row by row, 0 top left to
 * 8 bottom right, 4 the center.
 */
public class PositionDialogFragment extends ChoiceDialog {

    /**
     * The order defines the position numbers: index 3, center_left, is row 1 and column 0, i.e. 3
     * = 1 × 3 + 0.
     */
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

    @Override
    int titleId() {
        return StringIds.popup_position;
    }

    @Override
    CharSequence[] labels() {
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
            // which is the position as it is, e.g. tapping bottom_center gives 7.
            listener.onSelected(this, which);
        }
    }

    @Override
    void onCanceled() {
        if (listener != null) {
            listener.onCancel(this);
        }
    }
}
