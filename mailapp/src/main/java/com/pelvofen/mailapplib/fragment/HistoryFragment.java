/*
 * Shows the stored alert history as a list, newest first. A CursorLoader loads the rows and hands
 * its cursor to HistoryAdapter; the same cursor is also kept in the cursor field for click
 * handling. A tap finds the tapped row in that cursor, reads its notification id and starts
 * OpenItemTask. The task queries the messages table off the main thread and opens an email or SMS
 * viewer chosen by the row's type, and loadTask blocks further taps until the task clears it. A
 * long press toggles the row's id in the adapter's selectedItems and starts a contextual action
 * mode whose delete action removes each selected row. Ending that mode empties the selection. The
 * options menu can clear all history after a confirmation, and it toggles an incognito flag in
 * default shared preferences.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelvofen.mailapplib.customviews.HistoryRow;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.ResourceIds;
import app.alerts.transfer.CommonIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.provider.AlertContract;
import app.alerts.transfer.log.Logger;
import app.ui.base.BaseActivity;
import app.common.util.ActivityLauncher;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Set;

import org.ocpsoft.pretty.time.PrettyTime;

public class HistoryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Binds each history row into a HistoryRow view. The fragment shares selectedItems: it adds
     * and removes row ids on long press and clears them when the action mode ends. Keys are row
     * _id values, and the stored value 1 is only a marker.
     */
    class HistoryAdapter extends CursorAdapter {

        final Hashtable<Integer, Integer> selectedItems = new Hashtable<>();
        private final PrettyTime prettyTime = new PrettyTime();

        /**
         * Starts with a null cursor and flags 0, so the adapter does no requery of its own. Rows
         * arrive only through swapCursor in onLoadFinished.
         */
        HistoryAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Storing the row id as the view tag lets clicks, long clicks and toggleSelection find
            // the row a view shows without relying on the cursor position.
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            view.setTag(id);

            int type = cursor.getInt(cursor.getColumnIndex("type"));
            boolean overrodeSilent = cursor
                    .getInt(cursor.getColumnIndex("overrode_silent")) == 1;

            ImageView ivIcon = view.findViewById(IdIds.img_icon);

            // The icon depends on both the alert type and whether the alert overrode silent mode.
            // The column is read as true only when it holds 1.
            int iconId = AlertContract.AlertIcons.get(type, overrodeSilent);
            ivIcon.setImageResource(iconId);

            String profileName = cursor.getString(cursor.getColumnIndex("profile"));
            String rule = cursor.getString(cursor.getColumnIndex("alert_name"));

            // Profile and alert name are joined only when both are non-empty, so "Work" and "Boss"
            // give "Work: Boss". Otherwise the profile value is shown alone, even if it is empty
            // or null.
            if (!TextUtils.isEmpty(profileName) && !TextUtils.isEmpty(rule)) {
                profileName = profileName + ": " + rule;
            }
            TextView tvProfile = view.findViewById(IdIds.txt_profile);
            tvProfile.setText(profileName);

            TextView txtDate = view.findViewById(IdIds.txt_date);
            long time = cursor.getLong(cursor.getColumnIndex("date"));
            Date date = new Date(time);
            // PrettyTime renders the millisecond timestamp as a phrase relative to now. The text
            // changes only when the row is bound again.
            String value = prettyTime.format(date);
            txtDate.setText(value);

            TextView txtSender = view.findViewById(IdIds.txt_sender);
            value = cursor.getString(cursor.getColumnIndex("sender"));
            txtSender.setText(value);

            TextView txtSubject = view.findViewById(IdIds.txt_subject);
            value = cursor.getString(cursor.getColumnIndex("subject"));
            txtSubject.setText(value);

            // The checked state is recomputed on every bind because ListView recycles row views.
            // Without this, a reused view would keep the previous row's check.
            boolean selected = selectedItems.containsKey(id);
            ((HistoryRow)view).setChecked(selected);
            view.refreshDrawableState();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup group) {
            LayoutInflater inflater = Objects.requireNonNull(
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // attachToRoot is false so that the ListView attaches the row itself. bindView casts
            // the view to HistoryRow, so the layout's root must be one.
            return inflater.inflate(LayoutIds.row_history_layout, group, false);
        }
    }

    //region background tasks

    private static class OpenItemTask extends AsyncTask<Void, Void, Void> {

        /**
         * A weak reference keeps the running task from holding a destroyed fragment in memory.
         */
        final WeakReference<HistoryFragment> fragmentRef;
        private final int notificationId;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask runs these two in that
         * order.
         */
        private Cursor loadedCursor;

        OpenItemTask(HistoryFragment fragment, int notificationId) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.notificationId = notificationId;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                Uri uri = AlertContract.MESSAGES_URI;
                String[] selectionArgs = new String[]{Integer.toString(notificationId)};

                // Looks up the message whose _id equals the notification id. Any exception here is
                // logged and leaves loadedCursor null, including one raised because the fragment
                // or its activity is already gone.
                loadedCursor = fragmentRef.get().getActivity().getContentResolver()
                        .query(uri, null, "_id=?",
                                selectionArgs, null);
            } catch (Exception e) {
                Logger.error(TAG, "Could not decode contact photo: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            HistoryFragment fragment = fragmentRef.get();
            Activity activity = (fragment == null) ? null : fragment.getActivity();
            // If the fragment was collected or its activity is gone or finishing, the cursor is
            // closed and nothing is opened. loadTask is left as it is in this case.
            if ((activity == null) || activity.isFinishing()) {
                if (loadedCursor != null) {
                    loadedCursor.close();
                }
                return;
            }

            Cursor cursor = loadedCursor;
            // A failed query (null) and an empty result both clear loadTask, so taps are accepted
            // again.
            if (cursor == null) {
                fragment.loadTask = null;
                return;
            }

            if (cursor.getCount() == 0) {
                cursor.close();
                fragment.loadTask = null;
                return;
            }
            try {
                cursor.moveToFirst();
                int alertType = cursor.getInt(cursor.getColumnIndex("type"));
                // Type 0 opens the email viewer, type 1 the SMS viewer, and any other value shows
                // a toast saying there is no detail.
                if (alertType == 0) {
                    AppUtils.openEmailViewer(activity, notificationId, true);
                    Logger.verbose(TAG, "Opening Email Viewer from history");
                } else if (alertType == 1) {
                    Logger.verbose(TAG, "Opening SMS viewer from history");
                    AppUtils.openSmsViewer(activity, notificationId);
                } else {
                    ActivityLauncher.showToast(activity, activity.getString(StringIds.no_history_detail), Toast.LENGTH_SHORT);
                }
            } finally {
                // The finally block clears loadTask and closes the cursor even if opening a viewer
                // throws.
                fragmentRef.get().loadTask = null;
                cursor.close();
            }
        }
    }

    //endregion

    private static final String TAG = HistoryFragment.class.getName();

    /**
     * initLoader and destroyLoader both use this one value, so they refer to the same loader.
     */
    private static final int LOADER_ID = HistoryFragment.class.hashCode();

    private TextView emptyView;
    private Cursor cursor;
    private HistoryAdapter adapter;
    private ActionMode actionMode;
    /**
     * Non-null while an OpenItemTask is pending. onItemClick ignores taps during that time.
     */
    private AsyncTask<Void, Void, Void> loadTask;

    private android.app.AlertDialog dialog = null;

    private ActionBar actionBar;
    /**
     * Set when the options menu is created before the action bar is known. onActivityCreated then
     * sets the title and resets the flag.
     */
    private boolean pendingTitle;
    /**
     * Non-null when the fragment is recreated from saved state. setMenuVisibility uses that to
     * skip the hint dialog.
     */
    private Bundle savedState;

    private View rootView;

    private void finishActivity() {
        Objects.requireNonNull(getActivity()).finish();
    }

    /**
     * The confirmation dialog appears only when the provider returns at least one history row.
     * With no history, the menu item does nothing.
     */
    private void onClearClicked() {
        if (getHistoryCount() > 0) {
            showDeleteAllDialog();
        }
    }

    private void toggleIncognito(MenuItem item) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        // The new value is the opposite of the current check mark, and the item shows it.
        // onPrepareOptionsMenu reads the same "icognito" key to redraw the check, so both keys
        // must match.
        boolean incognito = !item.isChecked();

        sharedPreferences.edit()
                .putBoolean("icognito", incognito)
                .apply();
        item.setChecked(incognito);
    }

    /**
     * Runs a synchronous query on the calling thread and counts every history row. It returns 0
     * when the query yields no cursor. The cursor is closed after counting; if counting throws, a
     * failure to close is attached as a suppressed exception.
     */
    private int getHistoryCount() {
        int result = 0;
        Cursor query = Objects.requireNonNull(getActivity()).getContentResolver().query(AlertContract.HISTORY_CONTENT_URI,
                null, null, null, null);
        if (query != null) {
            try {
                result = query.getCount();
            } catch (Throwable e) {
                if (query != null) {
                    try {
                        query.close();
                    } catch (Throwable e2) {
                        e.addSuppressed(e2);
                    }
                }
                throw e;
            }
            if (query != null) {
                query.close();
            }
        } else if (query != null) {
            query.close();
        }
        return result;
    }

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    /**
     * Flips whether the row's tag id is selected, redraws the rows and starts the action mode on
     * the first selection. The mode's title is the quantity string for the new count, so two
     * selected ids use the plural form for 2. The mode stays open even when the count falls back
     * to 0.
     */
    private void toggleSelection(View rowView) {
        int current = (Integer) rowView.getTag();
        if (adapter.selectedItems.containsKey(current)) {
            Integer integer = adapter.selectedItems.remove(current);
            Log.i(TAG, "remove value: " + integer);
        } else {
            adapter.selectedItems.put(current, 1);
        }

        // Rebinds the visible rows so that bindView updates each check state.
        adapter.notifyDataSetChanged();

        if (actionMode == null) {
            actionMode = Objects.requireNonNull(getActivity())
                    .startActionMode(actionModeCallback);
        }

        int num = adapter.selectedItems.keySet().size();
        String plural = getResources().getQuantityString(CommonIds.num_selected, num, num);
        actionMode.setTitle(plural);
        rowView.refreshDrawableState();
    }

    /**
     * Controls the contextual action bar. Creating it inflates the context menu, and destroying it
     * by any route empties the selection.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Log.d(TAG, "onCreateActionMode()");

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(ResourceIds.context_history, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            Log.d(TAG, "onCreateActionMode()");
            adapter.notifyDataSetChanged();
            // Returning false reports that the menu did not change.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Respond to clicks on the actions in the CAB
            int id = item.getItemId();
            Log.d(TAG, "onCreateActionMode(): " + item.getItemId());
            // Only delete is handled and returns true. The mode stays open until
            // deleteSelectedItems finishes it; any other item finishes the mode at once and
            // reports the click as unhandled.
            if (id == IdIds.menu_delete) {
                Log.i(TAG, "delete");
                deleteSelectedItems();
                return true;
            }

            mode.finish(); // Action picked, so close the CAB
            return false;
        }

        private void deleteSelectedItems() {
            // The key set is a live view of selectedItems. The deletes do not change it; it is
            // emptied later by onDestroyActionMode when the mode finishes.
            Set<Integer> ids = adapter.selectedItems.keySet();
            // With nothing selected, the method returns without finishing the mode.
            if (ids.isEmpty()) {
                Log.i(TAG, "nothing selected to delete");
                return;
            }

            int count = 0;
            // Issues one delete per id, and count adds up the rows removed. For example, three ids
            // with one already gone give 2 and one error log. The toast appears when at least one
            // row was removed.
            for (Integer id : ids) {
                int result = Objects.requireNonNull(getActivity()).getContentResolver().delete(
                                AlertContract.HISTORY_CONTENT_URI, "_id=?",
                        new String[]{Integer.toString(id)});
                if (result <= 0) {
                    Log.e(TAG, "delete failed: " + id);
                }
                count += result;
            }

            if (count > 0) {
                ActivityLauncher.showToast(getActivity(), getString(StringIds.deleted), Toast.LENGTH_SHORT);
            }
            actionMode.finish();
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Log.d(TAG, "onDestroyActionMode()");
            // The field is cleared only if it still holds this mode, so a newer mode reference is
            // not lost.
            if (actionMode == mode) {
                actionMode = null;
            }
            adapter.selectedItems.clear();
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Yes deletes every history row (null selection) through the application context's resolver
     * and logs a warning when 0 rows go. Both buttons dismiss the dialog and drop the field
     * reference.
     */
    private void showDeleteAllDialog() {
        dialog = new android.app.AlertDialog.Builder(getActivity()).create();

        dialog.setTitle(StringIds.delete_all_history);
        dialog.setMessage(getString(StringIds.dialog_data_rest_message));

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                int count = Objects.requireNonNull(getActivity()).getApplicationContext().getContentResolver()
                        .delete(AlertContract.HISTORY_CONTENT_URI, null, null);

                if (count == 0) Log.w(TAG, "delete failed: list empty?");

                try {
                    dialogInterface.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog = null;
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                try {
                    dialogInterface.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog = null;
            }
        });

        dialog.show();
    }

    //region Menu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity and clear is consumed. Incognito is toggled but then falls
        // through to the superclass result.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finishActivity();
            return true;
        }

        if (itemId == IdIds.menu_clear) {
            onClearClicked();
            return true;
        }

        //icognito setting toggle
        if (itemId == IdIds.menu_incognito) {
            toggleIncognito(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The check mark is redrawn from the stored preference each time the menu is prepared. It
        // defaults to unchecked.
        MenuItem item = menu.findItem(IdIds.menu_incognito);
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        boolean result = sharedPreferences.getBoolean("icognito", false);
        item.setChecked(result);
    }

    //endregion

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility( menuVisible );
        // The cast requires the host to be a BaseActivity. The hint shows only when hints are
        // enabled and the fragment was not restored from saved state.
        if (menuVisible) {
            Log.i(TAG, "settings fragment visible");
            BaseActivity activity = ((BaseActivity) getActivity());
            if ((activity != null) && activity.areHintsEnabled() && (savedState == null)) {
                activity.showHintDialog(getString(StringIds.history),
                        getString(StringIds.history_hint));
            }
        }

        // Runs whether or not the menu is visible, so any visibility change closes an open action
        // mode and, through its callback, clears the selection.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }

        Log.i(TAG, "settings fragment not visible");
    }

    //region LoaderManager

    @Override
    public void onLoadFinished( Loader <Cursor> loader, Cursor cursor) {
        Log.i(TAG, "onLoadFinished(): refreshing adapter");
        // swapCursor does not close the old cursor; closing stays with the loader, which owns it.
        // The field keeps the same cursor for click handling, which moves its position.
        adapter.swapCursor(cursor);
        this.cursor = cursor;

        try {
            // A null or empty cursor shows the empty text in place of the list.
            if ((cursor != null) && (cursor.getCount() > 0)) {
                getListView().setVisibility( View.VISIBLE );
                emptyView.setVisibility(View.GONE);
            } else {
                getListView().setVisibility( View.GONE );
                emptyView.setVisibility(View.VISIBLE);
            }
        } catch (IllegalStateException ex) {
            // getListView throws IllegalStateException when the content view does not exist yet.
            // In that case only the adapter is updated.
            Log.w(TAG, "content not yet created: ");
        }
    }

    @Override
    public Loader <Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");
        // Loads all columns of every history row, sorted by date newest first.
        return new CursorLoader(Objects.requireNonNull(
                getActivity()), AlertContract.HISTORY_CONTENT_URI, null,
                null, null, "date DESC");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The spacer header is added while no adapter is set, and the footers are added after. The
        // header and footers are not selectable. Because they shift list positions, the click
        // handlers use view tags rather than positions.
        setListAdapter(null);
        AppCompatActivity activity = ((AppCompatActivity) Objects.requireNonNull(getActivity()));
        actionBar = activity.getSupportActionBar();
        if (pendingTitle && (actionBar != null)) {
            actionBar.setTitle(StringIds.history);
            pendingTitle = false;
        }

        // A transparent selector hides the tap highlight; HistoryRow's checked state shows
        // selection instead.
        getListView().setSelector(android.R.color.transparent);
        getListView().addHeaderView(AppUtils.FooterViewBuilder.createSpacer(getActivity()),
                null, false);
        setListAdapter(adapter);

        getListView().addFooterView(AppUtils.FooterViewBuilder
                .createSpacer(getActivity()), null, false);

        getListView().addFooterView(AppUtils.FooterViewBuilder
                .createFooter(getActivity(), StringIds.history_delete), null, false);

        getListView().addFooterView(AppUtils.FooterViewBuilder
                .createSpacer(getActivity()), null, false);

        //deal with empty text view
        emptyView = rootView.findViewById(android.R.id.empty);
        // Empty text is shown and the list hidden until onLoadFinished decides from the first
        // cursor.
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(StringIds.no_history);
        getListView().setVisibility( View.GONE );
        // Hook up the selection listener

        getListView().setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView <?> adapterView, View view, int position, long id) {
                        // Returning true consumes the long press, so no click is also delivered.
                        toggleSelection(view);
                        return true;
                    }
                }
        );

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            private void showItem() {
                // Reads from the cursor's current position, which isItemInCursor has just left on
                // the matching row. A value below 0 means there is no detail to open.
                int notificationId = cursor.getInt(cursor.getColumnIndex("notification_id"));
                if (notificationId > -1) {
                    openItem(notificationId);
                } else {
                    ActivityLauncher.showToast(getActivity(), getString(StringIds.no_history_detail), Toast.LENGTH_SHORT);
                }
            }

            private void openItem(int notificationId) {
                if (notificationId > -1) {
                    HistoryFragment fragment = HistoryFragment.this;
                    // Keeping the started task in loadTask blocks further taps until the task
                    // clears it.
                    loadTask = new OpenItemTask(fragment, notificationId).execute();
                }
            }

            private boolean isItemInCursor(int id) {
                // Scans linearly from before the first row. On a match the cursor stays on that
                // row; if none matches, it ends past the last row.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    int columnId = cursor.getInt(cursor.getColumnIndex("_id"));
                    if (id == columnId) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onItemClick(AdapterView <?> parent, View view, int position, long id) {

                // Clicks are ignored while an OpenItemTask is pending. loadTask is cleared when
                // that task has finished.
                if (loadTask != null) {
                    return;
                }

                // The cursor field is null until the first load finishes.
                if ((cursor == null) || (cursor.getCount() == 0)) {
                    Logger.verbose(TAG, "Cannot open history item cursor is empty");
                    return;
                }

                // While the action mode is open, a tap toggles selection instead of opening the
                // item.
                if (actionMode != null) {
                    toggleSelection(view);
                } else {
                    // The tag is the row _id that bindView stored.
                    int current = (Integer) view.getTag();
                    if (!isItemInCursor(current)) {
                        Logger.verbose(TAG, "Cannot open item removed from history");
                        return;
                    }
                    showItem();
                }
            }
        });

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    //endregion

    @Override
    public void onLoaderReset( Loader <Cursor> loader) {
        Log.d(TAG, "onLoaderReset(): emptying adapter");
        // Drops the adapter's cursor when the loader is reset, including by destroyLoader in
        // onDestroyView.
        if(adapter != null) adapter.swapCursor(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        // Created here, before any view exists, so that onActivityCreated can attach it to the
        // list.
        adapter = new HistoryAdapter(getActivity());
        setHasOptionsMenu( true );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(ResourceIds.fragment_history, menu);
        // If the action bar is not known yet, the title is deferred through pendingTitle.
        if (actionBar != null) {
            actionBar.setTitle(StringIds.history);
        } else {
            pendingTitle = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        // Inflated with no parent. rootView is kept so that onActivityCreated can find the empty
        // text view.
        rootView = inflater.inflate(LayoutIds.list, null); // use standard list layout
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // This is called when the Fragment's View has been detached from the
        // activity.
        Objects.requireNonNull(getActivity()).getSupportLoaderManager().destroyLoader(LOADER_ID);
        // The loader is destroyed along with the view, so a later onActivityCreated starts a fresh
        // one through initLoader.
        super.onDestroyView();
    }
}
