// Stand-in for CWAC TouchListView (not served): a ListView whose rows are dragged by their grabber
// view and dropped on another row (DropListener) or swiped off to the right (RemoveListener).
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class TouchListView extends ListView {

    private int grabberId = View.NO_ID;
    private DropListener dropListener;
    private RemoveListener removeListener;
    /** The row being dragged, null when no drag is on. */
    private View dragView;
    private int dragFrom;
    private int dragTo;
    private float startX;
    private float startY;

    public TouchListView(Context context) {
        super(context);
    }

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The id of the view inside each row that starts a drag when touched. */
    public void setGrabberId(int grabberId) {
        this.grabberId = grabberId;
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    /** The item row under y (rows are laid out top to bottom), clamped to the visible items. */
    private int positionAt(float y) {
        int position = getLastVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            if (y < getChildAt(i).getBottom()) {
                position = getFirstVisiblePosition() + i;
                break;
            }
        }
        int first = getHeaderViewsCount();
        int last = getCount() - getFooterViewsCount() - 1;
        return Math.max(first, Math.min(last, position));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean startDrag(MotionEvent ev) {
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        if (position < getHeaderViewsCount() || position >= getCount() - getFooterViewsCount()) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View grabber = row == null ? null : row.findViewById(grabberId);
        if (grabber == null) {
            return false;
        }
        Rect bounds = new Rect();
        grabber.getDrawingRect(bounds);
        offsetDescendantRectToMyCoords(grabber, bounds);
        if (!bounds.contains((int) ev.getX(), (int) ev.getY())) {
            return false;
        }
        dragView = row;
        dragFrom = position;
        dragTo = position;
        startX = ev.getX();
        startY = ev.getY();
        row.setAlpha(0.6f);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (removeListener != null) {
                    dragView.setTranslationX(Math.max(0f, ev.getX() - startX));
                }
                dragView.setTranslationY(ev.getY() - startY);
                dragTo = positionAt(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                boolean removed = removeListener != null && ev.getX() - startX > getWidth() / 2f;
                int from = dragFrom - getHeaderViewsCount();
                int to = positionAt(ev.getY()) - getHeaderViewsCount();
                endDrag();
                if (removed) {
                    removeListener.remove(from);
                } else if (dropListener != null && to != from) {
                    dropListener.drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            default:
                break;
        }
        return true;
    }

    private void endDrag() {
        dragView.setAlpha(1f);
        dragView.setTranslationX(0f);
        dragView.setTranslationY(0f);
        dragView = null;
    }

    public interface DropListener {

        /** The item at {@code from} is to move to {@code to} (both item positions). */
        void drop(int from, int to);
    }

    public interface RemoveListener {

        void remove(int which);
    }
}
