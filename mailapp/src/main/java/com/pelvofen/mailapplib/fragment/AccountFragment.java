/*
 * Lists the visible accounts from the alert content provider and lets the user open, add or delete
 * them. A CursorLoader feeds AccountAdapter, and the list is swapped with an empty-state text
 * depending on whether rows came back. A tap opens the editor. A long press starts an action mode
 * in which taps toggle selection. The adapter's selectedIds is shared between that action mode and
 * the rows' checked display. Deleting removes each selected account's account, folder and
 * scan-state rows, then broadcasts a mail-check request to MailAppServiceStarter.
 */
package com.pelvofen.mailapplib.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import androidx.fragment.app.ListFragment;

import com.pelvofen.mailapplib.activity.AccountEditActivity;
import com.pelvofen.mailapplib.activity.AccountTypeActivity;
import com.pelvofen.mailapplib.customviews.CheckedTextRow;
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter;

import androidx.loader.app.LoaderManager;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.BillingManager;
import app.alerts.transfer.CommonIds;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.ResourceIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;
import app.common.util.ActivityLauncher;

import java.util.Hashtable;
import java.util.Objects;
import java.util.Set;

public class AccountFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private final static String TAG = AccountFragment.class.getName();
    /**
     * The loader id is derived from the class's hash, so it stays fixed within one run of the app.
     */
    private final static int LOADER_ID = AccountFragment.class.hashCode();

    private View rootView;
    private TextView emptyView;

    private ActionMode actionMode;

    private AlertDialog alertDialog;

    private AccountAdapter adapter;

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(ResourceIds.context_history, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Rebinding here lets the rows reflect the current selection as the mode appears.
            // Returning false tells the framework that the menu itself was not changed.
            adapter.notifyDataSetChanged();
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == IdIds.menu_delete) {
                Log.i(TAG, "delete");
                deleteSelectedAccounts();
                return true;
            }
            else {
                // Any other item ends the action mode, which also clears the selection through
                // onDestroyActionMode.
                mode.finish();
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The stored mode is only cleared when it is the one being destroyed, so a newer mode
            // started in the meantime is kept.
            if (actionMode == mode) {
                actionMode = null;
            }
            adapter.selectedIds.clear();
            adapter.notifyDataSetChanged();

            Log.i(TAG, "destroyed");
        }

        private void deleteSelectedAccounts() {
            // keySet is a live view of the Hashtable. The mode is therefore finished only after
            // the loop, because onDestroyActionMode clears the map.
            Set<Integer> keys = adapter.selectedIds.keySet();
            if (keys.isEmpty()) {
                Log.i(TAG, "nothing selected to delete");
                return;
            }

            for (int id : keys) {
                ContentResolver cr = getActivity().getContentResolver();
                // Accounts and scan-state rows are matched by _id, while folders are matched by
                // account_id. Only the first two deletions log a failure when no rows were
                // removed.
                int count = cr.delete(
                        AlertContract.ACCOUNTS_URI,
                        "_id=?",
                        new String[] { Integer.toString(id) });
                if (count <= 0) {
                    Log.e(TAG, "delete failed: " + id);
                }
                count = cr.delete(
                        AlertContract.folderUri,
                        "account_id=?",
                        new String[]{ Integer.toString(id) });
                if (count <= 0) {
                    Log.e(TAG, "delete failed: " + id);
                }
                cr.delete(AlertContract.SCAN_STATE_URI,
                        "_id=?",
                        new String[] { Integer.toString(id) });
            }
            ActivityLauncher.showToast(getActivity(), getString(StringIds.deleted), Toast.LENGTH_SHORT);
            // Finishing the mode clears the selection and rebinds the rows.
            actionMode.finish();

            // The intent names its component explicitly, so the broadcast reaches only
            // MailAppServiceStarter.
            Intent intent = new Intent();
            intent.setAction(AppConfig.ACTION_CHECK_MAIL);
            intent.setComponent(new ComponentName(getActivity(), MailAppServiceStarter.class));
            getActivity().sendBroadcast(intent);
        }
    };

    class AccountAdapter extends CursorAdapter {
        /**
         * Maps each selected account _id to a placeholder value of 1. Only the presence of a key
         * matters.
         */
        final Hashtable<Integer, Integer> selectedIds = new Hashtable<>();

        AccountAdapter(Context context) {
            // The adapter starts without a cursor until onLoadFinished swaps one in.
            super(context, null, 0);
        }

        /**
         * Adds the id if it is absent and removes it if it is present. It then refreshes the list
         * so that bindView updates each row's checked state.
         */
        void toggleSelection(int id) {
            if (!selectedIds.containsKey(id)) {
                selectedIds.put(id, 1);
            }
            else {
                selectedIds.remove(id);
            }
            notifyDataSetChanged();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView descriptionView = view.findViewById(IdIds.txt);
            // Columns are looked up by name, so the loader's cursor must contain description and
            // _id. The null projection in onCreateLoader returns every column.
            String description = cursor.getString(cursor.getColumnIndex("description"));
            descriptionView.setText(description);
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            boolean selected = selectedIds.containsKey(id);
            ((CheckedTextRow) view).setChecked(selected);
            view.refreshDrawableState();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = Objects.requireNonNull((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // attachToRoot is false because the ListView adds the returned row itself.
            return inflater.inflate(LayoutIds.row_text_checked, parent, false);
        }
    }

    private void dismissDialog() {
        if (alertDialog != null) {
            try {
                // Any exception thrown by dismiss is caught and printed, so teardown in onDestroy
                // goes on.
                alertDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void addAccount() {
        int count = AlertContract.AccountCounter.count(getActivity());
        BillingManager billingManager = new BillingManager(getActivity().getApplicationContext());
        // With no accounts yet, or when isFeatureLockedFor(1) returns true, account-type selection
        // opens. For example, a count of 0 always opens it. A count of 2 with a false result shows
        // the upgrade dialog instead.
        if (count < 1 || billingManager.isFeatureLockedFor(1)) {
            ActivityLauncher.start(getActivity(), AccountTypeActivity.class);
            return;
        }

        billingManager.showUpgradeDialog(getActivity(), BillingManager.multipleAccountsSku);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new AccountAdapter(getActivity());
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    private void finishActivity() {
        getActivity().finish();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(StringIds.accounts);

        // A transparent selector leaves the row background, set by CheckableRow, as the only
        // selection cue.
        getListView().setSelector(android.R.color.transparent);
        // One non-selectable spacer header is added. This is why click positions are shifted by
        // getHeaderViewsCount before indexing the cursor.
        getListView().addHeaderView(AppUtils.FooterViewBuilder.createSpacer(getActivity()), null, false);
        getListView().addFooterView(AppUtils.FooterViewBuilder.createSpacer(getActivity()), null, false);
        getListView().addFooterView(AppUtils.FooterViewBuilder.createFooter(getActivity(), StringIds.account_delete), null, false);

        setListAdapter(adapter);

        // rootView is set in onCreateView, which runs before this method. The empty text is shown
        // and the list hidden until the first load finishes.
        emptyView = rootView.findViewById(android.R.id.empty);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(StringIds.no_accounts);
        getListView().setVisibility(View.GONE);

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    toggleSelectionAt(position);
                    return true;
                }});
        // The loader is registered with the activity's loader manager, and this fragment receives
        // its callbacks.
        getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }


    private void toggleSelectionAt(int position) {
        // This converts a ListView position to an adapter position. For example, with one header,
        // list position 3 becomes cursor row 2.
        position -= getListView().getHeaderViewsCount();
        Cursor cursor = (Cursor) adapter.getItem(position);
        // A missing or empty cursor means there is no account row to toggle.
        if (cursor == null || cursor.getCount() == 0) {
            return;
        }

        cursor.moveToPosition(position);
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        adapter.toggleSelection(id);
        if (actionMode == null) {
            // The first toggle starts the action mode. Later toggles reuse it, and it stays open
            // even when the selection drops to zero.
            actionMode = getActivity().startActionMode(actionModeCallback);
        }

        int count = adapter.selectedIds.keySet().size();
        // The plural resource is given the count both to choose the quantity form and as its
        // format argument, for example 2 gives the two-selected wording.
        String title = getResources().getQuantityString(CommonIds.num_selected, count, count);
        actionMode.setTitle(title);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Outside selection mode a tap edits the account. Inside it, a tap toggles the row like a
        // long press does.
        if (actionMode == null) {
            openAccountEditor(l, position);
        }
        else {
            toggleSelectionAt(position);
        }
    }

    private void openAccountEditor(ListView l, int position) {
        // The position is adjusted by the same header offset used in toggleSelectionAt. The editor
        // receives the account's _id under the key account_id.
        position -= l.getHeaderViewsCount();
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        Bundle bundle = new Bundle();
        bundle.putInt("account_id", id);
        ActivityLauncher.start(getActivity(), AccountEditActivity.class, bundle);
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");
        // Only rows with hidden=0 are loaded, and no projection or sort order is given.
        return new androidx.loader.content.CursorLoader(getActivity(),
                AlertContract.ACCOUNTS_URI,
                null,
                "hidden=0",
                null,
                null);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onLoadFinished(): Finishing");
        adapter.swapCursor(data);
        // The list is shown only when at least one row exists. A null or empty cursor shows the
        // empty text instead.
        if (data != null && data.getCount() > 0) {
            getListView().setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            getListView().setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        Log.i(TAG, "onLoadFinished(): reset");
        // Swapping in null lets the adapter drop its reference to the cursor the loader is
        // releasing.
        adapter.swapCursor(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        // The layout is inflated with no parent, and rootView is kept for onActivityCreated to
        // find the empty view.
        rootView = inflater.inflate(LayoutIds.list, null);

        int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The permission is requested only when it is not yet granted, using request code 1.
            requestPermissions(new String[]{ Manifest.permission.GET_ACCOUNTS }, 1);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        dismissDialog();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The Up button finishes the hosting activity instead of navigating elsewhere.
        if (id == android.R.id.home) {
            finishActivity();
            return true;
        }
        else if (id == IdIds.menu_add) {
            addAccount();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(ResourceIds.fragment_account, menu);
    }
}
