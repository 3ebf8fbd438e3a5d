/*
 * Builds a settings list in which every row stores one preference and carries its own tap action.
 * onCreate fetches the shared preferences before any row is made. onActivityCreated then fills
 * sectionAdapter through addRows and hands it to the list. Each add method builds a row and tags
 * it with a Runnable. onListItemClick runs that Runnable, which writes the key and then calls
 * onChanged. Subclasses override getTitle, addRows and onChanged, and reuse the add methods for
 * their own rows.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.AppUtils.FooterViewBuilder;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.StringIds;
import app.widget.list.section.SectionAdapter;

/**
 * Advanced settings: how soon a failed mail connection is tried again, the environment service,
 * the sound attached to the notification and the spam filter; in the gateway also the copy of the
 * mail to the SMS inbox and the length of the text sent on. Each row stores its preference with
 * the type its readers use. The other settings screens of this kind extend it with rows of their own.
 */
public class AdvancedFragment extends ListFragment {

    /**
     * Shared by every add method; rows appear in call order, headers included, so the order of
     * calls in addRows is the order on screen.
     */
    protected final SectionAdapter sectionAdapter = new SectionAdapter();
    /**
     * Set in onCreate; every row reads and writes its key here, so the add methods rely on
     * onCreate having run first.
     */
    protected SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getTitle());
        // Rows are built only while the adapter is empty, so when the view is made again for the
        // same fragment instance the existing rows are reused instead of being added a second
        // time.
        if (sectionAdapter.getCount() == 0) {
            addRows();
        }
        setListAdapter(sectionAdapter);
    }

    /** Each row carries what its tap does. */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only rows made by the add methods carry a Runnable tag; headers and other untagged views
        // do nothing on a tap.
        if (v.getTag() instanceof Runnable) {
            ((Runnable) v.getTag()).run();
        }
    }

    /**
     * Subclasses return their own string resource for the action bar title.
     */
    protected int getTitle() {
        return StringIds.advanced_settings;
    }

    protected void addRows() {
        // Int choices store the value, not the label: idle_retry is in milliseconds, so the
        // default 300000 matches the third entry and shows the five-minutes label.
        addChoice("idle_retry", 300000, StringIds.idle_retry, StringIds.hint_idle_retry,
                new int[] { 60000, 120000, 300000, 600000 }, new String[] { getString(StringIds.one_minute),
                        getString(StringIds.two_minutes), getString(StringIds.five_minutes),
                        getString(StringIds.ten_minutes) });
        addSwitch("enable_environment_service", true, StringIds.enable_environment_service,
                StringIds.hint_enable_environment_service);
        addSwitch("attach_sound", false, StringIds.attach_sound, StringIds.hint_attach_sound);
        sectionAdapter.addView(FooterViewBuilder.createHeader(getActivity(), StringIds.spam));
        addSwitch("auto_move_spam", false, StringIds.auto_spam, StringIds.hint_alert_move_to_spam);
        // Labels are built from the values, so 80 becomes "80%"; the default 90 picks the third
        // label.
        int[] confidences = { 80, 85, 90, 95, 99 };
        String[] percents = new String[confidences.length];
        for (int i = 0; i < confidences.length; i++) {
            percents[i] = confidences[i] + "%";
        }
        addChoice("spam_confidence", 90, StringIds.title_confidence, 0, confidences, percents);
        addSwitch("spam_spam_phrases", false, StringIds.keyword_or_phrase, 0);
        addSwitch("spam_block_han", false, StringIds.spam_reason_chinese_chars, 0);
        addSwitch("spam_block_cyrillic", false, StringIds.spam_reason_cyrillic_chars, 0);
        addSwitch("spam_block_arabic", false, StringIds.spam_reason_arabic_chars, 0);
        addSwitch("spam_block_attachments", false, StringIds.spam_reason_attachment, 0);
        // The SMS section appears only when forwardEtsMail is set; ets_body_n stores -1 for the
        // whole text, shown with the "all" label, and 80, 160 or 320 otherwise.
        if (AppConfig.forwardEtsMail) {
            sectionAdapter.addView(FooterViewBuilder.createHeader(getActivity(), StringIds.sms));
            addSwitch("is_ets", false, R.string.is_ets, 0);
            addChoice("ets_body_n", -1, StringIds.body_n, StringIds.hint_body_n, new int[] { -1, 80, 160, 320 },
                    new String[] { getString(StringIds.all), "80", "160", "320" });
        }
    }

    /** Told after a row changed its preference. */
    protected void onChanged(String key) {
        // Only the environment switch has an effect here; subclasses override this to react to
        // their own keys. The fallback true matches the row's default, so an unset key counts as
        // enabled.
        if (key.equals("enable_environment_service")) {
            // the starter starts or stops the environment service, which reads the switch itself
            Intent intent = new Intent(preferences.getBoolean(key, true) ? AppConfig.ACTION_ENSURE_ENVIRONMENT : AppConfig.ACTION_STOP_ENVIRONMENT);
            // The explicit component makes the broadcast go only to MailAppServiceStarter.
            intent.setComponent(new ComponentName(getActivity(), MailAppServiceStarter.class));
            getActivity().sendBroadcast(intent);
        }
    }

    /** A row with a check box: the key holds a boolean. */
    protected View addSwitch(final String key, boolean defValue, int titleRes, int hintRes) {
        final View row = FooterViewBuilder.createCheckRow(getActivity(), titleRes, hintRes);
        final CompoundButton chk = row.findViewById(IdIds.chk);
        chk.setChecked(preferences.getBoolean(key, defValue));
        // The tap toggles the box, then stores its new state, then calls onChanged; apply updates
        // the in-memory preferences at once, so onChanged already reads the new value.
        row.setTag((Runnable) () -> {
            chk.toggle();
            preferences.edit().putBoolean(key, chk.isChecked()).apply();
            onChanged(key);
        });
        sectionAdapter.addView(row, true);
        return row;
    }

    /** A row with the label of an int preference's value; a tap offers the values by their labels. */
    protected View addChoice(final String key, final int defValue, final int titleRes, int hintRes,
            final int[] values, final String[] labels) {
        // This is -1 when the stored value is not among the offered values, and the row then shows
        // an empty label.
        int current = indexOf(values, preferences.getInt(key, defValue));
        final View row = FooterViewBuilder.valueRow(getActivity(), titleRes, current < 0 ? "" : labels[current],
                hintRes);
        final TextView preview = row.findViewById(IdIds.txt_preview);
        row.setTag((Runnable) () -> new AlertDialog.Builder(getActivity())
                .setTitle(titleRes)
                .setSingleChoiceItems(labels, indexOf(values, preferences.getInt(key, defValue)), (dialog, which) -> {
                    // The value is stored before the preview and onChanged, so listeners see the
                    // new value.
                    preferences.edit().putInt(key, values[which]).apply();
                    preview.setText(labels[which]);
                    dialog.dismiss();
                    onChanged(key);
                })
                .show());
        sectionAdapter.addView(row, true);
        return row;
    }

    /** A row with a text preference; a tap edits it. */
    protected View addText(final String key, final int titleRes, int hintRes) {
        // The preview starts with the stored text, or an empty string when the key is unset.
        final View row = FooterViewBuilder.valueRow(getActivity(), titleRes, preferences.getString(key, ""),
                hintRes);
        final TextView preview = row.findViewById(IdIds.txt_preview);
        row.setTag((Runnable) () -> {
            final EditText edit = new EditText(getActivity());
            edit.setText(preferences.getString(key, ""));
            new AlertDialog.Builder(getActivity())
                    .setTitle(titleRes)
                    .setView(edit)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        preferences.edit().putString(key, edit.getText().toString()).apply();
                        preview.setText(edit.getText());
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        });
        sectionAdapter.addView(row, true);
        return row;
    }

    /**
     * Linear search for the first position of value, or -1 when it is absent; -1 drives both the
     * empty label and the unchecked dialog.
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
