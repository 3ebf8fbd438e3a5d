/*
 * Edits one popup style while keeping every setting in a PopupModel that the controls write into
 * as they change. onCreate reads the row through the content resolver, then lets a saved instance
 * state replace it, so edits survive recreation of the screen. onCreateView binds each control to
 * one model field through a small Setter lambda. Nothing reaches the provider until onPause, which
 * writes the whole model and the name back to the same row. Preview passes the current model to
 * PopupActivity as a Parcelable, so it shows edits that have not been written yet.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.PopupActivity;

import app.alerts.transfer.ExtraKeys;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;
import app.common.util.ActivityLauncher;
import app.views.util.DimensionUtil;

/**
 * Edits one popup style, the popups row whose _id comes as the argument ExtraKeys.ID: its name,
 * background image and transparency, corners, colours, text sizes and command buttons. The row is
 * written when the screen pauses. Preview opens the popup with a sample message in this style.
 */
public class PopupEditorFragment extends Fragment {

    /** The built-in backgrounds, AlertContract.Backgrounds 0 to 15. */
    private static final int BACKGROUND_COUNT = 16;
    /**
     * The index in this array is the stored size value. The model's default of 3 shows
     * SIZE_LABELS[3], medium; the spinner keeps stored values in 0 to 6.
     */
    private static final int[] SIZE_LABELS = { StringIds.smallest, StringIds.very_small, StringIds.small,
            StringIds.medium, StringIds.large, StringIds.very_large, StringIds.largest };
    /**
     * Sixteen colours; the picker grid has four columns, so it shows four rows of four.
     */
    private static final int[] PALETTE = { 0xFFFFFFFF, 0xFFDDDDDD, 0xFF9E9E9E, 0xFF424242, 0xFF000000,
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5, 0xFF2196F3, 0xFF33B5E5, 0xFF009688, 0xFF4CAF50,
            0xFFFFEB3B, 0xFFFF9800, 0xFF795548 };

    /**
     * Null when no ID argument is given; String.valueOf then puts the text "null" into the
     * selection arguments of both the query and the update.
     */
    private String popupId;
    /**
     * The style's name, the row's desc column. onPause refreshes it from the text field, because
     * that field has no listener.
     */
    private String description;
    private PopupModel model;
    /**
     * Kept so that onPause can read the name field and the bind helpers can find their views.
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        popupId = getArguments() != null ? getArguments().getString(ExtraKeys.ID) : null;
        model = new PopupModel();
        // try-with-resources closes the cursor. When no row matches, the model keeps its defaults
        // and description stays null.
        try (Cursor cursor = requireActivity().getContentResolver().query(AlertContract.POPUP_URI, null,
                "_id=?", new String[] { String.valueOf(popupId) }, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                description = cursor.getString(cursor.getColumnIndex("desc"));
                model.read(cursor);
            }
        }
        // The saved state replaces the row just read; the query still runs each time, but its
        // result is discarded.
        if (savedInstanceState != null) {
            model = savedInstanceState.getParcelable("model");
            description = savedInstanceState.getString("desc");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_popup_editor, container, false);
        EditText desc = rootView.findViewById(R.id.edt_popup_desc);
        desc.setText(description);
        bindBackgrounds();
        SeekBar transparency = rootView.findViewById(R.id.skb_transparency);
        // The progress is set before the listener is attached, so filling in the stored value does
        // not write back to the model.
        transparency.setProgress(model.bgTransparency);
        transparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change is written to the model at once, so the next onPause or preview
                // sees it.
                model.bgTransparency = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        CheckBox corners = rootView.findViewById(R.id.chk_corners);
        corners.setChecked(model.corners);
        corners.setOnCheckedChangeListener((button, checked) -> model.corners = checked);
        // The position in the label array is the stored value: 0 flat buttons, 1 minimal buttons.
        // The model's default is 1.
        bindSpinner(R.id.spn_button_row_style, new int[] { StringIds.flat_buttons, StringIds.minimal_buttons },
                model.buttonRowStyle, value -> model.buttonRowStyle = value);
        // Stored button styles: 0 text, 1 icons, 2 text with icons.
        bindSpinner(R.id.spn_button_style, new int[] { StringIds.popup_command_style_text,
                StringIds.popup_command_style_icons, StringIds.popup_command_style_text_icons },
                model.buttonStyle, value -> model.buttonStyle = value);
        // All three text sizes share SIZE_LABELS, so they share the range 0 to 6.
        bindSpinner(R.id.spn_sender_text_size, SIZE_LABELS, model.senderTextSize, value -> model.senderTextSize = value);
        bindSpinner(R.id.spn_subject_text_size, SIZE_LABELS, model.subjectTextSize, value -> model.subjectTextSize = value);
        bindSpinner(R.id.spn_message_text_size, SIZE_LABELS, model.messageTextSize, value -> model.messageTextSize = value);
        // Each colour row reuses the same palette dialog and writes its choice through its own
        // Setter.
        bindColour(R.id.lyt_button_color, model.buttonColor, value -> model.buttonColor = value);
        bindColour(R.id.lyt_button_text_color, model.buttonTextColor, value -> model.buttonTextColor = value);
        bindColour(R.id.lyt_separator_color, model.separatorColor, value -> model.separatorColor = value);
        bindColour(R.id.lyt_sender_text_color, model.senderTextColor, value -> model.senderTextColor = value);
        bindColour(R.id.lyt_subject_text_color, model.subjectTextColor, value -> model.subjectTextColor = value);
        bindColour(R.id.lyt_message_text_color, model.messageTextColor, value -> model.messageTextColor = value);
        rootView.findViewById(R.id.btn_preview).setOnClickListener(v -> preview());
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(StringIds.popup_editor);
    }

    /**
     * Saves the model and the name under the same keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("model", model);
        outState.putString("desc", description);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The name is the only setting with no listener, so it has to be read from its field here,
        // before the row is written.
        description = ((EditText) rootView.findViewById(R.id.edt_popup_desc)).getText().toString();
        // The model's columns and the name go out in one update, keyed by the same _id the row was
        // read with.
        ContentValues values = model.values();
        values.put("desc", description);
        // Only an update: when no row has this _id, the edits are not stored anywhere.
        requireActivity().getContentResolver().update(AlertContract.POPUP_URI, values, "_id=?",
                new String[] { String.valueOf(popupId) });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing the activity pauses this fragment, so the row is written on the way out.
        if (item.getItemId() == android.R.id.home) {
            requireActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Opens the popup on a sample message in the style as edited (id -1: every command closes it). */
    private void preview() {
        Bundle extras = new Bundle();
        extras.putInt("notification_info_id", -1);
        // The extras stand for a message with no real notification behind it; the sample texts
        // come from string resources.
        extras.putInt("type", 0);
        extras.putString("sender", getString(StringIds.popup_editor_sample_sender));
        extras.putString("subject", getString(StringIds.popup_editor_sample_subject));
        extras.putString("body", getString(StringIds.popup_editor_sample_message));
        // The model travels as a Parcelable, so the preview shows the edits as they stand now.
        extras.putParcelable("model", model);
        ActivityLauncher.start(requireActivity(), PopupActivity.class, extras);
    }

