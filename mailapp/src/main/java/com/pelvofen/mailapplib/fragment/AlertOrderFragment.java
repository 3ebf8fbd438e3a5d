package com.pelvofen.mailapplib.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.commonsware.cwac.tlv.TouchListView;

import app.alerts.transfer.AppUtils;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.ResourceIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;

import app.common.util.ActivityLauncher;

import java.util.List;
import java.util.Vector;

public class AlertOrderFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private String profileId;
    private int messageType;

    private static final String TAG = AlertOrderFragment.class.getName();
    /**
     * One loader id for this fragment class within the process; it is used with the activity's
     * loader manager.
     */
    private static final int LOADER_ID = AlertOrderFragment.class.hashCode();

    private View rootView;

    private AlertItemAdapter adapter;

    private final TouchListView.DropListener dropListener = new TouchListView.DropListener()
    {
        @Override
        public void drop(int from, int to) {
            // The item is removed first and then inserted at to, so to counts positions after the
            // removal. Dragging row 0 to 2 in [A,B,C] gives [B,C,A].
            AlertItem item = adapter.getItem(from);
            adapter.remove(item);
            adapter.insert(item, to);
        }
    };

    /**
     * The remove gesture only drops the row from the adapter; the provider is untouched.
     */
    private final TouchListView.RemoveListener removeListener = new TouchListView.RemoveListener()
    {
        @Override
        public void remove(int which) {
            AlertItem item = adapter.getItem(which);
            adapter.remove(item);
        }
    };

    private List<AlertItem> loadAlerts(Cursor c)
    {
        Vector<AlertItem> list = new Vector<>();
        // A null or empty cursor gives an empty list, never null.
        if ( c == null || c.getCount() == 0)
        {
            return list;
        }

        // The loader may hand back a cursor that was already read, so it is rewound before
        // iterating.
        c.moveToPosition(-1);
        int columnIndex;
        while (c.moveToNext())
        {
            AlertItem alert = new AlertItem();
            columnIndex = c.getColumnIndex("_id");
            alert.id = c.getInt(columnIndex);
            columnIndex = c.getColumnIndex("name");
            alert.name = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("displayName");
            alert.displayName = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("fireOrder");
            c.getInt(columnIndex);

            list.add(alert);
        }
        return list;
    }

    private void finishActivity()
    {
        getActivity().finish();
    }

    /**
     * Each listed row gets its list position plus one as fireOrder, matched by _id, so the first
     * row is saved as 1 and the third as 3. Rows taken out with the remove gesture are not written
     * here. One toast and one widget refresh follow the whole save.
     */
    private void saveOrder()
    {
        ContentResolver cr;
        ContentValues values = new ContentValues();
        boolean saved = false;
        int nCount = adapter.getCount();
        for (int i=0; i < nCount; i++)
        {
            cr = getActivity().getContentResolver();
            AlertItem item = adapter.getItem(i);
            if (item != null)
            {
                values.clear();
                values.put("fireOrder", i+1);
                values.put("_id", item.id);
                int result = cr.update(AlertContract.ALERTS_URI, values, "_id=?", new String[] {Integer.toString(item.id)});
                // A count other than 1 means no row or several rows matched this _id. The error is
                // logged and shown, and the loop still goes on to the next row.
                if (result != 1)
                {
                    Log.e(TAG, "update error: " + Integer.toString(result));
                    ActivityLauncher.showError(getActivity());
                }
                else
                {
                    saved = true;
                }
            }
        }
        if (saved)
        {
            ActivityLauncher.showToast(getActivity(), getActivity().getString(StringIds.saved), Toast.LENGTH_SHORT);
            AppUtils.refreshWidgets(getActivity().getApplicationContext());
        }
        finishActivity();
    }

    // An ArrayAdapter lets us use its getView() method to conveniently
    // inflate our row views. Otherwise we would need to fill out each view,
    // one by one, in our onLoadFinished() method.
    class AlertItemAdapter extends ArrayAdapter<AlertItem>
    {
        AlertItemAdapter(Context context, List<AlertItem> items)
        {
            super(context, 0, items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated on every call; convertView is not reused.
            View row = getActivity().getLayoutInflater().inflate(LayoutIds.row_alert_order, parent, false);
            final AlertItem item = getItem(position);
            if (item != null)
            {
                ((TextView) row.findViewById(IdIds.txt_name)).setText(item.name);
                ((TextView) row.findViewById(IdIds.txt_sound)).setText(item.displayName);
            }
            return row;
        }
    }

    class AlertItem
    {
        int id;
        String name;
        String displayName;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finishActivity();
            return true;
        }
        if (itemId == IdIds.menu_save) {
            saveOrder();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onLoadFinished (Loader<Cursor> loader, Cursor c)
    {
        Log.i(TAG, "onLoadFinished(): Finishing");

        // Create our Adapter if necessary and set it on our list.
        if (adapter == null || adapter.getCount() == 0)
        {
            List<AlertItem> list = loadAlerts(c);
            adapter = new AlertItemAdapter(getActivity(), list);
            setListAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Log.i(TAG, "onCreateLoader: Loading");

        // Only rows for this profile and message type are loaded, sorted by fireOrder so the list
        // opens in the saved order.
        return new CursorLoader(getActivity(), AlertContract.ALERTS_URI,
                null, "type!=1 AND profile_id=? AND messageType=?",
                new String[]{ profileId, Integer.toString(messageType)},
                "fireOrder ASC");
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The host must be an AppCompatActivity with a support action bar, or this cast or call
        // fails.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setTitle(StringIds.reorder_alerts);

        // rootView comes from onCreateView, which runs before this method. The icon view acts as
        // the drag handle.
        TouchListView tlv = rootView.findViewById(android.R.id.list);
        tlv.setGrabberId(IdIds.icon);
        tlv.setDropListener(dropListener);
        tlv.setRemoveListener(removeListener);
        tlv.setSelector(android.R.color.transparent );

        getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        Log.i(TAG, "onLoadFinished(): reset");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The retained instance keeps the adapter, and with it the unsaved order, across
        // configuration changes.
        setRetainInstance(true);

        // The arguments must be set before onCreate. message_type falls back to -1 when absent.
        Bundle data = getArguments();
        messageType = data.getInt("message_type", -1);
        profileId = data.getString("profile_id");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * {@link #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
     *
     * <p>If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater The LayoutInflater object that can be used to inflate
     * any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's
     * UI should be attached to.  The fragment should not add the view itself,
     * but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is be re-constructed
     * from a previous saved state as given here.
     *
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView (LayoutInflater inflater,
                              ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(LayoutIds.fragment_alert_order, null);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        inflater.inflate(ResourceIds.fragment_alert_order, menu);
    }
}
