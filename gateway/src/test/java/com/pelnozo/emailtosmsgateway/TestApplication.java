/*
 * Application for the gateway's Robolectric runs. onCreate opens and at once closes a client for
 * the package's ".provider" authority, so the provider is created before any test body runs.
 */
package com.pelnozo.emailtosmsgateway;

import android.app.Application;
import android.content.ContentProviderClient;

/**
 * The gateway's application under Robolectric (robolectric.properties). Android makes the
 * manifest's content providers before the application starts, so the library's AlertProvider
 * hands the contract the gateway's own authority first; Robolectric makes a provider only when
 * its authority is first asked for. This asks for it at the start, as Android would.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The client is needed only to make the provider exist; try-with-resources releases it
        // right away.
        try (ContentProviderClient provider = getContentResolver()
                .acquireContentProviderClient(getPackageName() + ".provider")) {
            // made: its attachInfo has set the contract's authority
        }
    }
}
