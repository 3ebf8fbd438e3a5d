// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package e.d.a.scan;

import android.content.Context;

public class AccountManager2 {
    public AccountManager2(Context context, Listener listener) {}
    public void open() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isOpen() { throw new UnsupportedOperationException("skeleton"); }
    public void refresh() { throw new UnsupportedOperationException("skeleton"); }
    public void refreshAll() { throw new UnsupportedOperationException("skeleton"); }
    public void reset() { throw new UnsupportedOperationException("skeleton"); }
    public void cancelScans() { throw new UnsupportedOperationException("skeleton"); }
    public void cancelPendingScans() { throw new UnsupportedOperationException("skeleton"); }
    public void startScan(boolean isDelayed) { throw new UnsupportedOperationException("skeleton"); }
    public boolean isScanning() { throw new UnsupportedOperationException("skeleton"); }
    public void shutdown() { throw new UnsupportedOperationException("skeleton"); }

    public interface Listener {
        void onAccountEvent(int type);
    }
}
