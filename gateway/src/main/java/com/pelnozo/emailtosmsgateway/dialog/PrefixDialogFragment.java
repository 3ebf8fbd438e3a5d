/*
 * Dialog for editing a prefix, prefilled from the "prefix" argument. OK hands the trimmed text,
 * which may be empty, to the listener from newInstance. Cancel calls the listener's onCancel or,
 * when there is no listener, dismisses the dialog. The listener lives only in a field, so after
 * the system re-creates the fragment the buttons fall back to their no-listener paths.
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

public class PrefixDialogFragment extends BaseDialogFragment {
    /**
     * Callback for the dialog's buttons.
     */
    public interface PrefixDialogListener {
        void onCancel(DialogFragment dialog);

        /**
         * Client clicked OK button.
         */
        void onSave(DialogFragment dialog, String prefix);
    }

	public static PrefixDialogFragment newInstance(PrefixDialogListener listener) {
		PrefixDialogFragment f = new PrefixDialogFragment();
		f.listener = listener;
		return f;
	}

	private static final String TAG = PrefixDialogFragment.class.getName();

	private PrefixDialogListener listener;

	public PrefixDialogFragment() {
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NORMAL, theme = R.style.MailAppFragmentDialog;
        // STYLE_NORMAL keeps the title bar, which onCreateView fills with a fixed text.
        super.setStyle(style, theme);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_prefix, container, false);
		getDialog().setTitle("Enter Prefix");

        // Arguments are required: a missing bundle makes getString throw, while a missing key just
        // leaves the field empty.
        Bundle bundle = getArguments();
        String prefix = bundle.getString("prefix");

        final EditText prefixEdit = view.findViewById(R.id.edt_prefix);
        prefixEdit.setText(prefix);

        // Hookup listener methods for buttons
        Button button = view.findViewById(R.id.btn_ok);
        button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener == null) {
					Log.e(TAG, "no listener");
					return;
				}

                // Trimming turns input of only spaces into an empty prefix, which is still passed
                // on; any check is left to the listener.
                String prefix = prefixEdit.getText().toString().trim();
                listener.onSave(PrefixDialogFragment.this, prefix);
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

				listener.onCancel(PrefixDialogFragment.this);
			}
		});

		return view;
	}
}
