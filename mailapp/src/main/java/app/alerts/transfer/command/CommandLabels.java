/*
 * Maps command numbers to string and drawable ids through three parallel tables indexed by command
 * plus one, so command -1 sits at index 0. lookup returns the given default for a command out of
 * range or whose slot holds 0; that is how command 7 and numbers past 11 come out unknown.
 * isSupported and OverflowCommands run the same check on the label table, so a command exists only
 * when it has a label.
 */
package app.alerts.transfer.command;

import android.content.Context;

import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.StringIds;

/**
 * The commands that notifications, popups and watches offer, by number, with their names, hints
 * and icons: -1 none, 0 open, 1 remove the notice, 2 reply (a preset text), 3 mark as read,
 * 4 remove all, 5 mark as high priority, 6 delete the message, 8 quick reply, 9 archive,
 * 10 close, 11 disable popups. Commands 3, 5, 6 and 9 act on the mail on the server.
 */
public final class CommandLabels {

    private static final int FIRST = -1;
    /**
     * Slot 8 (command 7) is 0 in all three tables, and the three tables must keep the same length
     * and order.
     */
    private static final int[] LABELS = { StringIds.none, StringIds.open, StringIds.remove_notice, StringIds.reply,
            StringIds.mark_as_read, StringIds.remove_all, StringIds.mark_high_pri, StringIds.delete_message, 0,
            StringIds.quick_reply, StringIds.archive, StringIds.close, StringIds.disable_popup };
    private static final int[] HINTS = { StringIds.hint_none, StringIds.command_hint_open,
            StringIds.command_hint_remove, StringIds.command_hint_reply, StringIds.command_hint_mark_as_read,
            StringIds.command_hint_remove_all, StringIds.command_hint_mark_as_high_priority,
            StringIds.command_hint_delete_message, 0, StringIds.command_hint_quick_reply,
            StringIds.command_hint_archive, StringIds.command_hint_close, StringIds.command_hint_disable };
    private static final int[] ICONS = { DrawableIds.transparent, DrawableIds.ic_not_action_open,
            DrawableIds.ic_not_action_invisible, DrawableIds.ic_not_action_reply,
            DrawableIds.ic_not_action_mark_as_read, DrawableIds.ic_not_action_delete, DrawableIds.ic_not_high_pri,
            DrawableIds.ic_not_action_delete_message, 0, DrawableIds.ic_not_action_quick_reply,
            DrawableIds.ic_not_action_archive, DrawableIds.ic_close, DrawableIds.ic_not_action_disable };

    private CommandLabels() {
    }

    private static int lookup(int[] table, int command, int unknown) {
        // Example: command 8 gives index 9, the quick reply entry. Command -2 gives -1 and command
        // 12 gives 13, both out of range.
        int index = command - FIRST;
        return index >= 0 && index < table.length && table[index] != 0 ? table[index] : unknown;
    }

    /** The string id of the command's name. */
    public static int label(int command) {
        return lookup(LABELS, command, StringIds.command_unknown);
    }

    public static int hintRes(int command) {
        return lookup(HINTS, command, StringIds.command_unknown);
    }

    /** The drawable id of the command's icon (notification actions, settings rows, popup buttons). */
    public static int iconRes(int command) {
        return lookup(ICONS, command, DrawableIds.ic_menu_unknown);
    }

    /**
     * This and imageWithTextIconId both return the same drawable as iconRes.
     */
    public static int imageOnlyIconId(int command) {
        return iconRes(command);
    }

    public static int imageWithTextIconId(int command) {
        return iconRes(command);
    }

    /** Whether an alert of the type (0 e-mail, 1 SMS) can run the command: an SMS has no mail on a server. */
    public static boolean isSupported(int alertType, int command) {
        // With a default of 0, an unknown command returns false here.
        if (lookup(LABELS, command, 0) == 0) {
            return false;
        }
        // Type 0 allows every known command, while any other type drops 3, 5, 6 and 9. For
        // example, isSupported(1, 3) is false and isSupported(1, 8) is true.
        return alertType == 0 || !(command == 3 || command == 5 || command == 6 || command == 9);
    }

    /** The commands of the popup's overflow menu (setting popup_overflow_commands, a JSON array). */
    public static final class OverflowCommands {

        /**
         * A JSON array of command numbers written as strings: 3, 6 and 9.
         */
        public static final String DEFAULT = "[\"3\",\"6\",\"9\"]";

        private OverflowCommands() {
        }

        /**
         * The context is not used. Command -1 is excluded even though it has a label, and unknown
         * commands fail the label check.
         */
        public static boolean isAvailable(Context context, int command) {
            return command != -1 && lookup(LABELS, command, 0) != 0;
        }
    }
}
