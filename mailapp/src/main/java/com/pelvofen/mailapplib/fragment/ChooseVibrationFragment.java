/*
 * Lets the user pick a vibration pattern, or none, for one alert row, and writes each change
 * straight into the alert-type content provider. Two cursor loaders fill two
 * VibrationCursorAdapter lists, one for built-in patterns and one for user-recorded patterns.
 * These lists are stitched together with a silent row, a record row, headers and spacers in one
 * SectionAdapter. The adapters share the fragment's selectedVibrateId and vibrateOnSound, and
 * these decide which row shows a check. Long-pressing a recorded pattern opens a contextual action
 * mode whose multi-selection lives in userAdapter.selectedIds and supports delete and edit, and
 * pressing home hands vibrate_id and vibrate_on_sound back to the calling activity.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelvofen.mailapplib.activity.RecordVibrationActivity;
import com.pelvofen.mailapplib.customviews.SoundRow;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.AppState;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.CommonIds;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.ResourceIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;
import app.common.util.ActivityLauncher;
import app.widget.list.section.SectionAdapter;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public class ChooseVibrationFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = ChooseVibrationFragment.class.getName();

    /**
     * Both ids come from the class object's identity hash, so they stay fixed within one process;
     * the user loader adds one, which keeps the two ids distinct even if the sum wraps past
     * Integer.MAX_VALUE.
     */
    private static final int SYSTEM_LOADER_ID = ChooseVibrationFragment.class.hashCode();
    private static final int USER_LOADER_ID = ChooseVibrationFragment.class.hashCode() + 1;

    /**
     * Row _id of the alert being edited, read from the "id" argument; saveVibration uses it as the
     * update selection and writes nothing when it is "-1".
     */
    private String soundId;
    /**
     * Currently chosen pattern _id, replaced on each pattern click and returned to the caller as
     * vibrate_id.
     */
    private String vibrateId;
    /**
     * 0 makes saveVibration write the vibrateId and vibrateOnSound columns; any other value makes
     * it write the accessory columns.
     */
    private int vibrationType = 0;
    private int alertType;
    /**
     * Stored as 1 or 0 by saveVibration and handed back as a boolean by returnResult.
     */
    private boolean vibrateOnSound;
    private View silentRow;

    // contextual action bar
    private ActionMode actionMode;
    private final SelectionLongClickListener longClickListener = new SelectionLongClickListener();
    /**
     * systemAdapter holds user_created=0 rows and userAdapter holds user_created=1 rows; only
     * userAdapter has selection enabled.
     */
    private VibrationCursorAdapter systemAdapter, userAdapter;
    private SectionAdapter concatAdapter;

    // id of the pattern shown as checked in the lists
    private String selectedVibrateId;

    /**
     * Rows without a RowTag, and rows bound by systemAdapter, are consumed here without effect, so
     * only recorded patterns can be multi-selected.
     */
    private class SelectionLongClickListener implements android.widget.AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            VibrationCursorAdapter.RowTag tag = (VibrationCursorAdapter.RowTag) view.getTag();
            if (tag == null || !tag.selectable) {
                return true;
            }

            // tag.position is the row's index within userAdapter's cursor, not within the combined
            // list, so getItem moves that cursor onto the pressed row before _id is read.
            Cursor item = (Cursor)userAdapter.getItem(tag.position);
            int colIndex = item.getColumnIndex("_id");
            int rowId = item.getInt(colIndex);
            userAdapter.toggleSelection(Integer.toString(rowId));

            // The first long press opens the action mode; later presses only change the selection
            // and the title.
            if (actionMode == null) {
                actionMode = Objects.requireNonNull(getActivity()).startActionMode(actionModeCallback);
            }

            // Editing works on one row only, so the edit item is hidden when two or more rows are
            // selected. Example: press rows 3 and 5, count 2, edit hidden; press 5 again, count 1,
            // edit shown.
            int count = userAdapter.selectedIds.keySet().size();

            if (count > 1) {
                setEditVisible(false);
            } else {
                setEditVisible(true);
            }

            String title = getResources().getQuantityString(CommonIds.num_selected, count, count);
            actionMode.setTitle(title);

            // Returning true consumes the long press, so onListItemClick does not also run for it.
            return true;

        }
    }

    // Called when the action mode is created; startActionMode() was called
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Redraws every section so selected rows show their checked state, and caches the edit
            // item for setEditVisible. Returning false reports the menu as unchanged.
            concatAdapter.notifyDataSetChanged();
            editItem = mode.getMenu().findItem(IdIds.menu_edit);
            return false;
        }


        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete and edit each close the mode themselves after acting; any other item closes
            // it right away and reports the click as not handled.
            if (item.getItemId() == IdIds.menu_delete) {
                Log.i(TAG, "delete");
                deleteSelected();
                return true;
            } else if (item.getItemId() == IdIds.menu_edit) {
                Log.i(TAG, "delete");
                editSelected();
                return true;
            } else {
                mode.finish();
            }
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The field is cleared only when it still refers to this mode, so a mode started later
            // is not forgotten.
            if (actionMode == mode) {
              actionMode = null;
            }
            // However the mode ends, the whole multi-selection is dropped and the list redraws;
            // this is how delete and edit clear their selection through finish().
            userAdapter.selectedIds.clear();
            concatAdapter.notifyDataSetChanged();

            Log.i(TAG, "destroyed");
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();

            inflater.inflate(ResourceIds.context_choose_vibration, menu);
            return true;
        }

        // Deletes each selected recorded pattern by _id, one provider call per row, then finishes
        // the mode.
        private void deleteSelected() {
            Set<String> keys = userAdapter.selectedIds.keySet();
            if (keys.isEmpty()) {
                Log.i(TAG, "nothing selected to delete");
                return;
            }
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String id = it.next();
                Objects.requireNonNull(getActivity()).getContentResolver().delete(AlertContract.VIBRATIONS_URI, "_id=?", new String[]{id});
                userAdapter.notifyDataSetChanged();
            }

            ActivityLauncher.showToast(getActivity(), getString(StringIds.deleted), Toast.LENGTH_SHORT);
            actionMode.finish();
        }

        // Opens RecordVibrationActivity prefilled with one selected pattern's id, name and pattern
        // string. With several ids it takes the first in Hashtable iteration order, which is not
        // the order in which they were selected.
        private void editSelected() {
            Set<String> keys = userAdapter.selectedIds.keySet();
            String[] items = new String[keys.size()];
            items = keys.toArray(items);
            if ((items == null) || (items.length == 0)) {
                Log.i(TAG, "nothing selected to edit");
                return;
            }
            String where = "_id=?";
            String [] values = { items[0] };
            Cursor cursor = Objects.requireNonNull(getActivity()).getContentResolver().query(AlertContract.VIBRATIONS_URI, null,
                    where, values, null);
            // A null or empty result ends here, and any cursor that was returned is closed first.
            if ((cursor == null) || (cursor.getCount() == 0)) {
                Log.i(TAG, "cursor empty nothing to edit");
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            // Name and pattern are copied into the extras before the cursor is closed.
            cursor.moveToFirst();
            Intent intent = new Intent(Intent.makeMainActivity(
                    new ComponentName(getActivity(), RecordVibrationActivity.class)));
            intent.putExtra("extra_id1", items[0]);
            intent.putExtra("extra_name", cursor.getString(cursor.getColumnIndex("name")));
            intent.putExtra("extra_pattern", cursor.getString(cursor.getColumnIndex("pattern")));
            cursor.close();
            startActivity(intent);
            actionMode.finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both adapters are created before the arguments are read, because each constructor resets
        // the shared selectedVibrateId to "" and would otherwise erase the id set below.
        concatAdapter = new SectionAdapter();
        systemAdapter = new VibrationCursorAdapter(getActivity());
        userAdapter = new VibrationCursorAdapter(getActivity());
        // Besides allowing multi-selection, this flag marks the user rows in each RowTag, which
        // click handling uses to pick the right cursor.
        userAdapter.enableSelection();
        Bundle args = getArguments();
        if (args != null) {
            soundId = args.getString("id");
            vibrateId = args.getString("vibrate_id");
            // The incoming flag is an int where 1 means vibrate; any other value, including 0 for
            // a missing key, means silent.
            vibrateOnSound = (args.getInt("vibrate_on_sound") == 1);
            vibrationType = args.getInt("vibration_type", 0);
            // Both calls write the same shared field, and calling it on each adapter makes both
            // lists redraw.
            systemAdapter.setSelectedId(vibrateId);
            userAdapter.setSelectedId(vibrateId);
            alertType = args.getInt("alert_type");
        }
        // A fragment receives onOptionsItemSelected only after this call, which is what lets it
        // handle the home item.
        setHasOptionsMenu(true);
    }

    /**
     * Builds the list in display order: spacer, silent row, then (when recorded vibrations are
     * offered) a header, the record row, the user patterns and a spacer, then a header, the
     * built-in patterns and two spacers. Click handling tells rows apart by view id and RowTag,
     * not by list position.
     */
    private void buildAdapterEntries() {
        concatAdapter.addView(AppUtils.FooterViewBuilder.createSpacer(getActivity()));
        addSilentRow();

        if (AppConfig.isRecordedVibrationOffered) {
            // add record entry and user patterns in advanced mode
            concatAdapter.addView(AppUtils.FooterViewBuilder.createHeader(getActivity(),
                    getString(StringIds.user_custom_vibrations)), false);
            addRecordRow();
            concatAdapter.addAdapter(userAdapter);
            concatAdapter.addView(AppUtils.FooterViewBuilder.createSpacer(getActivity()));
        }
        concatAdapter.addView(AppUtils.FooterViewBuilder.createHeader(getActivity(),
                getString(StringIds.vibration_patterns)), false);
        concatAdapter.addAdapter(systemAdapter);
        concatAdapter.addView(AppUtils.FooterViewBuilder.createSpacer(getActivity()));
        concatAdapter.addView(AppUtils.FooterViewBuilder.createSpacer(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");

        // ListFragment's getListView() needs this layout to contain a ListView with the id
        // android.R.id.list.
        View root = inflater.inflate(LayoutIds.list, null);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Rows draw their own check marks, so the list's selector highlight and choice mode are
        // turned off.
        getListView().setSelector(android.R.color.transparent);
        getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
        getListView().setOnItemLongClickListener(longClickListener);
        buildAdapterEntries();
        setListAdapter(concatAdapter);
        LoaderManager loaderManager = Objects.requireNonNull(getActivity()).getSupportLoaderManager();
        // initLoader reuses an existing loader with the same id, so a recreated fragment gets the
        // last cursors again through onLoadFinished.
        loaderManager.initLoader(SYSTEM_LOADER_ID, null, this);
        loaderManager.initLoader(USER_LOADER_ID, null, this);
    }

    /**
     * Edit item of the action mode, set in onPrepareActionMode and null until then.
     */
    MenuItem editItem;

    /**
     * Does nothing until an action mode has prepared its menu.
     */
    public void setEditVisible(Boolean visible) {
        if (editItem == null) {
            return;
        }
        if (visible) {
            editItem.setVisible(true);
        } else {
            editItem.setVisible(false);
        }
    }

    /**
     * Builds the "none" row from the same layout as pattern rows; the icon is made INVISIBLE
     * rather than GONE so its space is kept.
     */
    private void addSilentRow() {
        LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getActivity()).getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View rowView = Objects.requireNonNull(inflater).inflate(LayoutIds.row_sound_layout, null);
        ImageView img = rowView.findViewById(IdIds.img_icon);
        img.setVisibility(View.INVISIBLE);
        TextView txt = rowView.findViewById(IdIds.txt);
        txt.setText(StringIds.none);
        ImageView imageCheck = rowView.findViewById(IdIds.img_check);

        // The silent row is checked exactly when vibrateOnSound is false, while pattern rows need
        // it true. This way only one side shows a check.
        if (!vibrateOnSound) {
            imageCheck.setVisibility(View.VISIBLE);
        } else {
            imageCheck.setVisibility(View.INVISIBLE);
        }

        // The id lets onListItemClick recognise this row; the row carries no RowTag, so long
        // presses on it are ignored.
        rowView.setId(IdIds.silent);
        silentRow = rowView;

        concatAdapter.addView(rowView, true);
    }

    /**
     * Recognised in onListItemClick by its id, which opens the recorder.
     */
    private void addRecordRow() {
        View rowView = AppUtils.FooterViewBuilder.createTextRow(getActivity(), StringIds.record_my_own);
        rowView.setId(IdIds.record_my_own);
        AppUtils.FooterViewBuilder.createTextRow(getActivity(), StringIds.record_my_own);

        concatAdapter.addView(rowView, true);
    }

    private void openRecorder() {

        ActivityLauncher.start(getActivity(), RecordVibrationActivity.class);
    }

    /**
     * When vibrateOnSound is false and neither adapter's selectedIds holds the value 1, the tap
     * returns early and nothing is saved. Otherwise toggleSilent flips the state. Example:
     * vibrateOnSound true with empty maps shows the check, clears the pattern id and stores
     * vibrateOnSound 0.
     */
    private void onSilentRowClicked() {
        if (!vibrateOnSound &&
                !systemAdapter.selectedIds.containsValue(1) &&
                !userAdapter.selectedIds.containsValue(1)) {
            Log.i(TAG, "double tap on silent row");
            return;
        }

        toggleSilent();
        systemAdapter.selectedIds.clear();
    }

    /**
     * Resets the shared id to "-1" through both adapters so both lists redraw without a check; the
     * row's own adapter, picked by RowTag.selectable, then supplies the cursor and receives the
     * new id.
     */
    private void onPatternRowClicked(View v) {
        userAdapter.setSelectedId("-1");
        systemAdapter.setSelectedId("-1");
        VibrationCursorAdapter.RowTag tag = (VibrationCursorAdapter.RowTag)v.getTag();
        Cursor c;
        if (tag.selectable) {
            c = userAdapter.getCursor();
        } else {
            c = systemAdapter.getCursor();
        }

        // The position was captured at bind time inside that adapter's cursor, so it maps back to
        // the same row wherever the section sits in the list.
        c.moveToPosition(tag.position);

        String pattern = c.getString(c.getColumnIndex("pattern"));
        playPattern(pattern);
        String id = c.getString(c.getColumnIndex("_id"));
        if (tag.selectable) {
            userAdapter.setSelectedId(id);
        } else {
            systemAdapter.setSelectedId(id);
        }
        // Set before saveVibration, which reads this field instead of taking the id as an
        // argument.
        vibrateId = id;
        // This save still carries the old vibrateOnSound. onListItemClick then calls
        // updateSilentCheck(true), which saves again with true.
        saveVibration();
    }

    /**
     * Throws if the fragment is not attached, since the application context comes from
     * getActivity().
     */
    private void playPattern(String pattern) {
        long [] playPattern = AlertContract.PatternHelper.parse(pattern);
        AppUtils.vibrate(Objects.requireNonNull(getActivity()).getApplicationContext(), playPattern, -1);
    }

    /**
     * false selects the silent row and clears the pattern check, and true marks a pattern as
     * active; either way the result is saved. Its one caller, onListItemClick, passes true.
     */
    private void updateSilentCheck(boolean fromPatternLayer) {
        // update silent check image
        ImageView imageCheck = silentRow.findViewById(IdIds.img_check);

        if (!fromPatternLayer) {
            imageCheck.setVisibility(View.VISIBLE);
            systemAdapter.setSelectedId("-1");
            vibrateOnSound = false;
        } else {
            imageCheck.setVisibility(View.INVISIBLE);
            vibrateOnSound = true;
        }
        saveVibration();
    }

    /**
     * Unlike updateSilentCheck, the new state comes from the check image's current visibility
     * rather than from vibrateOnSound, so the image and the field must stay in step.
     */
    private void toggleSilent() {
        // update silent check image
        ImageView imageCheck = silentRow.findViewById(IdIds.img_check);
        boolean isVisible = (imageCheck.getVisibility() == View.VISIBLE);
        if (! isVisible) {
            imageCheck.setVisibility(View.VISIBLE);
            systemAdapter.setSelectedId("-1");
            vibrateOnSound = false;
        } else {
            imageCheck.setVisibility(View.INVISIBLE);
            vibrateOnSound = true;
        }
        saveVibration();
    }

    /**
     * Writes the current choice into the alert-type row whose _id is soundId. If exactly one row
     * changed and vibration is shared by type, saveSoundVibration then runs as well.
     */
    private void saveVibration() {
        // soundId must have come from the "id" argument because it is dereferenced here; "-1"
        // leaves the provider untouched while the UI and returnResult still reflect the choice.
        if (soundId.equals("-1")) return;

        Uri uri = AlertContract.AlertTypeUri.forAlertType(this.alertType);
        ContentResolver resolver = Objects.requireNonNull(getActivity()).getContentResolver();
        ContentValues values = new ContentValues();
        // Example: vibrationType 0, vibrateId "7" and vibrateOnSound true give vibrateId="7" and
        // vibrateOnSound=1; with vibrationType 1 the same values go to accessoryVibrateId and
        // accessoryIsVibrate.
        if (this.vibrationType == 0) {
            values.put("vibrateId", this.vibrateId);
            values.put("vibrateOnSound", this.vibrateOnSound? 1:0);
        } else {
            values.put("accessoryVibrateId", this.vibrateId);
            values.put("accessoryIsVibrate", this.vibrateOnSound? 1:0);
        }
        // When forAlertType returns null, nothing is written and nothing is logged.
        if (uri != null) {
            int count = resolver.update(uri, values,
                    "_id=?", new String[]{soundId});

            // Zero or several updated rows are only logged; the shared copy runs only after
            // exactly one.
            if (count != 1) {
                Log.e(TAG, "problem");
            } else {
                if (AppState.isVibrationSharedByType) {
                    saveSoundVibration();
                }
            }
        }
    }

    // applies the vibration settings to every row of the alert type
    private void saveSoundVibration() {
        ContentResolver resolver = Objects.requireNonNull(getActivity()).getContentResolver();
        ContentValues values = new ContentValues();
        // Writes the main vibrateId and vibrateOnSound columns whatever vibrationType is, and puts
        // vibrateOnSound as a boolean rather than the 1 or 0 used in saveVibration.
        values.put("vibrateId", vibrateId);
        values.put("vibrateOnSound", this.vibrateOnSound);

        Uri alertTypeUri = AlertContract.AlertTypeUri.forAlertType(this.alertType);

        if (alertTypeUri == null) return;

        // A null selection with null arguments asks the provider to update all rows behind the
        // URI.
        long count = resolver.update(alertTypeUri, values, null, null);

        if (count <= 0) {
            Log.i(TAG, "update error: " + values);
            return;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The result is set before finishing so the caller receives it; any other item falls
        // through to the default handling.
        if (itemId == android.R.id.home) {
            returnResult();
            Objects.requireNonNull(getActivity()).finish();
            return true;
        }
        Log.w(TAG, "Unknown command: "+itemId);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The silent and record rows have fixed ids; any other clicked row is treated as a pattern
        // row and is expected to carry a RowTag.
        int viewId = v.getId();
        if (viewId == IdIds.silent) {
            onSilentRowClicked();
        } else if (viewId == IdIds.record_my_own) {
            openRecorder();
        } else {
            onPatternRowClicked(v);
            updateSilentCheck(true);
        }
    }

    public void returnResult() {
        Intent intent = new Intent();
        // vibrate_id stays the last clicked pattern even when silent is chosen, and
        // vibrate_on_sound goes back as a boolean although the matching argument arrived as an
        // int.
        intent.putExtra("vibrate_id", vibrateId);
        intent.putExtra("vibrate_on_sound", vibrateOnSound);
        Objects.requireNonNull(getActivity()).setResult(Activity.RESULT_OK, intent);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onLoadFinished(): Finishing");

        // Routes each cursor by loader id; swapCursor does not close the previous cursor, which
        // remains the loader's to manage.
        int id = loader.getId();
        if (id == SYSTEM_LOADER_ID) {
            systemAdapter.swapCursor(data);
        } else if (id == USER_LOADER_ID) {
            userAdapter.swapCursor(data);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");

        // Both loaders read the same URI and split it by user_created; an unknown id yields null.
        if (id == SYSTEM_LOADER_ID) {
            return new CursorLoader(Objects.requireNonNull(getActivity()),
                    AlertContract.VIBRATIONS_URI, null,
                    "user_created=0", null, null);
        } else if (id == USER_LOADER_ID) {
            return new CursorLoader(Objects.requireNonNull(getActivity()),
                    AlertContract.VIBRATIONS_URI, null,
                    "user_created=1", null, null);
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.i(TAG, "onLoadFinished(): reset");
        // Swapping in null makes the adapters drop the cursor the loader is about to release.
        int id = loader.getId();
        if (id == SYSTEM_LOADER_ID) {
            systemAdapter.swapCursor(null);
        } else if (id == USER_LOADER_ID) {
            userAdapter.swapCursor(null);
        }
    }

    /**
     * A non-static inner class, so bindView can read the fragment's selectedVibrateId,
     * vibrateOnSound and userAdapter.
     */
    class VibrationCursorAdapter extends CursorAdapter {
        /**
         * Keys are row _id strings mapped to 1; toggleSelection always writes userAdapter's map,
         * whichever adapter it is called on.
         */
        final Hashtable<String, Integer> selectedIds;
        private final LayoutInflater inflater;
        private boolean selectable;

        VibrationCursorAdapter(Context context) {
            // Starts with no cursor and flags 0, so the adapter registers no content observer of
            // its own; rows arrive through swapCursor.
            super(context, null, 0);
            this.selectedIds = new Hashtable<>();
            this.inflater = LayoutInflater.from(context);
            // Resets the fragment-wide id so that the equals call in bindView has a non-null
            // receiver.
            selectedVibrateId = "";
        }

        private void enableSelection() {
            this.selectable = true;
        }

        /**
         * Changes the id for both adapters but redraws only this one.
         */
        void setSelectedId(String id) {
            selectedVibrateId = id;
            notifyDataSetChanged();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A fresh RowTag on each bind records the cursor position and whether the row belongs
            // to userAdapter, which the click and long-click handlers read back.
            RowTag rowTag = new RowTag();
            rowTag.position = cursor.getPosition();
            rowTag.selectable = selectable;
            view.setTag(rowTag);

            String rowId = cursor.getString(cursor.getColumnIndex("_id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));

            TextView txt = view.findViewById(IdIds.txt);
            txt.setText(name);

            ImageView imageCheck = view.findViewById(IdIds.img_check);

            // selectedVibrateId is one fragment field shared by both adapters. The check shows
            // only for the matching id and only while vibrateOnSound is true, the opposite of the
            // silent row.
            if (selectedVibrateId.equals(rowId) && vibrateOnSound) {
                imageCheck.setVisibility(View.VISIBLE);
            } else {
                imageCheck.setVisibility(View.INVISIBLE);
            }

            // Rows in either list look up their _id in userAdapter's multi-selection map.
            Hashtable<String, Integer> ids = userAdapter.selectedIds;

            boolean isChecked = ids.containsKey(rowId);
            ((SoundRow)view).setChecked(isChecked);
            view.refreshDrawableState();
        }

        /**
         * A second toggle of the same id removes it, so repeated long presses move a row in and
         * out of the selection.
         */
        void toggleSelection(String id) {
            if (! userAdapter.selectedIds.containsKey(id)) {
                userAdapter.selectedIds.put(id, 1);
            } else {
                userAdapter.selectedIds.remove(id);
            }
            this.notifyDataSetChanged();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated against the parent without attaching, so the list's layout params apply;
            // bindView fills in the content afterwards.
            final View view = this.inflater.inflate(LayoutIds.row_sound_layout, parent, false);
            return view;
        }
        /**
         * position is the index inside the owning adapter's cursor, and selectable is true only
         * for userAdapter rows.
         */
        class RowTag {
            boolean selectable;
            int position;
        }
    }

}
