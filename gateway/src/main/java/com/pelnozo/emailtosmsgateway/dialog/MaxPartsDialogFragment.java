/*
 * Dialog for editing the maximum number of message parts, prefilled from the "max_message_parts"
 * argument. OK parses the trimmed text and passes it to the listener only when it is a whole
 * number of at least 1. Cancel reports to the listener or, when there is none, dismisses the
 * dialog. Both listener methods receive this fragment, and the dialog stays open after either
 * unless the listener closes it.
 */
package com.pelnozo.emailtosmsgateway.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.ui.BaseDialogFragment;
import com.pelnozo.emailtosmsgateway.R;

public class MaxPartsDialogFragment extends BaseDialogFragment {
    /**
     * Callback for the dialog's buttons.
     */
    public interface MaxPartsDialogListener {
        void onCancel(DialogFragment dialog);

        /**
         * Client clicked OK button.
         */
        void onSave(DialogFragment dialog, int maxParts);
    }

	public static MaxPartsDialogFragment newInstance(MaxPartsDialogListener listener) {
		MaxPartsDialogFragment f = new MaxPartsDialogFragment();
		f.listener = listener;
		return f;
	}

	private static final String TAG = MaxPartsDialogFragment.class.getName();

	private MaxPartsDialogListener listener;

	public MaxPartsDialogFragment() {
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NORMAL, theme = R.style.MailAppFragmentDialog;
        // STYLE_NORMAL keeps the title bar, which onCreateView fills with the dialog title; the
        // fragment-dialog theme sets its look.
        super.setStyle(style, theme);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments must be set before showing: the fallback below covers a missing key but not a
		// missing bundle, which makes getInt throw.
		View view = inflater.inflate(R.layout.dialog_max_message_parts, container, false);
		getDialog().setTitle(R.string.dlg_max_message_parts_title);

        // 6 is the default value
        int maxParts = getArguments().getInt("max_message_parts", 6);

        final EditText partsEdit = view.findViewById(R.id.edt_max_message_parts);
        partsEdit.setText(String.valueOf(maxParts));

        // Hookup listener methods for buttons
        Button button = view.findViewById(R.id.btn_ok);
        button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener == null) {
					Log.e(TAG, "no listener");
					return;
				}

                String strMaxParts = partsEdit.getText().toString().trim();
                // Bad input is ignored without notice. "abc", an empty field or "99999999999"
                // throws NumberFormatException, which is caught and printed; "0" or "-2" parses
                // but fails the check. Either way onSave is not called and the dialog stays open.
                // Example: " 12 " trims to "12" and reports 12.
                try {
                    int maxParts = Integer.parseInt(strMaxParts);
                    if (maxParts >= 1) {
                        listener.onSave(MaxPartsDialogFragment.this, maxParts);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
			}
		});

        button = view.findViewById(R.id.btn_cancel);
        button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// With no listener, cancel falls back to dismiss(). Any exception from it is only
				// logged.
				if (listener == null) {
					Log.w(TAG, "no listener");
					try {
                        dismiss();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
					return;
				}

				listener.onCancel(MaxPartsDialogFragment.this);
			}
		});

		return view;
	}
}
