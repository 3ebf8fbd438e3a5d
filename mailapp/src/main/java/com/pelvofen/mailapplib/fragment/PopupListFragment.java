/*
 * Lists the popups from AlertContract.POPUP_URI through a CursorLoader and marks with a radio
 * button the one whose _id equals the int preference "active_popup_id", which defaults to
 * AppConfig.defaultPopupId. Tapping a radio makes that popup active. Tapping the row does the same
 * and also opens PopupEditorActivity with the popup's id. onCreate builds the adapter with no
 * cursor, onActivityCreated attaches it, shows the empty text and starts the loader, and
 * onLoadFinished swaps in the cursor and picks the list or the empty view. Both click paths call
 * notifyDataSetChanged, so bindView reads the preference again.
 */
package com.pelvofen.mailapplib.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.ExtraKeys;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;
import app.common.util.ActivityLauncher;

import com.pelvofen.mailapplib.activity.PopupEditorActivity;

import java.util.Hashtable;

public class PopupListFragment extends ListFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = PopupListFragment.class.getName();
    /**
     * The class hash code stays the same while the process runs, so initLoader finds and reuses
     * the existing loader when the fragment is recreated.
     */
    private static final int LOADER_ID = PopupListFragment.class.hashCode();
    private View rootView;
    private SharedPreferences preferences;
    private TextView emptyView;
    private PopupAdapter adapter;

    /*
 * Close activity
 */

    private void closeActivity() {
        getActivity().finish();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    }
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {  //Handle "Back up to app" button
            closeActivity();
            return true;
        } else if (itemId == IdIds.menu_add) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onListItemClick(final ListView l, final android.view.View v, final int position, final long id) {
        // The spacer header takes position 0, so the header count is subtracted. For example,
        // tapping the first popup gives position 1, which is cursor row 0.
        final int adapterPos = position - l.getHeaderViewsCount();
        final Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(adapterPos);
        // The id is read as a string for the editor arguments and parsed to an int for the
        // preference, so a non-numeric _id would throw.
        final String popupId = cursor.getString(cursor.getColumnIndex("_id"));
        final Bundle args = new Bundle();
        args.putString(ExtraKeys.ID, popupId);
        // The preference is saved before notifyDataSetChanged, so the redraw already marks this
        // row as active.
        preferences.edit().putInt("active_popup_id", Integer.parseInt(popupId)).apply();
        adapter.notifyDataSetChanged();
        ActivityLauncher.start(getActivity(), PopupEditorActivity.class, args);
    }
    @Override
    public void onLoadFinished(final androidx.loader.content.Loader<Cursor> loader, final Cursor cursor) {
        Log.i(TAG, "onLoadFinished(): Finishing");
        adapter.swapCursor(cursor);
        // A null or empty cursor hides the list and shows the empty view instead.
        if (cursor != null && cursor.getCount() > 0) {
            getListView().setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            getListView().setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");
        // Queries every column and row, since bindView needs both "_id" and "desc".
        return new androidx.loader.content.CursorLoader(
                getActivity(),                   // Parent activity context
                AlertContract.POPUP_URI,         // Table to query
                null,     // Projection to return
                null,            // No selection clause
                null,            // No selection arguments
                null             // Default sort order
        );
    }
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final androidx.appcompat.app.ActionBar ab = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setTitle(StringIds.choose_popup);
        getListView().setSelector(android.R.color.transparent);
        // The header and footer are added before setListAdapter, because older ListView versions
        // require that order.
        getListView().addHeaderView(AppUtils.FooterViewBuilder.createSpacer(getActivity()), null, false);
        getListView().addFooterView(AppUtils.FooterViewBuilder.createSpacer(getActivity()), null, false);
        setListAdapter(adapter);
        emptyView = rootView.findViewById(android.R.id.empty);
        // The empty view is shown and the list hidden until the first result arrives in
        // onLoadFinished.
        emptyView.setVisibility(android.view.View.VISIBLE);
        emptyView.setText(StringIds.no_accounts);
        getListView().setVisibility(View.GONE);
        // If a loader with this id already exists, initLoader reuses it and delivers its last
        // cursor instead of querying again.
        getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }
    @Override
    public void onLoaderReset(final androidx.loader.content.Loader<Cursor> loader) {
        Log.i(TAG, "onLoadFinished(): reset");
        // Drops the adapter's cursor so it never reads one the loader has released.
        adapter.swapCursor(null);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The adapter starts with no cursor. onActivityCreated attaches it and onLoadFinished
        // fills it.
        this.adapter = new PopupAdapter(getActivity());

        setHasOptionsMenu(true);
    }
    @Override
    public android.view.View onCreateView(final android.view.LayoutInflater inflater, final android.view.ViewGroup container, final android.os.Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        // Inflated without a parent. The returned root must contain android.R.id.empty, which
        // onActivityCreated looks up.
        rootView = inflater.inflate(LayoutIds.list, null);
        return rootView;
    }

    class PopupAdapter extends CursorAdapter {
        final Hashtable<Integer, Integer> popupIdCache = new Hashtable<>();
        /**
         * One listener is shared by all rows, and each row tells which popup it is through its
         * radio's tag.
         */
        final RadioClickListener clickListener = new RadioClickListener();

        @SuppressWarnings("deprecation")
        PopupAdapter(final Context context) {
            super(context, null, 0);
        }

        @Override
        public void bindView(final android.view.View view, final android.content.Context context, final android.database.Cursor cursor) {
            // A row is checked when its id equals the saved preference. If no row's id matches, no
            // radio is checked.
            final int popupID = cursor.getInt(cursor.getColumnIndex("_id"));
            final boolean isActive = preferences.getInt("active_popup_id", AppConfig.defaultPopupId) == popupID;
            final RadioButton popupRadioButton = view.findViewById(IdIds.rbn);
            popupRadioButton.setChecked(isActive);
            // The tag holds the popup id as an Integer for RadioClickListener, and it is reset on
            // every bind because rows are recycled.
            popupRadioButton.setTag(popupID);
            popupRadioButton.setOnClickListener(clickListener);
            final TextView txt = view.findViewById(IdIds.txt);
            final String desc = cursor.getString(cursor.getColumnIndex("desc"));
            txt.setText(desc);
        }

        @Override
        public android.view.View newView(final android.content.Context context, final android.database.Cursor cursor, final android.view.ViewGroup parent) {
            final LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The parent is passed for layout parameters, but the row is not attached, as
            // CursorAdapter adds it itself.
            return vi.inflate(LayoutIds.row_radio_text_preview_layout, parent, false);
        }

        private class RadioClickListener implements android.view.View.OnClickListener {
            @Override
            public void onClick(final android.view.View v) {
                final RadioButton radio = (RadioButton) v;
                // Reads the Integer tag that bindView set on this radio.
                final Integer id = (Integer)radio.getTag();
                preferences.edit().putInt("active_popup_id", id).apply();
                // Radios in different rows do not form a group, so the redraw is what unchecks the
                // previously active popup.
                adapter.notifyDataSetChanged();
            }
        }
    }
}
