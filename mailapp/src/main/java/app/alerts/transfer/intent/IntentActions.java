/*
 * Builds the action strings of the intents that drive CommandReceiver, one per command. Each
 * action is the running package name, then ".action.", then a fixed upper-case name. Every public
 * method only picks the name and defers to action. Senders and the receiver therefore get equal
 * strings whenever both call these methods with a context of the same app.
 */
package app.alerts.transfer.intent;

import android.content.Context;

/**
 * The actions of the commands that notifications, popups and watches send to CommandReceiver,
 * each under the running app's package.
 */
public final class IntentActions {

    private IntentActions() {
    }

    public static String commandAction(Context context) {
        return action(context, "COMMAND");
    }

    public static String notificationAction(Context context) {
        return action(context, "NOTIFICATION");
    }

    public static String deleteAction(Context context) {
        return action(context, "DELETE");
    }

    public static String dismissAction(Context context) {
        return action(context, "DISMISS");
    }

    public static String replyAction(Context context) {
        return action(context, "REPLY");
    }

    public static String doneAction(Context context) {
        return action(context, "DONE");
    }

    public static String wearReplyAction(Context context) {
        return action(context, "WEAR_REPLY");
    }

    public static String wearCommandAction(Context context) {
        return action(context, "WEAR_COMMAND");
    }

    public static String cleanAction(Context context) {
        return action(context, "CLEAN");
    }

    public static String flagAction(Context context) {
        return action(context, "FLAG");
    }

    public static String markAction(Context context) {
        return action(context, "MARK");
    }

    public static String toggleAlertsAction(Context context) {
        return action(context, "TOGGLE_ALERTS");
    }

    public static String snoozeAction(Context context) {
        return action(context, "SNOOZE");
    }

    public static String refreshAction(Context context) {
        return action(context, "REFRESH");
    }

    /**
     * The package prefix keeps these actions distinct between apps built from this code. With
     * package p.q, replyAction gives "p.q.action.REPLY", so a hard-coded literal would stop
     * matching once the package changes.
     */
    private static String action(Context context, String name) {
        return context.getPackageName() + ".action." + name;
    }
}
