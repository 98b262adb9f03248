// Replaces the DragNDropList library (com.terlici.dragndroplist), written here because it is not
// served: only the members the app calls.
package com.terlici.dragndroplist;

import android.view.View;
import android.widget.ListAdapter;

/**
 * The adapter of a DragNDropListView, which also hears its drags. The view only reports a drop;
 * reordering the data is left to the adapter.
 */
public interface DragNDropAdapter extends ListAdapter {
    /**
     * Id of the view, within each row, that starts a drag when touched.
     */
    int getDragHandler();

    void onItemDrag(DragNDropListView parent, View view, int position, long id);

    void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
}
