package app.alerts.transfer.ui;

import androidx.fragment.app.DialogFragment;

/**
 * Base of screens that are added to an activity's container and may also be shown as a dialog.
 */
public class BaseFragment extends DialogFragment {
}
