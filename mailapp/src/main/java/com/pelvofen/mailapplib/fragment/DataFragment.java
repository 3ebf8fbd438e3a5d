/*
 * Shows the data alerts through a CursorLoader: the loader queries DATA_URI, hands each cursor it
 * produces to the adapter in onLoadFinished and takes it back in onLoaderReset. The adapter draws
 * each row as one line of text from triggerLevel, triggerType and displayName. Taps pass the row's
 * _id to DataEditActivity, and Add opens it with no id.
 */
package com.pelvofen.mailapplib.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelvofen.mailapplib.activity.DataEditActivity;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.ResourceIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;
import app.common.util.ActivityLauncher;

/**
 * Lists the cellular data alerts (DATA_URI). A tap opens one in DataEditActivity, where it is
 * changed or deleted; Add opens it empty.
 */
public class DataFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Derived from the class, so it is the same on every initLoader call, which lets a recreated
     * fragment reconnect to its existing loader.
     */
    private static final int LOADER_ID = DataFragment.class.hashCode();

    /**
     * Created with no cursor; rows appear once the loader delivers one.
     */
    private CursorAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        adapter = new CursorAdapter(getActivity(), null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // Each row is the platform's single-line item, so the inflated view is itself the
                // TextView that bindView fills.
                return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            /** For example "80% of the plan - Default sound" or "500 MB - Default sound". */
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Column indexes are looked up on every bind; the loader's query asks for all
                // columns, so these three are present.
                int level = cursor.getInt(cursor.getColumnIndex("triggerLevel"));
                String sound = cursor.getString(cursor.getColumnIndex("displayName"));
                // Only triggerType 1 uses the percent format; any other value is shown as
                // megabytes.
                int format = cursor.getInt(cursor.getColumnIndex("triggerType")) == 1
                        ? StringIds.format_percent_plan_used_list : StringIds.format_mb_used_list;
                ((TextView) view).setText(context.getString(format, level, sound));
            }
        };
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.list, container, false);
        ((TextView) rootView.findViewById(android.R.id.empty)).setText(StringIds.no_data);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(StringIds.cellular_data_alerts);
        setListAdapter(adapter);
        // Started here, after the adapter is set, so the first cursor has somewhere to go.
        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        Bundle bundle = new Bundle();
        // id is the row's _id from the cursor; it is cast to int because the edit screen reads the
        // "id" argument with getInt.
        bundle.putInt("id", (int) id);
        ActivityLauncher.start(getActivity(), DataEditActivity.class, bundle);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No projection, selection or sort order: every column of every data alert, in the
        // provider's own order.
        return new CursorLoader(getActivity(), AlertContract.DATA_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor, because the loader owns and closes its
        // cursors.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor, so the list never
        // reads a closed cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The battery list's menu: Add only.
        inflater.inflate(ResourceIds.fragment_battery, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == IdIds.menu_add) {
            // No "id" argument, which BatteryEditFragment, and so DataEditFragment, treats as a
            // new alert.
            ActivityLauncher.start(getActivity(), DataEditActivity.class);
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // Up closes the list screen.
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
