// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alert;

import android.app.Notification;
import android.content.Context;

public class NotificationFactory {
    public static Notification buildForegroundNotification(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static Notification create(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static Notification createForegroundNotification(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static void refreshChannels(Context context) { throw new UnsupportedOperationException("skeleton"); }
}
