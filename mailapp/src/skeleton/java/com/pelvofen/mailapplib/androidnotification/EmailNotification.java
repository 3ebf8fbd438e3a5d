// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package com.pelvofen.mailapplib.androidnotification;

import android.content.Context;

public class EmailNotification {
    public void show() { throw new UnsupportedOperationException("skeleton"); }

    public static class NotificationBuilder {
        public NotificationBuilder() {}
        public NotificationBuilder setContext(Context context) { throw new UnsupportedOperationException("skeleton"); }
        public NotificationBuilder setId(int notificationInfoId) { throw new UnsupportedOperationException("skeleton"); }
        public NotificationBuilder setMessageType(int messageType) { throw new UnsupportedOperationException("skeleton"); }
        public NotificationBuilder setSender(String sender) { throw new UnsupportedOperationException("skeleton"); }
        public NotificationBuilder setSubject(String subject) { throw new UnsupportedOperationException("skeleton"); }
        public NotificationBuilder setAccessoryBody(String accessoryBody) { throw new UnsupportedOperationException("skeleton"); }
        public NotificationBuilder setPattern(String pattern) { throw new UnsupportedOperationException("skeleton"); }
        public NotificationBuilder setVibrateOnSound(Integer vibrateOnSound) { throw new UnsupportedOperationException("skeleton"); }
        public NotificationBuilder setWatchAppEnabled(boolean enabled) { throw new UnsupportedOperationException("skeleton"); }
        public NotificationBuilder setSoundFile(String soundFile) { throw new UnsupportedOperationException("skeleton"); }
        public NotificationBuilder setSoundType(int soundType) { throw new UnsupportedOperationException("skeleton"); }
        public EmailNotification build() { throw new UnsupportedOperationException("skeleton"); }
    }
}
