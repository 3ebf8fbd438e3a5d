/*
 * Shows the legal document titles from a string array resource and maps each tapped row to an HTML
 * page packaged with the app, opened in WebActivity. onActivityCreated sets the action bar title,
 * adds the spacer header and then sets a LinkAdapter over the array. onListItemClick subtracts the
 * header count from the tapped position and picks an asset path by that index. The action bar home
 * button ends the hosting activity, and the menu creation callbacks add nothing.
 */
package com.pelvofen.mailapplib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.pelvofen.mailapplib.activity.WebActivity;

import app.alerts.transfer.ArrayIds;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.AppUtils;
import app.common.util.ActivityLauncher;

/**
 * Shows the legal documents as a list, with one non-selectable header view above the entries.
 * Tapping an entry opens a bundled asset page in WebActivity.
 */
public class LegalFragment extends ListFragment
{
    private static final String TAG = LegalFragment.class.getName();

    /**
     * Ends the whole hosting activity, not just this fragment.
     */
    private void finishActivity()
    {
        getActivity().finish();
    }

    /**
     * A recycled row is reused as is, and only its text is replaced with the string at that
     * position.
     */
    private class LinkAdapter extends
            ArrayAdapter<String>
    {
        /**
         * Kept so that getView can get the layout inflater service when no recycled row is
         * available.
         */
        private final Context context;

        LinkAdapter(final Context context,
                              final String[] menu)
        {
            // Resource id 0 is passed because getView inflates its own row layout instead of using
            // ArrayAdapter's default row creation.
            super(context, 0, menu);
            this.context = context;
        }

        @Override
        public View getView(final int position,
                            final View convertView,
                            final ViewGroup parent)
        {
            View rowView = convertView;
            if (rowView == null) {
                final LayoutInflater inflater =
                        (LayoutInflater) context.
                                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so the row is not attached here and the ListView
                // adds it itself.
                rowView = inflater.inflate(LayoutIds.row_text, null);
            }
            // This lookup also runs for recycled rows, so a reused row shows the title for its new
            // position.
            final TextView tv_text = rowView.findViewById(IdIds.txt);
            tv_text.setText(getItem(position));
            return rowView;
        }
    }

    private void openWebPage(final String url)
    {
        final Bundle bundle = new Bundle();
        bundle.putString("url", url);
        ActivityLauncher.start
                (getActivity(), WebActivity.class, bundle);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().
                setTitle(StringIds.legal);
        getListView().setSelector(android.R.color.transparent);
        // The header is added before the adapter is set and passes false for selectable, so it
        // cannot be clicked.
        getListView().addHeaderView
                (AppUtils.FooterViewBuilder.createSpacer(getActivity()), null, false);
        // The array length sets the number of rows, but only the first three entries have a page
        // mapped in onListItemClick.
        final String[] legal = getResources().getStringArray(ArrayIds.legal);
        setListAdapter(new LinkAdapter(getActivity(), legal));
        // Needed so that this fragment's onOptionsItemSelected receives the home button press.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView()");
        // Inflated with a null parent, so the returned view is attached by the fragment manager.
        return inflater.inflate(LayoutIds.list, null);
    }

    @Override
    public void onListItemClick(final ListView list, final View v, final int position, final long id)
    {
        final int menuItem = position - list.getHeaderViewsCount();
        // The order of the ArrayIds.legal array must match these cases. Any extra entries do
        // nothing when tapped.
        switch (menuItem) {
            case 0: {
                openWebPage("file:///android_asset/copyright.html");
                break;
            }
            case 1: {
                openWebPage("file:///android_asset/terms_of_service.html");
                break;
            }
            case 2: {
                openWebPage("file:///android_asset/privacy_policy.html");
                break;
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returning true marks the press as handled. Any other item goes to the default handling
        // in super.
        if (item.getItemId() == android.R.id.home) { // android.R.id.home
            finishActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
