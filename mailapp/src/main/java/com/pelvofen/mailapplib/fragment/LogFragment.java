/*
 * Shows the lines that Logger holds in a plain list, and offers a menu that clears them and flips
 * two boolean preferences. The default shared preferences are fetched in onCreate and the adapter
 * is built in onActivityCreated. Every onResume refills the list from Logger.getLines(), so lines
 * logged while the screen was away appear on return. The check marks in the menu are read from the
 * preferences each time the menu is prepared, so they follow the stored values and not any state
 * kept by the items.
 */
package com.pelvofen.mailapplib.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.pelvofen.mailapplib.R;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.log.Logger;

/**
 * The app's log, newest line first, as Logger keeps it; the menu clears it and switches the
 * logging of the alerts at each scan (logAlerts) and the cache of the alerts (cacheAlerts).
 */
public class LogFragment extends ListFragment {

    /**
     * Built in onActivityCreated; refresh() relies on it, which works because onResume always
     * comes after that.
     */
    private ArrayAdapter<String> adapter;
    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Without this call, none of the three options-menu callbacks below is invoked for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.list, container, false);
        ((TextView) view.findViewById(android.R.id.empty)).setText(StringIds.no_events_cleared);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(StringIds.log);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        // Clearing first replaces the list instead of appending, so resuming twice does not show
        // each line twice.
        adapter.clear();
        adapter.addAll(Logger.getLines());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_log, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // These defaults (off for logAlerts, on for cacheAlerts) are what the menu shows before
        // either key has been written.
        menu.findItem(R.id.menu_log_alerts).setChecked(preferences.getBoolean("logAlerts", false));
        menu.findItem(R.id.menu_cache_alerts).setChecked(preferences.getBoolean("cacheAlerts", true));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == IdIds.menu_clear) {
            Logger.clear();
            // Refreshing at once empties the list on screen, so the empty text shows without
            // leaving and coming back.
            refresh();
            return true;
        } else if (item.getItemId() == R.id.menu_log_alerts) {
            // The stored value is written before setChecked, while isChecked still holds the old
            // state; the next line flips the item to match, so the item and the preference agree.
            // Swapping the two lines would store the old value.
            preferences.edit().putBoolean("logAlerts", !item.isChecked()).apply();
            item.setChecked(!item.isChecked());
            return true;
        } else if (item.getItemId() == R.id.menu_cache_alerts) {
            preferences.edit().putBoolean("cacheAlerts", !item.isChecked()).apply();
            item.setChecked(!item.isChecked());
            return true;
        }
        // Items this screen does not own go on to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
