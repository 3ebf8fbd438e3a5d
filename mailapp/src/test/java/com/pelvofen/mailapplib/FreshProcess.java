package com.pelvofen.mailapplib;

import java.lang.reflect.Field;

import app.alert.Singletons;
import app.alerts.transfer.LicenseManager;

/**
 * The state of a process in which the mail service has not started yet: new singletons and no
 * licence checker (the service makes it, and the app's screens then close as unlicensed).
 */
public final class FreshProcess {

    private FreshProcess() {
    }

    public static void reset() throws Exception {
        Singletons.reset();
        Field checker = LicenseManager.class.getDeclaredField("checker");
        checker.setAccessible(true);
        checker.set(null, null);
    }
}
