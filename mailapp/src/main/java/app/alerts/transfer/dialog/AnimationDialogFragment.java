/*
 * Presents the open animations as a list and reports the chosen index to the listener as the
 * animation code, so the LABELS order must match the codes of popup_animation_open. A cancel goes
 * to onCancel instead. The listener is held in a plain field, so after recreation it is null until
 * setListener runs again, and both callbacks are skipped.
 */
package app.alerts.transfer.dialog;

import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.StringIds;

/**
 * Picks the popup's open animation (setting popup_animation_open): 0 fade, 1 slide left, 2 slide
 * right, 3 slide down, 4 slide up, 5 bounce, 6 zoom, 7 rotate, 8 el loco.
 */
public class AnimationDialogFragment extends ChoiceDialog {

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

    @Override
    int titleId() {
        return StringIds.popup_animation_open;
    }

    @Override
    CharSequence[] labels() {
        return labels(LABELS);
    }

    @Override
    boolean cancelButton() {
        return true;
    }

    @Override
    void onChosen(int which) {
        if (listener != null) {
            // which is passed on unchanged; for example, index 5 is bounce.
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
