// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.liveview.plugin.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LiveViewService extends Service {
    @Override
    public IBinder onBind(Intent intent) { throw new UnsupportedOperationException("skeleton"); }
}
