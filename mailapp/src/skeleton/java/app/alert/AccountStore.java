// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alert;

import android.content.ContentValues;
import android.content.Context;
import android.os.IBinder;

public class AccountStore {
    public static AccountStore getInstance(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public void setListener(Listener listener) { throw new UnsupportedOperationException("skeleton"); }
    public void start() { throw new UnsupportedOperationException("skeleton"); }
    public IBinder getBinder() { throw new UnsupportedOperationException("skeleton"); }
    public boolean canStop(boolean force) { throw new UnsupportedOperationException("skeleton"); }
    public boolean isSoundPlaying() { throw new UnsupportedOperationException("skeleton"); }
    public void stopSound() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isPlaying() { throw new UnsupportedOperationException("skeleton"); }
    public void shutdown() { throw new UnsupportedOperationException("skeleton"); }
    public void close() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isSyncEnabled(boolean value) { throw new UnsupportedOperationException("skeleton"); }
    public void playAlert(ContentValues alert, ContentValues vibrate, String ttsText) { throw new UnsupportedOperationException("skeleton"); }

    public interface Listener {
        void onPlayerState(boolean isPlaying);
    }
}
