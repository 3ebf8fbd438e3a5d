/*
 * A binder interface for sound previews that works only inside its own process: Stub attaches
 * itself under a fixed descriptor, and asInterface returns the interface only when
 * queryLocalInterface finds a local object. Calls therefore run as plain method calls on the
 * implementation, and RemoteException is only part of the signatures.
 */
package app.alert;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What the screens ask of the sound player while bound to MailAppService (the player's binder):
 * previews of a recorded sound and of the text-to-speech settings. The service runs in the app's
 * process, so Stub.asInterface hands back the player itself.
 */
public interface RecorderService extends IInterface {

    /** Plays a sound file: its path, sound type (16 a file), whether to play in silent mode, audio stream. */
    void playFile(String path, int soundType, boolean overrideSilent, int stream) throws RemoteException;

    void setPlaybackPaused(boolean paused) throws RemoteException;

    boolean isPlaying() throws RemoteException;

    void stop() throws RemoteException;

    /** Speaks text with the speed, pauses and pitch settings (0 to 4, 2 normal). */
    void speak(String text, int speed, int pauses, int pitch) throws RemoteException;

    boolean isSpeaking() throws RemoteException;

    abstract class Stub extends Binder implements RecorderService {

        private static final String DESCRIPTOR = "app.alert.RecorderService";

        public Stub() {
            // Registers this object under DESCRIPTOR, which is what lets queryLocalInterface in
            // asInterface find it.
            attachInterface(this, DESCRIPTOR);
        }

        /** The RecorderService of a binder of this process, or null for any other binder. */
        public static RecorderService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // The instanceof test also turns a local interface of another type into null.
            return local instanceof RecorderService ? (RecorderService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
