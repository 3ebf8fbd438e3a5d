/*
 * Every positional call walks the sections in order, subtracting each section's count until the
 * position falls inside one, then asks that section using the local position. Single views are
 * wrapped in ViewSection, so they answer like one-row adapters. The shared observer is registered
 * on every added adapter and passes its changes on, so the list holding this adapter reloads.
 */
package app.widget.list.section;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One list made of single views and whole adapters, in the order they are added. A change in an
 * added adapter is passed on as a change of this one.
 */
public class SectionAdapter extends BaseAdapter {

    /**
     * ViewSections and added adapters, mixed, in display order.
     */
    private final List<ListAdapter> sections = new ArrayList<>();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public SectionAdapter() {
    }

    /**
     * Adds a row that cannot be clicked, such as a spacer or a header.
     */
    public void addView(View view) {
        addView(view, false);
    }

    public void addView(View view, boolean enabled) {
        sections.add(new ViewSection(view, enabled));
        // A new section shifts the positions after it, so the list is told to reload.
        notifyDataSetChanged();
    }

    /**
     * Adds a row of text under a section; like addView(view), it cannot be clicked.
     */
    public void addFooter(View view) {
        addView(view, false);
    }

    public void addAdapter(ListAdapter adapter) {
        sections.add(adapter);
        // Registered so that changes in that adapter reach this adapter's observers.
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    /**
     * The view added with addView whose id is viewId, or null when there is none.
     */
    public View findRow(int viewId) {
        for (ListAdapter section : sections) {
            // Only ViewSections are searched; a view inside an added adapter is never found here.
            if (section instanceof ViewSection && ((ViewSection) section).view.getId() == viewId) {
                return ((ViewSection) section).view;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter section : sections) {
            // Example: a header view, an adapter of 3 rows and a footer view give 5 rows.
            count += section.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        for (ListAdapter section : sections) {
            // With that layout, position 4 passes the header (4 - 1 = 3) and the adapter (3 - 3 =
            // 0), and lands on the footer at local position 0.
            if (position < section.getCount()) {
                return section.getItem(position);
            }
            position -= section.getCount();
        }
        return null;
    }

    /**
     * The merged list has no stable ids: a row's id is its position. So a section's cursor that its
     * loader has closed is not read when the list saves its state.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each added adapter keeps its own view types, shifted past those of the adapters before it.
     * Single views are never recycled.
     */
    @Override
    public int getViewTypeCount() {
        // ViewSections report ITEM_VIEW_TYPE_IGNORE, so they add no types. At least 1 is returned
        // because ListView refuses a count below 1, which would otherwise happen when the list
        // holds only single views.
        int count = 0;
        for (ListAdapter section : sections) {
            if (!(section instanceof ViewSection)) {
                count += section.getViewTypeCount();
            }
        }
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int offset = 0;
        for (ListAdapter section : sections) {
            if (position < section.getCount()) {
                int type = section.getItemViewType(position);
                // Example: a view, then an adapter with 2 types and 3 rows, then an adapter with 1
                // type. Position 5 passes the view (offset 0, position 4) and the first adapter
                // (offset 2, position 1), and gets 0 + 2 = 2. Negative types, such as
                // ViewSection's, are passed on unshifted so the list still ignores them.
                return type < 0 ? type : offset + type;
            }
            position -= section.getCount();
            if (!(section instanceof ViewSection)) {
                offset += section.getViewTypeCount();
            }
        }
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (ListAdapter section : sections) {
            if (position < section.getCount()) {
                // convertView is handed on unchanged. ListView only offers a recycled view of the
                // same type, and never one for a row whose type is ignored.
                return section.getView(position, convertView, parent);
            }
            position -= section.getCount();
        }
        return null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Single views may be disabled, so the list must ask isEnabled row by row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (ListAdapter section : sections) {
            if (position < section.getCount()) {
                return section.isEnabled(position);
            }
            position -= section.getCount();
        }
        // No row past the end is enabled.
        return false;
    }

    /**
     * A section of one view.
     */
    private static final class ViewSection extends BaseAdapter {
        private final View view;
        private final boolean enabled;

        ViewSection(View view, boolean enabled) {
            this.view = view;
            this.enabled = enabled;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return view;
        }

        @Override
        public long getItemId(int position) {
            // Not used by the outer adapter, whose getItemId returns the position.
            return view.getId();
        }

        @Override
        public int getItemViewType(int position) {
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return enabled;
        }

        @Override
        public boolean isEnabled(int position) {
            return enabled;
        }
    }
}
