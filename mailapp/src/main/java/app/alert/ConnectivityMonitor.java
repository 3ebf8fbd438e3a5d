/*
 * Registers one network callback on the first addListener and passes its onAvailable and onLost on
 * to every listener in the list. stop clears the listeners and unregisters the callback, after
 * which the next addListener registers a new one. The active profile is written to the default
 * preferences under active_profile_id, which SmsScanner reads with 1 as its default.
 */
package app.alert;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.alerts.transfer.log.Logger;

/**
 * Tells its listeners when the device gains or loses a network (watched from the first listener
 * until stop), and switches the active alert profile, which the alert scans read at their next
 * message.
 */
public class ConnectivityMonitor {

    private static final String TAG = ConnectivityMonitor.class.getName();

    private final Context context;
    /**
     * Copy-on-write, since the system calls the network callback on its own thread while listeners
     * may be added or cleared.
     */
    private final List<ConnectivityListener> listeners = new CopyOnWriteArrayList<>();
    private ConnectivityManager.NetworkCallback networkCallback;

    public interface ConnectivityListener {
        void onConnected();

        void onDisconnected();
    }

    public ConnectivityMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void addListener(ConnectivityListener listener) {
        listeners.add(listener);
        // Only one callback is ever registered; later listeners just join the list it walks.
        if (networkCallback != null) {
            return;
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Logger.info(TAG, "Network available");
                for (ConnectivityListener l : listeners) {
                    l.onConnected();
                }
            }

            @Override
            public void onLost(Network network) {
                Logger.info(TAG, "Network lost");
                for (ConnectivityListener l : listeners) {
                    l.onDisconnected();
                }
            }
        };
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An empty NetworkRequest matches any network, so onAvailable and onLost fire for each
        // network that comes or goes, not just the default one.
        manager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
    }

    /** The one listener from now on; null for none. */
    public void setCallback(ConnectivityListener callback) {
        // Clearing keeps the registered callback, so swapping the listener does not register with
        // the system again.
        listeners.clear();
        if (callback != null) {
            addListener(callback);
        }
    }

    public synchronized void stop() {
        listeners.clear();
        if (networkCallback != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            manager.unregisterNetworkCallback(networkCallback);
            // Reset so that a later addListener registers a fresh callback.
            networkCallback = null;
        }
    }

    /** Makes profileId the active alert profile. */
    public void setActiveProfile(int profileId) {
        Logger.info(TAG, "Active profile: " + profileId);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("active_profile_id", profileId).apply();
    }
}
