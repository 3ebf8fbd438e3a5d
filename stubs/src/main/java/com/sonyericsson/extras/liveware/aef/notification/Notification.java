// Stand-in for the Sony SmartExtension API's notification contract (the SDK is not served here):
// the host's event and source tables (kept by LiveWareHostProvider) and the intents it sends.
package com.sonyericsson.extras.liveware.aef.notification;

import android.net.Uri;

public final class Notification {

    public static final String AUTHORITY = "com.sonyericsson.extras.liveware.aef.notification";

    private Notification() {
    }

    /** The events shown on the watch, each of one source. */
    public static final class Event {

        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/event");

        private Event() {
        }
    }

    /** The event sources an extension registered. */
    public static final class Source {

        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/source");

        private Source() {
        }
    }

    /** What the host starts an extension service with. */
    public static final class Intents {

        /** An action picked on an event: extras "action" (action_1..action_3) and "event_id". */
        public static final String VIEW_EVENT_INTENT = AUTHORITY + ".VIEW_EVENT";

        public static final String REFRESH_REQUEST_INTENT = AUTHORITY + ".REFRESH_REQUEST";

        private Intents() {
        }
    }
}
