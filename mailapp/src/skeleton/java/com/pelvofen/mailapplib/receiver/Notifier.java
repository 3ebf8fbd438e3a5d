// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package com.pelvofen.mailapplib.receiver;

import android.content.Context;
import android.content.Intent;

public class Notifier {
    public Notifier() {}
    public void register(Context context, Callback callback) { throw new UnsupportedOperationException("skeleton"); }
    public void unregister(Context context) { throw new UnsupportedOperationException("skeleton"); }

    public interface Callback {
        void onReceive(Intent intent);
    }
}
