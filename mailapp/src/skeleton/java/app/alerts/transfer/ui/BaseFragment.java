// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.ui;

import androidx.fragment.app.DialogFragment;

public class BaseFragment extends DialogFragment {
}
