// Stand-in for the colour picker dialog of net.margaritov.preference.colorpicker (not served): red,
// green and blue sliders under the old and new colours; OK reports the new colour.
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPickerDialog extends Dialog {

    private static final String[] CHANNELS = {"Red", "Green", "Blue"};

    private int color;
    private OnColorChangedListener listener;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        color = initialColor;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout swatches = new LinearLayout(context);
        View oldColor = new View(context);
        oldColor.setBackgroundColor(initialColor);
        final View newColor = new View(context);
        newColor.setBackgroundColor(initialColor);
        swatches.addView(oldColor, new LinearLayout.LayoutParams(0, 3 * pad, 1));
        swatches.addView(newColor, new LinearLayout.LayoutParams(0, 3 * pad, 1));
        root.addView(swatches);

        for (int i = 0; i < CHANNELS.length; i++) {
            final int shift = 16 - 8 * i;
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = new TextView(context);
            label.setText(CHANNELS[i]);
            label.setMinWidth(4 * pad);
            SeekBar slider = new SeekBar(context);
            slider.setContentDescription(CHANNELS[i]);
            slider.setMax(255);
            slider.setProgress((initialColor >> shift) & 0xff);
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only the byte of this channel is replaced, so the alpha of initialColor
                    // passes through unchanged; the library's dialog picks by hue, saturation and
                    // value and can edit alpha too when its alpha slider is shown.
                    color = (color & ~(0xff << shift)) | (progress << shift);
                    newColor.setBackgroundColor(color);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            row.addView(label);
            row.addView(slider, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            root.addView(row);
        }

        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onColorChanged(color);
                }
                dismiss();
            }
        });
        root.addView(ok);
        setContentView(root);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public interface OnColorChangedListener {

        void onColorChanged(int color);
    }
}