    private void bindBackgrounds() {
        final LinearLayout backgrounds = rootView.findViewById(R.id.lyt_backgrounds);
        // Each thumbnail is a 64 dp square with 4 dp padding, converted to pixels for the current
        // screen.
        int size = DimensionUtil.dpToPx(requireActivity(), 64.0F);
        int padding = DimensionUtil.dpToPx(requireActivity(), 4.0F);
        for (int i = 0; i < BACKGROUND_COUNT; i++) {
            // A final copy of the loop index, for the click lambda to capture.
            final int index = i;
            ImageView image = new ImageView(requireActivity());
            image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            image.setPadding(padding, padding, padding, padding);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageResource(AlertContract.Backgrounds.drawableId(i));
            image.setOnClickListener(v -> {
                // A built-in background is stored as its index in text with type 0; tapping the
                // sixth image stores "5". markBackground then frames it.
                model.bgFile = Integer.toString(index);
                model.bgFileType = 0;
                markBackground(backgrounds);
            });
            backgrounds.addView(image);
        }
        // Frames the background the model held on load. A bgFile that is not "0" to "15" frames no
        // thumbnail.
        markBackground(backgrounds);
    }

    /** The chosen background is framed. */
    private void markBackground(LinearLayout backgrounds) {
        for (int i = 0; i < backgrounds.getChildCount(); i++) {
            // The child index stands for the background index only while these images are the
            // layout's only children, added in index order.
            boolean chosen = Integer.toString(i).equals(model.bgFile);
            backgrounds.getChildAt(i).setBackgroundColor(chosen ? 0xFF33B5E5 : Color.TRANSPARENT);
        }
    }

