// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.widget.list.section;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public class SectionAdapter extends BaseAdapter {
    public SectionAdapter() {}
    public void addView(View view) { throw new UnsupportedOperationException("skeleton"); }
    public void addView(View view, boolean enabled) { throw new UnsupportedOperationException("skeleton"); }
    public void addAdapter(ListAdapter adapter) { throw new UnsupportedOperationException("skeleton"); }
    public void addFooter(View view) { throw new UnsupportedOperationException("skeleton"); }
    public View findRow(int viewId) { throw new UnsupportedOperationException("skeleton"); }

    @Override
    public int getCount() { throw new UnsupportedOperationException("skeleton"); }

    @Override
    public Object getItem(int position) { throw new UnsupportedOperationException("skeleton"); }

    @Override
    public long getItemId(int position) { throw new UnsupportedOperationException("skeleton"); }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) { throw new UnsupportedOperationException("skeleton"); }
}
