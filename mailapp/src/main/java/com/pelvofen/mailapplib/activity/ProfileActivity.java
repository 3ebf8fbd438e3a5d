/*
 * Lists the profiles from AlertContract.PROFILES_URI through a support CursorLoader. When a row is
 * tapped, that profile is made active on a ConnectivityMonitor and the screen closes. The loader
 * callbacks keep the list in step with the data: the first finished load builds the
 * ProfileAdapter, later loads swap their cursor into it, and a reset clears it. The cursor from
 * the latest load is kept in a field so the click handler can read the tapped row's _ID.
 */
package com.pelvofen.mailapplib.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.provider.AlertContract;
import app.alerts.transfer.adapter.ProfileAdapter;
import app.alert.ConnectivityMonitor;
import app.ui.base.BaseActivity;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class ProfileActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The id comes from the class hash, so it is the same on every creation of this activity and
     * initLoader reconnects to a loader that already exists instead of starting a new one.
     */
    private static final int LOADER_ID = ProfileActivity.class.hashCode();

    private ProfileAdapter adapter;
    private ListView listView;
    private ConnectivityMonitor profileManager;
    private Cursor cursor;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader");
        return new CursorLoader(this, AlertContract.PROFILES_URI, null, null, null, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "onLoaderReset");
        if (adapter != null) {
            // Giving the adapter a null cursor makes it let go of the old one before the loader
            // closes that cursor.
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(DrawableIds.dark_bg);
        setContentView(LayoutIds.activity_profile);

        listView= findViewById(android.R.id.list);
        listView.setSelector(android.R.color.transparent);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position matches the cursor row because the adapter is built on, and
                // swapped to, the same cursor kept in this field.
                cursor.moveToPosition(position);
                int profileId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                profileManager.setActiveProfile(profileId);
                finish();
            }
        });
        getSupportLoaderManager().initLoader(LOADER_ID, null, this);

        profileManager = new ConnectivityMonitor(getApplicationContext());
        profileManager.setCallback(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.i(TAG, "onCreateLoader");
        this.cursor = cursor;
        // Only the first finished load creates and attaches the adapter; each later load only
        // replaces its cursor.
        if (adapter == null) {
            adapter = new ProfileAdapter(this, cursor);
            listView.setAdapter(adapter);
        }
        else {
            adapter.swapCursor(cursor);
        }
    }

}
