/*
 * Lists the stored aliases, each an alias name with a mobile phone number, read from the alias
 * content URI through a CursorLoader and bound to rows by an inner CursorAdapter. Tapping a row
 * opens an AliasDialogFragment filled with that row, and saving updates it; the add menu item
 * opens an empty dialog whose save inserts a new row. A long-press toggles a row in the adapter's
 * checkedAliases map and starts a contextual action mode whose delete action removes the selected
 * rows; ending the mode clears the selection. The options menu also clears every alias after a
 * confirmation dialog and flips an incognito preference. The field editingAliasId links whoever
 * opens the dialog to the listener that saves it, so it must be set before the dialog is shown.
 */
package com.pelnozo.emailtosmsgateway.alias;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.pelnozo.emailtosmsgateway.customviews.AliasRow;
import com.pelnozo.emailtosmsgateway.dialog.AliasDialogFragment;

import app.alerts.transfer.AppUtils.FooterViewBuilder;
import app.alerts.transfer.provider.AlertContract;
import app.common.util.ActivityLauncher;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.Hashtable;
import java.util.Set;

import org.ocpsoft.pretty.time.PrettyTime;

/**
 * Acts as its own loader callback for initLoader; onCreate, onCreateView and onActivityCreated
 * must run in that order, because the last one uses both the adapter and rootView.
 */
