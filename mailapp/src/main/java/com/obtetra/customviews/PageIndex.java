/*
 * Shows the current page and the total as a centered "page/total" label inside an inflated child
 * layout. addPage and setPage change a counter and rewrite the label at once; clearPages resets
 * both counters without rewriting it, so the old text stays until the next addPage or setPage.
 */
package com.obtetra.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;

public class PageIndex extends LinearLayout {
    /**
     * page counts from 1, and pageCount grows through addPage until clearPages, which also goes
     * back to page 1. Example: page 2 after five addPage calls shows "2/5".
     */
    private int page = 1;
    private int pageCount;

    public PageIndex(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutInflater li = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent skips the layout root's XML layout parameters; the inflated
        // view is then added to this layout.
        View pageIndex = li.inflate(LayoutIds.page_index, null);
        addView((ViewGroup) pageIndex);
    }

    private void updateLabel() {
        CharSequence text = String.format("%1$d/%2$d", page, pageCount);
        TextView label = findViewById(IdIds.txt_page_index);
        label.setText(text);
    }

    public void addPage() {
        pageCount++;
        updateLabel();
    }

    public void clearPages() {
        pageCount = 0;
        page = 1;
    }

    public void setPage(int newPos) {
        page = newPos;
        updateLabel();
    }
}
