// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alert;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface RecorderService extends IInterface {
    void setPlaybackPaused(boolean paused) throws RemoteException;
    boolean isPlaying() throws RemoteException;
    void stop() throws RemoteException;
    void playFile(String path, int soundType, boolean loop, int stream) throws RemoteException;
    void speak(String text, int speed, int pauses, int pitch) throws RemoteException;
    boolean isSpeaking() throws RemoteException;

    abstract class Stub extends Binder implements RecorderService {
        public static RecorderService asInterface(IBinder binder) { throw new UnsupportedOperationException("skeleton"); }
    }
}
