/*
 * Describes the watch settings to the base class as rows, each tied to a preference key with a
 * default, and reacts to changes through onChanged(). The five command slots and the dismiss
 * command all offer the same COMMANDS values, under labels built once in addRows(). When a slot is
 * set to REPLY, a dialog edits that slot's reply name and text, which are stored under their own
 * keys beside the slot.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.alerts.transfer.StringIds;
import app.alerts.transfer.command.CommandLabels;

/**
 * The commands a watch or accessory offers with each alert (accessory_num_commands of command1 to
 * command5, and the one run when the alert is dismissed), the canned action of each slot whose
 * command is the preset reply (accessory_actionN_name and _data), and how the watch shows alerts.
 */
public class ConfigureAccessoriesFragment extends AdvancedFragment {

    /** The commands a watch can run (the popup's close and disable are not among them). */
    private static final int[] COMMANDS = { -1, 0, 1, 2, 3, 4, 5, 6, 8, 9 };
    /**
     * The COMMANDS value that makes a slot ask for a reply name and text.
     */
    private static final int REPLY = 2;
    /**
     * The defaults of command1 to command5 in slot order; each is one of COMMANDS.
     */
    private static final int[] DEFAULTS = { 0, 9, 2, 3, 6 };
    /**
     * TITLES, NAMES and TEXTS are indexed by slot number minus one, so all three must keep five
     * entries in slot order.
     */
    private static final int[] TITLES = { StringIds.command_1, StringIds.command_2, StringIds.command_3,
            StringIds.command_4, StringIds.command_5 };
    private static final int[] NAMES = { StringIds.canned_reply_name1, StringIds.canned_reply_name2,
            StringIds.canned_reply_name3, StringIds.canned_reply_name4, StringIds.canned_reply_name5 };
    private static final int[] TEXTS = { StringIds.canned_reply_default_1, StringIds.canned_reply_default_2,
            StringIds.canned_reply_default_3, StringIds.canned_reply_default_4, StringIds.canned_reply_default_5 };

    @Override
    protected int getTitle() {
        return StringIds.watch_commands;
    }

    @Override
    protected void addRows() {
        // labels[i] names COMMANDS[i], and addChoice gets both arrays, so they must keep the same
        // length and order.
        String[] labels = new String[COMMANDS.length];
        for (int i = 0; i < COMMANDS.length; i++) {
            labels[i] = getString(CommandLabels.label(COMMANDS[i]));
        }
        // The number of commands offered, 1 to 5, starting at 3.
        addChoice("accessory_num_commands", 3, StringIds.commands, 0, new int[] { 1, 2, 3, 4, 5 },
                new String[] { "1", "2", "3", "4", "5" });
        // Keys run from "command1" to "command5", matching the pattern checked in onChanged.
        for (int n = 1; n <= TITLES.length; n++) {
            addChoice("command" + n, DEFAULTS[n - 1], TITLES[n - 1], 0, COMMANDS, labels);
        }
        // Defaults to -1, the first entry of COMMANDS.
        addChoice("commandOnDismiss", -1, StringIds.command_on_dismiss, StringIds.hint_command_on_dismiss, COMMANDS,
                labels);
        addSwitch("wear_use_group", true, StringIds.wear_stack_of_cards, StringIds.hint_wear_stack_of_cards);
        addSwitch("stack_commands", false, StringIds.stack_commands, StringIds.hint_stack_commands);
        addSwitch("show_contact_photo", true, StringIds.show_contact_photo, StringIds.hint_show_contact_photo);
        addText("background_image", StringIds.use_background_image, StringIds.hint_background_image);
        addSwitch("confirmation_notification", true, StringIds.confirmation_notification,
                StringIds.hint_confirmation_notification);
    }

    /** A slot set to the preset reply asks for the name the watch shows and the text it sends. */
    @Override
    protected void onChanged(String key) {
        // The pattern skips commandOnDismiss and accessory_num_commands; for "command3",
        // substring(7) is "3", so the reply of slot 3 is edited.
        if (key.matches("command[1-5]") && preferences.getInt(key, 0) == REPLY) {
            editAction(Integer.parseInt(key.substring(7)));
        }
    }

    private void editAction(int n) {
        final String nameKey = "accessory_action" + n + "_name";
        final String dataKey = "accessory_action" + n + "_data";
        final EditText name = new EditText(getActivity());
        name.setHint(StringIds.reply_name);
        // The stored text is shown if there is one, otherwise the slot's default from NAMES or
        // TEXTS.
        name.setText(preferences.getString(nameKey, getString(NAMES[n - 1])));
        final EditText text = new EditText(getActivity());
        text.setHint(StringIds.canned_reply);
        text.setText(preferences.getString(dataKey, getString(TEXTS[n - 1])));
        LinearLayout fields = new LinearLayout(getActivity());
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(name);
        fields.addView(text);
        // OK stores both fields with apply(); Cancel keeps any earlier texts, while the slot stays
        // set to REPLY.
        new AlertDialog.Builder(getActivity())
                .setTitle(TITLES[n - 1])
                .setView(fields)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> preferences.edit()
                        .putString(nameKey, name.getText().toString())
                        .putString(dataKey, text.getText().toString())
                        .apply())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