public class AliasListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = AliasListFragment.class.getName();
    /**
     * Derived from the class object's hash, so it is fixed only for the life of the process. The
     * same constant starts the load in onActivityCreated and releases it in onDestroy, so both calls must keep using it.
     */
    private static final int LOADER_ID = AliasListFragment.class.hashCode();


    /**
     * Built in onCreate; holds the current cursor and the set of selected rows.
     */
    private AliasAdapter adapter;
    /**
     * Set in onCreateView; onActivityCreated looks up the empty view inside it.
     */
    private View rootView;
    /**
     * Holds the confirmation dialog while it is open; both of its buttons set this back to null.
     */
    private AlertDialog clearAliasesDialog = null;
    /**
     * Shown instead of the list whenever the loaded cursor is null or has no rows.
     */
    private TextView emptyView;


    /**
     * Non-null only while a contextual mode started by a long-press is active; later long-presses
     * reuse it and change its title rather than starting a new mode.
     */
    private ActionMode actionMode;

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Issues one provider delete per selected _id, so a failed id is only logged and the rest
        // still run. The returned row counts are summed: with three ids where one returns 0,
        // deletedCount is 2 and the toast still appears.
        private void deleteSelected() {
            // This is a live view of the map, and onDestroyActionMode clears that map, so the loop
            // must finish before actionMode.finish() is called.
            final Set<Integer> ids = adapter.checkedAliases.keySet();

            if (ids.isEmpty()) {
                Log.i(TAG, "nothing selected to delete");
                return;
            }
            int deletedCount = 0;
            for (int id : ids) {
                int ret = getActivity().getContentResolver().delete(AlertContract.ALIAS_CONTENT_URI,
                        "_id=?",
                        new String[]{Integer.toString(id)});

                if (ret <= 0) {
                    Log.e(TAG, "delete failed: " + id);
                }
                deletedCount += ret;
            }

            if (deletedCount > 0) {
                ActivityLauncher.showToast(getActivity(), getString(com.pelnozo.emailtosmsgateway.R.string.deleted), Toast.LENGTH_SHORT);
            }

            // Finishing the mode runs onDestroyActionMode, which empties the selection and redraws
            // the rows.
            actionMode.finish();
        }


        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final int id = item.getItemId();

            Log.d(TAG, "onCreateActionMode(): " + item.getItemId());


            // Only the delete item is handled here; any other item ends the mode and reports that
            // it was not consumed.
            if (id == com.pelnozo.emailtosmsgateway.R.id.menu_delete) {
                Log.i(TAG, "delete");
                deleteSelected();
                return true;
            }
            mode.finish();
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Log.d(TAG, "onCreateActionMode()");
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(com.pelnozo.emailtosmsgateway.R.menu.context_delete, menu);
            return true;
        }

        // The field is cleared only when it refers to this same mode, so a newer mode's reference
        // is kept. The selection is always emptied and the rows redrawn so their checkboxes clear.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Log.d(TAG, "onDestroyActionMode()");
            if (actionMode == mode) {
                actionMode = null;
            }
            adapter.checkedAliases.clear();
            adapter.notifyDataSetChanged();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            Log.d(TAG, "onCreateActionMode()");
            adapter.notifyDataSetChanged();
            return false;
        }
    };

    private void showAddAliasDialog() {
        // -1 tells onSave to insert rather than update.
        editingAliasId = -1;
        showAliasDialog("", "", dialogListener);
    }

    private void closeScreen() {
        getActivity().finish();
    }

    private void confirmClearAliases() {
        // With an empty alias list no dialog appears at all.
        if (getAliasCount() > 0) {
            showClearAliasesDialog();
        }
    }

    private void toggleIncognito(MenuItem item) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean enabled = !item.isChecked();
        // Stores the opposite of the item's current checked state and writes it synchronously; the
        // item shows the new state.
        prefs.edit().putBoolean("icognito", enabled).commit();
        item.setChecked(enabled);
    }

    /**
     * Queries every column of every row just to count them; a null cursor counts as 0, and the
     * finally block closes the cursor even on the early return.
     */
    private int getAliasCount() {
        int count = 0;
        ContentResolver contentResolver = getActivity().getContentResolver();
        Cursor cur = null;

        try {
            cur = contentResolver.query(AlertContract.ALIAS_CONTENT_URI,
                    null, null, null, null);

            if (cur == null) {
                return 0;
            }
            count = cur.getCount();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return count;
    }

    /**
     * Passes the values to the dialog through its arguments under the keys "alias" and
     * "phone_number", and replaces aliasDialog on each call. show() commits the transaction
     * itself, and any exception it throws is only logged, so no dialog appears.
     */
    @SuppressLint("CommitTransaction")
    private void showAliasDialog(String alias, String number,
                                 AliasDialogFragment.AliasDialogListener listener) {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        aliasDialog = AliasDialogFragment.newInstance(listener);

        Bundle bundle = new Bundle();
        bundle.putString("alias", alias);
        bundle.putString("phone_number", number);
        aliasDialog.setArguments(bundle);

        try {
            aliasDialog.show(ft, "tag_alias_dialog");

        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Builds a new dialog on each call; only the positive button deletes anything.
     */
    private void showClearAliasesDialog() {
        clearAliasesDialog = new AlertDialog.Builder(getActivity()).create();

        clearAliasesDialog.setTitle(com.pelnozo.emailtosmsgateway.R.string.delete_all_aliases);
        clearAliasesDialog.setMessage(getString(com.pelnozo.emailtosmsgateway.R.string.dialog_delete_aliases_message));
        clearAliasesDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A null selection deletes every row under the alias URI; a result of 0 is
                        // only logged.
                        int count = getActivity().getApplicationContext().getContentResolver().delete(AlertContract.ALIAS_CONTENT_URI,
                                null, null);

                        if (count == 0) {
                            Log.w(TAG, "delete failed: list empty?");
                        }

                        try {
                            dialog.dismiss();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Reset so clearAliasesDialog refers only to a dialog that is still open.
                        clearAliasesDialog = null;
                    }
                });

        clearAliasesDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(android.R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            dialog.dismiss();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        clearAliasesDialog = null;
                    }
                });


        clearAliasesDialog.show();
    }

    /**
     * Home and clear return true directly; the incognito and add branches fall through, and the
     * superclass result is returned for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            closeScreen();
            return true;

        } else if (itemId == com.pelnozo.emailtosmsgateway.R.id.menu_clear) {
            confirmClearAliases();
            return true;

        } else if (itemId == com.pelnozo.emailtosmsgateway.R.id.menu_incognito) {
            toggleIncognito(item);

        } else if (itemId == com.pelnozo.emailtosmsgateway.R.id.menu_add) {
            showAddAliasDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts with no cursor, so no rows show until onLoadFinished swaps one in. Flags of 0 leave
     * automatic requery and content observing off in the adapter itself.
     */
    private class AliasAdapter extends CursorAdapter {

        // key: _id
        public final Hashtable<Integer, Integer> checkedAliases = new Hashtable<Integer, Integer>();

        public AliasAdapter(Context context) {
            super(context, null, 0);

            new PrettyTime();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            final int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
            // The tag carries the row's _id, so the long-press handler can read it from the view
            // without going back to the cursor.
            view.setTag(rowId);

            // Alias
            TextView txtAlias = view.findViewById(com.pelnozo.emailtosmsgateway.R.id.txt_alias);
            txtAlias.setText(cursor.getString(cursor.getColumnIndex("alias")));

            // Phone number
            TextView txtNumber = view.findViewById(com.pelnozo.emailtosmsgateway.R.id.txt_phone_number);
            txtNumber.setText(cursor.getString(cursor.getColumnIndex("mobile_phone_number")));


            // Checkbox
            final boolean checked = checkedAliases.containsKey(rowId);

            // The cast requires the root of row_alias_layout to be an AliasRow.
            AliasRow aliasRow = (AliasRow) view;
            aliasRow.setChecked(checked);

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            // The parent supplies layout params, but the view is not attached to it here.
            return inflater.inflate(com.pelnozo.emailtosmsgateway.R.layout.row_alias_layout, parent, false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // When the page is hidden, any open selection mode is ended, which also clears the
        // selection through onDestroyActionMode.
        if (!visible) {
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
            Log.i(TAG, "settings fragment not visible");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onLoadFinished(): refreshing adapter");
        // swapCursor does not close the previous cursor; the loader owns and closes the cursors it
        // delivers.
        adapter.swapCursor(data);


        try {
            if (data == null || data.getCount() <= 0) {
                // No data to show
                getListView().setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

            } else {
                getListView().setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        } catch (IllegalStateException ex) {
            // Visibility is left as it was, which after onActivityCreated is list hidden and empty view shown.
            Log.w(TAG, "content not yet created: ");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Log.i(TAG, "onCreateLoader: Loading");

        // These columns are exactly the ones read in bindView and in the click handler.
        String[] projection = {
                "_id",
                "alias",
                "mobile_phone_number"
        };

        // Sorted by alias descending, so "Zed" comes before "Amy", and adapter positions follow
        // that order.
        return new CursorLoader(getActivity(),
                AlertContract.ALIAS_CONTENT_URI,
                projection,
                null,
                null,
                "alias DESC");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setListAdapter(null);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(com.pelnozo.emailtosmsgateway.R.string.aliases);
        }

        getListView().setSelector(android.R.color.transparent);
        // The header spacer is not selectable and shifts every data row down by one position,
        // which the click handler corrects for.
        getListView().addHeaderView(FooterViewBuilder.createSpacer(getActivity()), null, false);
        setListAdapter(adapter);
        // The footers are added after the adapter, below the data rows, and none of them is
        // selectable.
        getListView().addFooterView(FooterViewBuilder.createSpacer(getActivity()), null, false);
        getListView().addFooterView(FooterViewBuilder.createFooter(getActivity(),
                com.pelnozo.emailtosmsgateway.R.string.alias_delete), null, false);
        getListView().addFooterView(FooterViewBuilder.createSpacer(getActivity()), null, false);


        // Empty view
        emptyView = rootView.findViewById(android.R.id.empty);
        // Starts in the empty state, with the empty view shown and the list hidden, until
        // onLoadFinished sees rows.
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(com.pelnozo.emailtosmsgateway.R.string.no_aliases);
        getListView().setVisibility(View.GONE);


        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Toggles the row's _id: long-pressing rows with ids 5, then 9, then 5 leaves {9},
                // and the title shows 1. The mode starts only on the first press, and deselecting
                // down to zero keeps it open with a count of 0.
                Integer rowId = (Integer) view.getTag();
                if (adapter.checkedAliases.containsKey(rowId)) {
                    Integer value = adapter.checkedAliases.remove(rowId);
                    Log.i(TAG, "remove value: " + value);

                } else {
                    adapter.checkedAliases.put(rowId, 1);
                }
                adapter.notifyDataSetChanged();

                if (actionMode == null) {
                    actionMode = getActivity().startActionMode(actionModeCallback);
                }
                String title = String.format(getString(
                                com.pelnozo.emailtosmsgateway.R.string.num_selected),
                        adapter.checkedAliases.keySet().size());
                actionMode.setTitle(title);
                view.refreshDrawableState();
                return true;
            }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Turns the list position into an adapter position; tapping the first data row
                // gives 1 minus one header, which is 0.
                final int actualPosition = position - getListView().getHeaderViewsCount();
                Cursor cursor = (Cursor) adapter.getItem(actualPosition);

                String alias = cursor.getString(cursor.getColumnIndex("alias"));
                String number = cursor.getString(cursor.getColumnIndex("mobile_phone_number"));
                // Stored before the dialog opens, so onSave updates this row instead of inserting.
                editingAliasId = cursor.getInt(cursor.getColumnIndex("_id"));
                showAliasDialog(alias, number, dialogListener);

                adapter.notifyDataSetChanged();
            }
        });
        // Registered in the activity's loader manager under LOADER_ID; the first call runs
        // onCreateLoader, and onLoadFinished then fills the adapter.
        getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        Log.d(TAG, "onLoaderReset(): emptying adapter");

        // Guards against a reset arriving when the adapter does not exist.
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created here so it exists before onActivityCreated attaches it. onLoaderReset still checks for null
        // before using it.
        adapter = new AliasAdapter(getActivity());

        setHasOptionsMenu(true);
        PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(com.pelnozo.emailtosmsgateway.R.menu.fragment_alias, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView()");
        // Inflated without a parent, and kept so onActivityCreated can find the empty view.
        rootView = inflater.inflate(com.pelnozo.emailtosmsgateway.R.layout.list, null);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Destroying the loader resets it, so onLoaderReset swaps in a null cursor before the
        // fragment goes away.
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_ID);
        super.onDestroy();
    }


    /**
     * -1 means the dialog adds a new alias; any other value is the _id being edited. A cancel
     * leaves it unchanged, but every path that opens the dialog sets it first.
     */
    private int editingAliasId = -1;
    /**
     * Shared by both the add and edit paths; the choice between insert and update rests only on
     * editingAliasId.
     */
    final AliasDialogFragment.AliasDialogListener dialogListener = new AliasDialogFragment.AliasDialogListener() {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
        }

        @Override
        public void onSave(DialogFragment dialog,
                                 String alias, String number) {

            if (editingAliasId == -1) {
                AlertContract.AliasDatabaseHelper.insertAlias(getActivity().getApplicationContext(), alias, number);

            } else {
                // The edited id is reset after the update, so a later save without a fresh row tap
                // inserts.
                AlertContract.AliasDatabaseHelper.updateAlias(getActivity().getApplicationContext(), editingAliasId, alias, number);
                editingAliasId = -1;
            }

            dialog.dismiss();
        }
    };

    /**
     * Refers to the most recently created alias dialog; each showAliasDialog call replaces it.
     */
    DialogFragment aliasDialog;
}
