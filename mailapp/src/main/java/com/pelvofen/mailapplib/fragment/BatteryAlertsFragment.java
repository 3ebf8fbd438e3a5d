/*
 * Loads battery alerts with a CursorLoader kept in the activity's loader manager, then hands each
 * cursor to BatteryAdapter and switches between the list and its empty text. Selection is a set of
 * row _id values in the adapter, so it survives cursor swaps. The action mode callback reads that
 * set to delete rows and clears it when the mode ends. A spacer header sits above the rows, so
 * each ListView position is shifted by the header count before it indexes the cursor.
 */
package com.pelvofen.mailapplib.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelvofen.mailapplib.activity.BatteryActivity;
import com.pelvofen.mailapplib.activity.BatteryEditActivity;
import com.pelvofen.mailapplib.customviews.CheckedTextRow;

import app.alerts.transfer.AppUtils.FooterViewBuilder;
import app.alerts.transfer.CommonIds;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.ResourceIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;
import app.common.util.ActivityLauncher;

import java.util.Hashtable;
import java.util.Set;

/**
 * Lists battery alerts from AlertContract.BATTERY_URI. A tap opens the editor, and a long press
 * starts selection. While the action mode is open, a tap toggles selection and Delete removes the
 * selected rows.
 */
public class BatteryAlertsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Log tag for every message in this fragment, taken from BatteryActivity's class name.
     */
    private static final String TAG = BatteryActivity.class.getName();
    /**
     * Derived from the class hash code, so every instance of this fragment uses the same id in the
     * activity's loader manager.
     */
    private static final int loaderId = BatteryAlertsFragment.class.hashCode();
    /**
     * Non-null only while the selection action mode is open; onListItemClick uses that to choose
     * between editing and toggling.
     */
    private ActionMode actionMode;

    /**
     * Set in onCreateView; onLoadFinished looks up the empty view through it.
     */
    private View rootView;

    private BatteryAdapter adapter;

    /**
     * Binds cursor rows to checkable text rows and holds the selection, keyed by _id rather than
     * by position.
     */
    class BatteryAdapter extends CursorAdapter {
        private final LayoutInflater inflater;
        /**
         * Selected _id values as keys; the value 1 is only a marker and is never read.
         */
        final Hashtable<Integer, Integer> selectedIds = new Hashtable<>();

        BatteryAdapter(@NonNull final Context context) {
            super(context, null, 0);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Adds the id if absent and removes it if present, then redraws all rows so the checked
         * state follows; toggling 7 twice leaves the set as it was.
         */
        void toggleItem(final int id) {
            if (!selectedIds.containsKey(id)) {
                selectedIds.put(id, 1);
            }
            else {
                selectedIds.remove(id);
            }
            notifyDataSetChanged();
        }

        @Override
        public void bindView(@NonNull View view, Context context, @NonNull Cursor cursor) {
            // Both columns are read as strings; triggerLevel 20 and displayName Home give "20% -
            // Home", where the doubled percent sign prints a literal %.
            final String percent = cursor.getString(cursor.getColumnIndex("triggerLevel"));
            final String name = cursor.getString(cursor.getColumnIndex("displayName"));
            final String text = String.format("%s%% - %s", percent, name);

            TextView txt = view.findViewById(IdIds.txt);
            txt.setText(text);

            final int id = cursor.getInt(cursor.getColumnIndex("_id"));
            // The checked state is recomputed on every bind because row views are recycled and may
            // still show another row's state.
            final boolean isSelected = selectedIds.containsKey(id);
            ((CheckedTextRow) view).setChecked(isSelected);
            view.refreshDrawableState();
        }

        @Override
        public View newView(Context context, @NonNull Cursor cursor, @NonNull ViewGroup parent) {
            // Inflated without attaching to parent; the list attaches it and bindView fills it.
            return inflater.inflate(LayoutIds.row_text_layout, parent, false);
        }
    }

    /**
     * Callback for the selection action mode; it shares the fragment's adapter and actionMode
     * fields.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(@NonNull ActionMode mode, @NonNull Menu menu) {
            // Reuses the context_history menu, which supplies the menu_delete item handled below.
            mode.getMenuInflater().inflate(ResourceIds.context_history, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(@NonNull ActionMode mode, @NonNull Menu menu) {
            // Redraws rows so checked states show; returning false reports the menu as unchanged.
            adapter.notifyDataSetChanged();
            return false;
        }

        @Override
        public boolean onActionItemClicked(@NonNull ActionMode mode, @NonNull MenuItem item) {
            if (item.getItemId() == IdIds.menu_delete) {
                Log.i(TAG, "delete");
                deleteSelected();
                return true;
            }
            // Any item other than Delete closes the mode, and onDestroyActionMode then clears the
            // selection.
            mode.finish();
            return false;
        }

        // Deletes one row per selected id. numDeleted sums the rows deleted, so the toast shows
        // when any delete succeeded. With nothing selected, it returns early and leaves the action
        // mode open.
        private void deleteSelected() {
            //get keys from adapter
            Set<Integer> set = adapter.selectedIds.keySet();
            //see if anything is selected
            if (set.isEmpty()) {
                Log.i(TAG, "nothing selected to delete");
                return;
            }
            //loop deleting
            int numDeleted = 0;
            for (Integer id : set) {
                String selector = "_id=?";
                String[] args = {Integer.toString(id)};

                // Each id is deleted with its own call and passed as a selection argument, not
                // spliced into the clause.
                int deleted = getActivity().getContentResolver().delete(AlertContract.BATTERY_URI, selector, args);
                if (deleted <= 0) {
                    Log.e(TAG, "delete failed: " + id);
                }
                numDeleted += deleted;
            }

            if (numDeleted > 0) {
                String msg = getString(StringIds.deleted);
                ActivityLauncher.showToast(getActivity(), msg, Toast.LENGTH_SHORT);
            }

            //destroy actionMode
            actionMode.finish();
        }

        // called when the user exits the action mode
        @Override
        public void onDestroyActionMode(@NonNull ActionMode mode) {
            // Clears the field only when the ending mode is the stored one.
            if (actionMode == mode) {
                actionMode = null;
            }
            // Clearing here means every way out of the mode, Delete included, drops the selection.
            adapter.selectedIds.clear();
            adapter.notifyDataSetChanged();
            Log.i(TAG, "destroyed");
        }
    };

    private void openAddBattery() {
        ActivityLauncher.start(getActivity(), BatteryEditActivity.class);
    }

    private void closeScreen() {
        getActivity().finish();
    }

    private void openBatteryEdit(@NonNull ListView listView, final int position) {
        // With one header spacer, ListView position 1 is cursor row 0 and position 3 is row 2.
        final int correctedPosition = position - listView.getHeaderViewsCount();
        final Cursor cursor = (Cursor) adapter.getItem(correctedPosition);
        // getItem already moves the cursor to this row; moveToPosition repeats that before the
        // read below.
        cursor.moveToPosition(correctedPosition);
        final int id = cursor.getInt(cursor.getColumnIndex("_id"));

        Bundle bundle = new Bundle();
        // The editor receives the alert's _id under the key id.
        bundle.putInt("id", id);

        ActivityLauncher.start(getActivity(), BatteryEditActivity.class, bundle);
    }

    private void toggleSelection(final int position) {
        final int correctedPosition = position - getListView().getHeaderViewsCount();
        final Cursor cursor = (Cursor) adapter.getItem(correctedPosition);
        // With no cursor or an empty cursor, the tap changes nothing.
        if (cursor == null || cursor.getCount() == 0) {
            return;
        }

        cursor.moveToPosition(correctedPosition);
        final int id = cursor.getInt(cursor.getColumnIndex("_id"));
        adapter.toggleItem(id);

        // The first toggle opens the action mode and later toggles only retitle it; removing the
        // last selection leaves the mode open with a count of zero.
        if (actionMode == null) {
            actionMode = getActivity().startActionMode(actionModeCallback);
        }
        final int numSelected = adapter.selectedIds.keySet().size();
        // numSelected both picks the plural form and fills the format argument.
        String title = getResources().getQuantityString(CommonIds.num_selected, numSelected, numSelected);
        actionMode.setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();
        // The home button finishes the hosting activity.
        if (id == android.R.id.home) {
            closeScreen();
            return true;
        }
        if (id == IdIds.menu_add) {
            openAddBattery();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        // Outside selection mode a tap edits the row; inside it the same tap adds the row to the
        // selection or removes it.
        if (actionMode == null) {
            openBatteryEdit(l, position);
            return;
        }
        toggleSelection(position);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onCreateLoader");
        // The adapter takes the new cursor; a null cursor leaves the list and the empty view as
        // they were.
        adapter.swapCursor(data);
        if (data != null) {
            // A cursor with rows shows the list and hides the empty text; zero rows do the
            // reverse.
            if (data.getCount() != 0) {
                getListView().setVisibility(View.VISIBLE);
                rootView.findViewById(android.R.id.empty).setVisibility(View.GONE);
            }
            else {
                getListView().setVisibility(View.GONE);
                rootView.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            }
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader");
        // Null projection, selection and sort order: all columns of every row, in the provider's
        // default order.
        return new CursorLoader(getActivity(), AlertContract.BATTERY_URI, null, null, null, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final AppCompatActivity activity = (AppCompatActivity) getActivity();

        activity.getSupportActionBar().setTitle(StringIds.battery_alerts);

        final View footerTop = FooterViewBuilder.createSpacer(getActivity());
        // This spacer is why positions are one more than cursor rows; false makes it unselectable,
        // so it never reaches onListItemClick.
        getListView().addHeaderView(footerTop, null, false);

        // The adapter was created in onCreate, which runs before this.
        getListView().setAdapter(adapter);

        final View footer = FooterViewBuilder.createSpacer(getActivity());
        getListView().addFooterView(footer, null, false);

        final View footerHelp = FooterViewBuilder.createFooter(getActivity(), StringIds.battery_footer);
        // The help footer and the spacer above it are also unselectable.
        getListView().addFooterView(footerHelp, null, false);

        // Transparent selector; the checked state drawn by each row marks the selection instead.
        getListView().setSelector(android.R.color.transparent);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, @NonNull View view, int position, long id) {
                toggleSelection(position);

                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        //start loader
        // The loader lives in the activity's loader manager under loaderId.
        getActivity().getSupportLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        Log.d(TAG, "onLoaderReset");
        if (adapter != null) {
            // Drops the adapter's reference to the cursor the loader is releasing.
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter exists from here, before onActivityCreated attaches it and the loader fills
        // it.
        adapter = new BatteryAdapter(getActivity());

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Adds the menu_add item that onOptionsItemSelected handles.
        inflater.inflate(ResourceIds.fragment_battery, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params are not resolved against a
        // container.
        rootView = inflater.inflate(LayoutIds.list, null);
        TextView text = rootView.findViewById(android.R.id.empty);
        // This text is shown by onLoadFinished when the cursor has no rows.
        text.setText(StringIds.battery_alert_empty);

        return rootView;
    }

    /**
     * Empty override: the options menu stays as inflated.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }
}
