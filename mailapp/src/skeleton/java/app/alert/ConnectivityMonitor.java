// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alert;

import android.content.Context;

public class ConnectivityMonitor {
    public ConnectivityMonitor(Context context) {}
    public void addListener(ConnectivityListener listener) { throw new UnsupportedOperationException("skeleton"); }
    public void stop() { throw new UnsupportedOperationException("skeleton"); }
    public void setCallback(ConnectivityListener callback) { throw new UnsupportedOperationException("skeleton"); }
    public void setActiveProfile(int profileId) { throw new UnsupportedOperationException("skeleton"); }

    public interface ConnectivityListener {
        void onConnected();
        void onDisconnected();
    }
}
