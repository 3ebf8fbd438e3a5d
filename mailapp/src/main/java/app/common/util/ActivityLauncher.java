/*
 * Static helpers that build intents for this app's screens, for links and for mail, and launch
 * them all through startIntent. They also show short Toast messages, some with fixed English text.
 */
package app.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Starts the app's screens and shows short messages. toast is showToast under a second name.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void start(Context context, Class<?> cls) {
        start(context, cls, null);
    }

    /**
     * Extras are copied into the intent only when given, so start(context, cls) opens the screen
     * with none.
     */
    public static void start(Context context, Class<?> cls, Bundle extras) {
        Intent intent = new Intent(context, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startIntent(context, intent);
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void toast(Context context, String text, int duration) {
        showToast(context, text, duration);
    }

    public static void showError(Context context) {
        showToast(context, "Something went wrong", Toast.LENGTH_SHORT);
    }

    public static void showImportError(Context context) {
        // Shown for longer than showError's message.
        showToast(context, "Not a valid backup file", Toast.LENGTH_LONG);
    }

    public static void openUrl(Context context, String url) {
        // Uri.parse does not check the URL. When no app can open it, startActivity throws
        // ActivityNotFoundException to the caller.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startIntent(context, intent);
    }

    /**
     * Opens the user's mail app on a new message to the address with the subject.
     */
    public static void sendEmail(Context context, String to, String subject) {
        // ACTION_SENDTO with a bare mailto: URI limits the choice to mail apps. The recipient goes
        // in EXTRA_EMAIL as a one-element array, the form that extra takes.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startIntent(context, intent);
    }

    /**
     * A context that is not an activity (a service, a receiver, the application) starts the
     * activity in a new task.
     */
    private static void startIntent(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
