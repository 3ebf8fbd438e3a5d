/*
 * Lists video titles from a string array resource and opens a fixed web address for each of the
 * first four rows. onActivityCreated sets the title and a transparent selector, then adds the
 * spacer header before setting the VideoAdapter, so the header sits at position 0. onListItemClick
 * removes that header offset and passes the matching address to ActivityLauncher.openUrl. The
 * action bar home button ends the hosting activity.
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

import app.alerts.transfer.ArrayIds;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.AppUtils;
import app.common.util.ActivityLauncher;

import java.util.Objects;

/**
 * Lists the video links from ArrayIds.videos, with one non-selectable header view above them.
 * Tapping an entry opens its URL.
 */
public class VideoFragment extends ListFragment
{
    private static final String TAG = VideoFragment.class.getName();

    private void finishActivity()
    {
        // requireNonNull throws NullPointerException at once if the fragment is no longer attached
        // to an activity.
        Objects.requireNonNull(getActivity()).finish();
    }

    private class VideoAdapter extends ArrayAdapter<String>
    {
        /**
         * Kept so that getView can get the layout inflater service when it has to create a row.
         */
        private final Context context;

        VideoAdapter(final Context context,
                     final String[] menu)
        {

            // Resource id 0 is passed because getView inflates the row layout itself.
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
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A missing inflater service fails here with NullPointerException. A null parent
                // leaves attaching the row to the ListView.
                rowView = Objects.requireNonNull(inflater).
                        inflate(LayoutIds.row_text, null);
            }
            // Runs for recycled rows as well, so a reused row always shows the title at its
            // current position.
            final TextView tv_text = rowView.findViewById(IdIds.txt);
            tv_text.setText(getItem(position));
            return rowView;
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) Objects.
                requireNonNull(getActivity())).getSupportActionBar().
                setTitle(StringIds.videos);
        // A transparent selector means tapped rows show no highlight.
        getListView().setSelector(android.R.color.transparent);
        // The header is added before the adapter is set and passes false for selectable, so clicks
        // only reach real entries.
        getListView().addHeaderView
                (AppUtils.FooterViewBuilder.createSpacer(getActivity()), null, false);
        // The number of rows follows the array length, but only indices 0 to 3 open a video.
        final String[] videos = getResources().getStringArray(ArrayIds.videos);
        setListAdapter(new VideoAdapter(getActivity(), videos));
        // Needed so that onOptionsItemSelected is called for the action bar home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView()");
        // Inflated without attaching it to the container, which is left to the fragment manager.
        return inflater.inflate(LayoutIds.list, null);
    }

    @Override
    public void onListItemClick(final ListView list, final View v, final int position, final long id)
    {
        // Removes the header offset. With one header, position 1 maps to entry 0.
        final int menuItem = position - list.getHeaderViewsCount();
        // Each case is tied to an index in ArrayIds.videos, so reordering that array changes which
        // video a row opens. Indices above 3 do nothing.
        switch (menuItem) {
            case 3: {
                ActivityLauncher.openUrl(getActivity(),"http://www.youtube.com/watch?v=yP6TkmdkHD0");
                break;
            }
            case 2: {
                ActivityLauncher.openUrl(getActivity(),"http://www.youtube.com/watch?v=MoUx4AgGjM0");
                break;
            }
            case 1: {
                ActivityLauncher.openUrl(getActivity(),"http://www.youtube.com/watch?v=F9mn6fVdwhQ");
                break;
            }
            // This case comes last in the switch, so the missing break causes no fall-through.
            case 0: {
                ActivityLauncher.openUrl(getActivity(),"http://www.youtube.com/watch?v=K15DAh618n4");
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
        // Returning true stops further handling. Other items go to super.
        if (item.getItemId() == android.R.id.home) { // android.R.id.home
            finishActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
