/*
 * Shows a SeekBar with a text readout in seconds and reports the raw slider value on OK. The
 * change listener keeps the readout in step with the slider. The readout is also set once after
 * the first setProgress, because that call fires no update when the value does not change. OK,
 * Cancel, Back and an outside tap all reach the listener, which every path uses without a null
 * check.
 */
package app.alerts.transfer.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.StringIds;

/**
 * A slider for a length of time in tenths of a second. Arguments: "title", "Slider" (the start
 * value) and "totalProgress" (the largest value).
 */
public class LedDialogFragment extends DialogFragment {

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onSelected(DialogFragment dialog, int progressTenths);
    }

    private Listener listener;

    public static LedDialogFragment newInstance(Listener listener) {
        LedDialogFragment dialog = new LedDialogFragment();
        dialog.listener = listener;
        return dialog;
    }

    /** The listener is not kept over a recreation: the owner sets it again. */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final TextView value = new TextView(getActivity());
        final SeekBar slider = new SeekBar(getActivity());
        // The maximum is set first so the start value below is not clamped to SeekBar's default
        // maximum of 100; with totalProgress 300 and Slider 250, the other order would start at
        // 100.
        slider.setMax(args.getInt("totalProgress"));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress counts tenths, so 25 is shown as 2.5 through the format_secs string.
                value.setText(getString(StringIds.format_secs, progress / 10.0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Set after the listener is attached, so a changed value updates the readout.
        slider.setProgress(args.getInt("Slider"));
        // Needed because setProgress does not call the listener when the value is unchanged, e.g.
        // a start value of 0.
        value.setText(getString(StringIds.format_secs, slider.getProgress() / 10.0));

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, with no bottom padding.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(value);
        layout.addView(slider);

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports the raw value in tenths, e.g. 25 for 2.5 s.
                        listener.onSelected(LedDialogFragment.this, slider.getProgress());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Cancel button dismisses rather than cancels, so onCancel below does
                        // not also fire and the listener hears one cancel.
                        listener.onCancel(LedDialogFragment.this);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back and outside taps arrive here; the listener must have been set again after a
        // recreation, because it is used without a null check.
        super.onCancel(dialog);
        listener.onCancel(this);
    }
}
