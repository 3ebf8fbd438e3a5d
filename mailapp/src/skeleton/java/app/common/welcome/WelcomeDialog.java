// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.common.welcome;

import android.app.DialogFragment;
import android.view.View;

public class WelcomeDialog extends DialogFragment {
    public static WelcomeDialog newInstance(Listener listener) { throw new UnsupportedOperationException("skeleton"); }
    public void setListener(Listener listener) { throw new UnsupportedOperationException("skeleton"); }
    public void addPage(int titleRes, int messageRes, int buttonRes) { throw new UnsupportedOperationException("skeleton"); }

    public interface Listener {
        void populateWelcome(WelcomeDialog dialog);
        void onGetStartedClick(WelcomeDialog dialog, View view);
        void onDismiss();
    }
}
