/*
 * Dialog for entering an alias and a phone number, prefilled from the "alias" and "phone_number"
 * argument strings. The OK button passes both trimmed texts to the listener given to newInstance.
 * Cancel calls the listener's onCancel, or dismisses the dialog itself when there is no listener.
 * The dialog does not dismiss itself on save; closing it then is up to the listener.
 */
package com.pelnozo.emailtosmsgateway.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.ui.BaseDialogFragment;
import com.pelnozo.emailtosmsgateway.R;

public class AliasDialogFragment extends BaseDialogFragment {
    /**
     * Callback for the dialog's buttons.
     */
    public interface AliasDialogListener {

        /**
         * Called from Cancel. While a listener is present the dialog does not dismiss itself, so
         * the implementation has to.
         */
        void onCancel(DialogFragment dialog);

        /**
         * Client clicked OK button.
         */
        void onSave(DialogFragment dialog, String alias, String phoneNumber);
    }

	private static final String TAG = AliasDialogFragment.class.getName();

    /**
     * The listener is kept only in a field, not in the arguments. A fragment the system re-creates
     * through the empty constructor therefore has a null listener, and both buttons take their
     * no-listener paths.
     */
    public static AliasDialogFragment newInstance(AliasDialogListener listener) {
        AliasDialogFragment f = new AliasDialogFragment();
        f.listener = listener;
        return f;
    }

    private AliasDialogListener listener;

    public AliasDialogFragment() {
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        // Asks for the soft keyboard to be shown whenever the dialog window gets input focus.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        super.onActivityCreated(savedInstanceState);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme; only the title bar is removed.
        int style = DialogFragment.STYLE_NO_TITLE, theme = 0;
        setStyle(style, theme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_alias, container, false);

        // Arguments must be set before showing, since getString on a null bundle throws. A missing
        // key gives null, which leaves that field empty.
        Bundle bundle = getArguments();
        String alias = bundle.getString("alias");
        String phoneNumber = bundle.getString("phone_number");

        final EditText aliasEdit = view.findViewById(R.id.edt_alias);
        aliasEdit.setText(alias);

        final EditText phoneEdit = view.findViewById(R.id.edt_phone_number);
        phoneEdit.setText(phoneNumber);

        // Hookup listener methods for buttons
        Button button = view.findViewById(R.id.btn_ok);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (listener == null) {
                    Log.e(TAG, "no listener");
                    return;
                }

                // Both values are trimmed, so a field of only spaces arrives as an empty string;
                // no other check is made here.
                String alias = aliasEdit.getText().toString().trim();
                String phoneNumber = phoneEdit.getText().toString().trim();
                listener.onSave(AliasDialogFragment.this, alias, phoneNumber);
            }
        });

        button = view.findViewById(R.id.btn_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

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

                listener.onCancel(AliasDialogFragment.this);
            }
        });

		return view;
	}
}
