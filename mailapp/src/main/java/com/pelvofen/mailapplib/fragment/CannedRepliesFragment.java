/*
 * Lists stored canned replies from AlertContract.cannedUri through a CursorLoader and shows each
 * message as plain text with its HTML removed. Each bound row carries a RowTag with its _id and
 * cursor position, and editing and selection read that tag instead of the ListView position.
 * EditorActivity is opened with request code REQUEST_CANNED, and onActivityResult inserts or
 * updates a row from the returned extras, which the loader then brings back into the list. A long
 * press, or a tap while the action mode is open, toggles selection by _id, and Delete in that mode
 * removes the selected rows.
 */
package com.pelvofen.mailapplib.fragment;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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

import com.pelvofen.mailapplib.activity.EditorActivity;
import com.pelvofen.mailapplib.customviews.CheckedTextRow;

import app.alerts.transfer.AppUtils.FooterViewBuilder;
import app.alerts.transfer.CommonIds;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.ResourceIds;
import app.alerts.transfer.StringIds;
import app.ui.base.BaseActivity;
import app.alerts.transfer.provider.AlertContract;
import app.common.util.ActivityLauncher;

import java.util.Hashtable;
import java.util.Set;

import org.jsoup.Jsoup;

public class CannedRepliesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = CannedRepliesFragment.class.getName();
    /**
     * The same for every instance; initLoader in onActivityCreated and destroyLoader in onDestroy
     * both use it.
     */
    private final static int loaderId = CannedRepliesFragment.class.hashCode();
    /**
     * Request code for both new and edited replies, checked in onActivityResult.
     */
    private static final int REQUEST_CANNED = 49172;
    private CannedAdapter adapter;
    /**
     * Non-null only while the selection action mode is open; taps toggle selection instead of
     * opening the editor.
     */
    private ActionMode actionMode;
    private View rootView;
    /**
     * The bundle given to onCreate, null on a fresh start; setUserVisibleHint shows the hint
     * dialog only in that case.
     */
    private Bundle savedState;

    /**
     * Tag written to each row in bindView, holding the row's _id and its cursor position, so
     * lookups never involve the header offset.
     */
    class RowTag {
        int id;
        int position;
    }

    class CannedAdapter extends CursorAdapter {
        /**
         * Keys are selected _id values; the stored 1 is only a marker.
         */
        final Hashtable<Integer, Integer> selectedIds = new Hashtable<>();

        CannedAdapter(@NonNull final Context context) {
            super(context, null, 0);
        }

        @Override
        public void bindView(@NonNull View view, Context context, @NonNull Cursor cursor) {
            // A fresh tag on each bind, because recycled views would otherwise keep a previous
            // row's id and position.
            final RowTag tag = new RowTag();
            tag.id = cursor.getInt(cursor.getColumnIndex("_id"));
            tag.position = cursor.getPosition();
            view.setTag(tag);

            final String raw = cursor.getString(cursor.getColumnIndex("message"));
            // Jsoup parses the stored message as HTML and keeps only its text, so "<b>Hi</b>
            // there" becomes "Hi there".
            final String text = Jsoup.parse(raw).text();
            final TextView txt = view.findViewById(IdIds.txt);
            txt.setText(text);
            // Long replies are cut to three lines in the list.
            txt.setMaxLines(3);

            final boolean isSelected = selectedIds.containsKey(tag.id);
            ((CheckedTextRow) view).setChecked(isSelected);
            // Redraws the row so its checked state shows at once.
            view.refreshDrawableState();
        }

        @Override
        public View newView(Context context, @NonNull Cursor cursor, @NonNull ViewGroup parent) {
            // The inflater is fetched from the context for each new row.
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(LayoutIds.row_text_layout, parent, false);
        }
    }

    /**
     * Inserts a reply with only the message column; a null result URI is logged and otherwise
     * ignored.
     */
    private void insertReply(@NonNull final String text) {
        final ContentValues values = new ContentValues();
        values.put("message", text);
        Uri row = getActivity().getContentResolver().insert(AlertContract.cannedUri, values);
        if (row == null) {
            Log.e(TAG, "insert failed: " + values.toString());
        }
    }

    /**
     * Opens the editor with an empty bundle, so no text or id is passed in; the result arrives in
     * onActivityResult.
     */
    private void openNewReply() {
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(getActivity(), EditorActivity.class));
        final Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CANNED);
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
            adapter.notifyDataSetChanged();
            // Returning false reports the menu as unchanged after rows are redrawn.
            return false;
        }

        @Override
        public boolean onActionItemClicked(@NonNull ActionMode mode, @NonNull MenuItem item) {
            if (item.getItemId() == IdIds.menu_delete) {
                Log.i(TAG, "delete");
                deleteSelected();
                return true;
            }
            // Any item other than Delete closes the mode, which clears the selection.
            mode.finish();
            return false;
        }

        // Deletes one row per selected id, shows a toast if any row was removed, then finishes the
        // mode, which clears the selection; with nothing selected it returns and the mode stays
        // open.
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

                // The id goes in as a selection argument; a count of 0 means no row had that id.
                final int count = getActivity().getContentResolver().delete(AlertContract.cannedUri, selector, args);
                if (count <= 0) {
                    Log.e(TAG, "delete failed: " + id);
                }
                numDeleted += count;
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
            // Every exit from the mode drops the selection and redraws the rows unchecked.
            adapter.selectedIds.clear();
            adapter.notifyDataSetChanged();
            Log.i(TAG, "destroyed");
        }
    };

    private void closeScreen() {
        getActivity().finish();
    }

    private void openReplyForEdit(@NonNull final View view) {
        //get row tag
        final RowTag tag = (RowTag) view.getTag();
        //get cursor
        final Cursor cursor = (Cursor) adapter.getItem(tag.position);
        // getItem already positions the cursor; moveToPosition repeats that before the reads.
        cursor.moveToPosition(tag.position);
        //get message and id
        final String text = cursor.getString(cursor.getColumnIndex("message"));
        // The id is read as a string, the same form onActivityResult reads back from the result
        // extras.
        final String id = cursor.getString(cursor.getColumnIndex("_id"));

        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(getActivity(), EditorActivity.class));
        final Bundle bundle = new Bundle();
        // onActivityResult reads text and id back from the result extras under these same keys.
        bundle.putString("text", text);
        bundle.putString("id", id);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CANNED);
    }

    private void toggleSelection(@NonNull final View view) {
        // The tag's _id decides the toggle, so the ListView position plays no part.
        final RowTag tag = (RowTag) view.getTag();
        final Integer id = tag.id;

        final boolean containsKey = adapter.selectedIds.containsKey(id);

        // An id already selected is removed; otherwise it is added with the marker 1.
        if (containsKey) {
            final Integer value = adapter.selectedIds.remove(id);
            Log.i(TAG, "remove value: " + value);
        }
        else {
            adapter.selectedIds.put(id, 1);
        }
        adapter.notifyDataSetChanged();

        // The first toggle opens the action mode; removing the last selection keeps it open with a
        // title for zero.
        if (actionMode == null) {
            actionMode = getActivity().startActionMode(actionModeCallback);
        }
        final int numSelected = adapter.selectedIds.keySet().size();
        // numSelected both picks the plural form and fills the format argument.
        String title = getResources().getQuantityString(CommonIds.num_selected, numSelected, numSelected);

        actionMode.setTitle(title);

        // Refreshes this row at once, along with the full redraw from notifyDataSetChanged.
        view.refreshDrawableState();
    }

    /**
     * Sets the message of the row with this _id; any count other than 1, such as 0 when no row has
     * that id, is only logged.
     */
    private void updateReply(@NonNull final String id, @NonNull final String text) {
        final ContentValues values = new ContentValues();
        values.put("message", text);
        final String selector = "_id=?";
        String[] args = {id};

        final int count = getActivity().getContentResolver().update(AlertContract.cannedUri, values, selector, args);
        if (count != 1) {
            Log.e(TAG, "Update failed: " + values.toString());
        }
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
            openNewReply();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Runs on every visibility change, whether the fragment is being shown or hidden.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Log.i(TAG, "settings fragment visible");
            BaseActivity baseActivity = (BaseActivity) getActivity();
            if (baseActivity != null && baseActivity.areHintsEnabled()) {
                // The hint shows only when the fragment becomes visible, hints are enabled, and no
                // saved state was restored.
                if (savedState == null) {
                    String title = getString(StringIds.history);
                    String message = getString(StringIds.history_hint);
                    baseActivity.showHintDialog(title, message);
                }
            }
        }

        // Any visibility change, shown or hidden, ends an open action mode, which also clears the
        // selection.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }

        Log.i(TAG, "settings fragment not visible");
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        // In selection mode a tap toggles the row; otherwise it opens the reply in the editor.
        if (actionMode != null) {
            toggleSelection(v);
        }
        else {
            openReplyForEdit(v);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onLoadFinished(): Finishing");
        // Only swaps the cursor; list and empty-view visibility are not changed here.
        adapter.swapCursor(data);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");
        // Null projection, selection and sort order: all columns of every row, in the provider's
        // default order.
        return new CursorLoader(getActivity(), AlertContract.cannedUri, null, null, null, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is cleared first so the header below is added before the real adapter is
        // set.
        setListAdapter(null);

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(StringIds.preset_replies);

        // Transparent selector; each row's checked state marks the selection instead.
        getListView().setSelector(android.R.color.transparent);

        final View header = FooterViewBuilder.createSpacer(getActivity());
        // Unselectable spacer header, so it never reaches onListItemClick.
        getListView().addHeaderView(header, null, false);

        setListAdapter(adapter);

        final View footer = FooterViewBuilder.createSpacer(getActivity());
        getListView().addFooterView(footer, null, false);

        final View help = FooterViewBuilder.createFooter(getActivity(), StringIds.canned_delete);
        getListView().addFooterView(help, null, false);

        final TextView emptyView = rootView.findViewById(android.R.id.empty);
        // Starts with the empty text shown and the list hidden.
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(StringIds.preset_replies_empty);

        final ListView listView = getListView();
        listView.setVisibility(View.GONE);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, @NonNull View view, int position, long id) {
                toggleSelection(view);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        //start loader
        final LoaderManager loaderManager = getActivity().getSupportLoaderManager();
        // Reuses an existing loader with this id in the activity's loader manager, or creates one
        // through onCreateLoader.
        loaderManager.initLoader(loaderId, null, this);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Returns when detached, because the insert and update need the activity's content
        // resolver.
        if (getActivity() == null) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);

        final Bundle extras;
        // A result with no intent, or an intent with no extras, is ignored.
        if (data != null) {
            extras = data.getExtras();
        }
        else {
            return;
        }
        if (extras == null) {
            return;
        }

        // Only REQUEST_CANNED results change data.
        if (requestCode == REQUEST_CANNED) {
            try {
                final String id;
                if (extras.containsKey("id")) {
                    id = extras.getString("id");
                }
                else {
                    id = null;
                }

                // A missing, empty or "0" id inserts a new row; any other id, such as "12",
                // updates the row with that _id.
                if (TextUtils.isEmpty(id) || id.equals("0")) {
                    insertReply(extras.getString("text"));
                }
                else {
                    updateReply(id, extras.getString("text"));
                }
            } catch (Exception e) {
                // Any exception from the insert or update is printed and otherwise dropped.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        Log.i(TAG, "onLoadFinished(): reset");
        if (adapter != null) {
            // Drops the adapter's reference to the cursor the loader is releasing.
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so setUserVisibleHint can tell a fresh start from a restore.
        savedState = savedInstanceState;
        // The adapter exists from here, before onActivityCreated attaches it.
        adapter = new CannedAdapter(getActivity());
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the menu_add item that onOptionsItemSelected handles.
        inflater.inflate(ResourceIds.fragment_canned, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        // Inflated with no parent; onActivityCreated later finds the empty view in it.
        rootView = inflater.inflate(LayoutIds.list, null);
        return rootView;
    }

    @Override
    public void onDestroy() {
        //stop loader
        final LoaderManager loaderManager = getActivity().getSupportLoaderManager();
        // The loader is destroyed explicitly because it lives in the activity's loader manager,
        // not the fragment's.
        loaderManager.destroyLoader(loaderId);

        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
    }
}
