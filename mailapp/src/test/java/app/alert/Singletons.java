package app.alert;

import java.lang.reflect.Field;

import app.alerts.transfer.alert.Notifier;
import app.alerts.transfer.pebble.PebbleManager;
import app.toq.ToqManager;

/** Each test gets a new application: the singletons that keep the first context start anew. */
public final class Singletons {

    private Singletons() {
    }

    public static void reset() throws Exception {
        for (Class<?> type : new Class<?>[] { Notifier.class, AccountStore.class, ToqManager.class,
                PebbleManager.class }) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field spam = Notifier.class.getDeclaredField("spamFilter");
        spam.setAccessible(true);
        spam.set(null, null);
        Field repeats = Notifier.class.getDeclaredField("repeatList");
        repeats.setAccessible(true);
        ((java.util.List<?>) repeats.get(null)).clear();
    }
}
