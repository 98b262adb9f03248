// Replaces the DragNDropList library (com.terlici.dragndroplist), written here because it is not
// served: only the members the app calls.
package com.terlici.dragndroplist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged by their handle view: the row follows the finger, and on
 * release the adapter hears the start position and the position of the row under the finger.
 */
public class DragNDropListView extends ListView {
    private DragNDropAdapter dragNDropAdapter;
    private boolean draggingEnabled = true;
    private View dragView;
    private int startPosition = INVALID_POSITION;
    private float startY;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDraggingEnabled(boolean draggingEnabled) {
        this.draggingEnabled = draggingEnabled;
    }

    public void setDragNDropAdapter(DragNDropAdapter adapter) {
        dragNDropAdapter = adapter;
        setAdapter(adapter);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragView.setTranslationY(ev.getY() - startY);
                break;
            case MotionEvent.ACTION_UP:
                drop(ev.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return true;
    }

    /**
     * Starts a drag when the touch is on the shown handle of a row.
     */
    private boolean startDrag(MotionEvent ev) {
        if (!draggingEnabled || dragNDropAdapter == null) {
            return false;
        }
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        if (position == INVALID_POSITION) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row.findViewById(dragNDropAdapter.getDragHandler());
        if (handle == null || !handle.isShown()) {
            return false;
        }
        int[] location = new int[2];
        handle.getLocationOnScreen(location);
        float x = ev.getRawX() - location[0];
        float y = ev.getRawY() - location[1];
        if (x < 0 || y < 0 || x >= handle.getWidth() || y >= handle.getHeight()) {
            return false;
        }
        dragView = row;
        startPosition = position;
        startY = ev.getY();
        // Lifted so it is drawn over the rows it passes.
        dragView.setTranslationZ(8 * getResources().getDisplayMetrics().density);
        dragNDropAdapter.onItemDrag(this, row, position, getItemIdAtPosition(position));
        return true;
    }

    /**
     * The end position is that of the first visible row whose bottom is below y, or the last
     * visible row.
     */
    private void drop(float y) {
        int endPosition = getLastVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            if (y < getChildAt(i).getBottom()) {
                endPosition = getFirstVisiblePosition() + i;
                break;
            }
        }
        View view = dragView;
        int start = startPosition;
        endDrag();
        dragNDropAdapter.onItemDrop(this, view, start, endPosition, getItemIdAtPosition(start));
    }

    private void endDrag() {
        dragView.setTranslationY(0);
        dragView.setTranslationZ(0);
        dragView = null;
        startPosition = INVALID_POSITION;
    }
}