    /**
     * Fills one spinner from string resources and sends each selected position to the setter, so
     * the position is the stored value.
     */
    private void bindSpinner(int viewId, int[] labels, int value, final Setter setter) {
        String[] items = new String[labels.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = getString(labels[i]);
        }
        Spinner spinner = rootView.findViewById(viewId);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireActivity(),
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Clamps the stored value into the label range: 9 with seven labels selects 6, and -1
        // selects 0. A clamped value reaches the model only when the selection callback reports
        // it.
        spinner.setSelection(Math.max(0, Math.min(value, items.length - 1)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position goes straight into the model; there is no mapping between positions
                // and stored values.
                setter.set(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** A colour row: its label, then a swatch of the colour; a tap offers the palette. */
    private void bindColour(int rowId, int colour, final Setter setter) {
        ViewGroup row = rootView.findViewById(rowId);
        // The layout must keep the label as the row's first child and the swatch as its second.
        final View swatch = row.getChildAt(1);
        swatch.setBackgroundColor(colour);
        row.setOnClickListener(v -> {
            // The grid and the dialog are built anew on each tap: 48 dp cells with 6 dp margins,
            // four to a row.
            GridLayout grid = new GridLayout(requireActivity());
            grid.setColumnCount(4);
            int size = DimensionUtil.dpToPx(requireActivity(), 48.0F);
            int margin = DimensionUtil.dpToPx(requireActivity(), 6.0F);
            // The dialog is created before the cells so their listeners can capture it and dismiss
            // it.
            final AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                    .setTitle(StringIds.dialog_color_picker)
                    .setMessage(StringIds.press_color_to_apply)
                    .setView(grid)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            for (final int choice : PALETTE) {
                View cell = new View(requireActivity());
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = size;
                params.height = size;
                params.setMargins(margin, margin, margin, margin);
                cell.setLayoutParams(params);
                cell.setBackgroundColor(choice);
                cell.setOnClickListener(c -> {
                    // The model and the swatch change together. Cancel or a tap outside leaves
                    // both unchanged.
                    setter.set(choice);
                    swatch.setBackgroundColor(choice);
                    dialog.dismiss();
                });
                grid.addView(cell);
            }
            dialog.show();
        });
    }

    /**
     * Lets one bind helper write into any int field of the model through a lambda.
     */
    private interface Setter {
        void set(int value);
    }

    /**
     * The look of a popup: the columns of a popups row of the same names. A new model has the
     * look of the default style, so a popup with no style row still shows.
     */
    public static class PopupModel implements Parcelable {
        /**
         * Reads in the same order that writeToParcel writes: the bgFile string, then the int
         * array.
         */
        public static final Creator<PopupModel> CREATOR = new Creator<PopupModel>() {
            @Override
            public PopupModel createFromParcel(Parcel source) {
                PopupModel model = new PopupModel();
                model.bgFile = source.readString();
                // setInts reads fourteen positions, so the array must have the length that ints()
                // gives.
                model.setInts(source.createIntArray());
                return model;
            }

            @Override
            public PopupModel[] newArray(int size) {
                return new PopupModel[size];
            }
        };

        /**
         * The background index in text, the same form that bindBackgrounds stores.
         */
        public String bgFile = "0";
        public int bgFileType = 0;
        public int bgTransparency = 255;
        public int buttonColor = 0xFF424242;
        public int buttonTextColor = 0xFFFFFFFF;
        public int separatorColor = 0xFF33B5E5;
        public int subjectTextColor = 0xFFFFFFFF;
        /**
         * The three text sizes are indexes into SIZE_LABELS; 3 is medium.
         */
        public int subjectTextSize = 3;
        public int messageTextColor = 0xFFDDDDDD;
        public int messageTextSize = 3;
        public int senderTextColor = 0xFFFFFFFF;
        public int senderTextSize = 3;
        /**
         * An index into the button-row spinner; 1 is minimal buttons.
         */
        public int buttonRowStyle = 1;
        public int buttonStyle = 0;
        public boolean corners = true;

        public PopupModel() {
        }

        /**
         * The order here, COLUMNS and setInts must stay the same, since the Parcel and the
         * database both carry the fields by position. corners is stored as 1 or 0.
         */
        private int[] ints() {
            return new int[] { bgFileType, bgTransparency, buttonColor, buttonTextColor, separatorColor,
                    subjectTextColor, subjectTextSize, messageTextColor, messageTextSize, senderTextColor,
                    senderTextSize, buttonRowStyle, buttonStyle, corners ? 1 : 0 };
        }

        /**
         * Column names in the positions of ints(), so read() and values() pair each name with the
         * right field.
         */
        private static final String[] COLUMNS = { "bg_file_type", "bg_transparency", "button_color",
                "button_text_color", "separator_color", "subject_text_color", "subject_text_size",
                "message_text_color", "message_text_size", "sender_text_color", "sender_text_size",
                "button_row_style", "button_style", "corners" };

        private void setInts(int[] ints) {
            bgFileType = ints[0];
            bgTransparency = ints[1];
            buttonColor = ints[2];
            buttonTextColor = ints[3];
            separatorColor = ints[4];
            subjectTextColor = ints[5];
            subjectTextSize = ints[6];
            messageTextColor = ints[7];
            messageTextSize = ints[8];
            senderTextColor = ints[9];
            senderTextSize = ints[10];
            buttonRowStyle = ints[11];
            buttonStyle = ints[12];
            // Only exactly 1 counts as true, so any other stored number turns corners off.
            corners = ints[13] == 1;
        }

        /** Takes the columns of the cursor's row. */
        void read(Cursor cursor) {
            bgFile = cursor.getString(cursor.getColumnIndex("bg_file"));
            int[] ints = new int[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) {
                // Collects the columns in COLUMNS order, which is the order setInts expects.
                ints[i] = cursor.getInt(cursor.getColumnIndex(COLUMNS[i]));
            }
            setInts(ints);
        }

        /** The model as the columns of a popups row. */
        ContentValues values() {
            ContentValues values = new ContentValues();
            // bg_file goes in apart from the ints because it is the only text field.
            values.put("bg_file", bgFile);
            int[] ints = ints();
            for (int i = 0; i < COLUMNS.length; i++) {
                values.put(COLUMNS[i], ints[i]);
            }
            return values;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must mirror createFromParcel: the string first, then the ints.
            dest.writeString(bgFile);
            dest.writeIntArray(ints());
        }
    }
}
