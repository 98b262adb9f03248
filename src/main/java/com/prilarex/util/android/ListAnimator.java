/*
 * Slides ListView rows from where they were before an adapter change to where they are after it,
 * and runs a show or hide effect on chosen rows. animateShowHide lazily opens a TransactionState,
 * which records the top of each visible row keyed by item ID, registers itself for the next
 * pre-draw pass and collects one callback per ID. Calls made before that pass join the same
 * transaction. On pre-draw the transaction detaches itself, offsets each moved row by its old top
 * minus its new top and animates it back to zero, then runs the collected callbacks on the rows
 * that now show those IDs.
 */
package com.prilarex.util.android;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.prilarex.utils.Callback;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for animating list view items when the contents change.<br>
 *     <br>
 *     Usage:<br>
 *     <pre>
 *        listView.setAdapter(myAdapter);
 *        listAnimator.animateShowHide(true, position, ListAnimator.ENTIRE_LIST_ITEM);
 *        myAdapter.update(...) --&gt; performs update to the adapter contents
 *     </pre>
 *
 */
public class ListAnimator {
    /**
     * As panelResourceId, this makes the callback act on the whole row: a fade-in on show and
     * nothing on hide.
     */
    public static final int ENTIRE_LIST_ITEM = 0;

    /**
     * One batch of pending animations, tied to the next pre-draw pass of the list.
     */
    private class TransactionState implements ViewTreeObserver.OnPreDrawListener {
        private final Map<Integer, Callback<View>> idsToAnimate = Maps.newHashMap();
        /**
         * Row tops from before the change, keyed by int item ID; onPreDraw adds estimated tops for
         * rows that were not visible then.
         */
        private final Map<Integer, Integer> idsToViewTops;

        public TransactionState(final Map<Integer, Integer> idsToViewTops) {
            this.idsToViewTops = idsToViewTops;
            // Registering here means the recorded tops are compared with whatever layout the list
            // has at its next draw.
            listView.getViewTreeObserver().addOnPreDrawListener(this);
        }

        public void addAnimation(long id, Callback<View> animation) {
            // A later call for the same ID replaces the earlier callback.
            idsToAnimate.put((int) id, animation);
        }

        @Override
        public boolean onPreDraw() {
            final ListAdapter adapter = listView.getAdapter();
            int firstPos = listView.getFirstVisiblePosition();
            // Detaching first makes this pass run once; clearing currentTransaction lets the next
            // animateShowHide take a fresh snapshot.
            listView.getViewTreeObserver().removeOnPreDrawListener(this);
            currentTransaction = null;
            int childCount = (listView.getLastVisiblePosition() -
                    listView.getFirstVisiblePosition()) + 1;
            // An empty list visits no rows.
            if (listView.getCount() == 0) {
                childCount = 0;
            }
            
            List<Integer> indicesToAnimate = Lists.newArrayList();

            for (int i = 0; i < childCount; i++) {
                View view = listView.getChildAt(i);
                long id = adapter.getItemId(firstPos + i);
                int oldTop;
                if (idsToViewTops.containsKey((int) id)) {
                    // appears in the list already, get from storage
                    oldTop = idsToViewTops.get((int) id);
                } else if (i > 0) {
                    // calculate it from the top of the previous item and its height
                    int prevTop = idsToViewTops.get(
                            (int)adapter.getItemId(firstPos + i - 1));
                    // The previous row's ID is always in the map here, because the previous
                    // iteration either found it or stored it. Example: previous old top 200 and
                    // height 80 give this row an old top of 280, so it appears to slide up from
                    // just below its neighbour.
                    View prevView = listView.getChildAt(i - 1);
                    oldTop = prevTop + prevView.getHeight();
                    // Stored so that the next new row can chain from this one.
                    idsToViewTops.put((int) id, oldTop);
                } else {
                    // use the current value
                    oldTop = view.getTop();
                    // A new first row gets its current top, so its delta is zero and it does not
                    // slide.
                    idsToViewTops.put((int) id, oldTop);
                }
                if (idsToAnimate.containsKey((int) id)) {
                    // We need to defer the animation of this one until we have traversed
                    // through all elements.
                    indicesToAnimate.add(i);
                }
                // Example: old top 280 and new top 200 give delta 80; the row is drawn 80 pixels
                // lower at first and then moves up into place.
                int delta = oldTop - view.getTop();
                if (delta != 0) {
                    log.log(Level.FINEST, "Animating position {0} with delta {1}", new Object[] {firstPos + i, delta});

                    view.setTranslationY(delta);

                    view.animate().translationY(0).setDuration(ANIMATION_DURATION);
                }
            }
            
            for (int indexToAnimate: indicesToAnimate) {
                View newItemView = listView.getChildAt(indexToAnimate);
                // The ID is read again from the adapter by position, so the callback gets the view
                // that now shows that ID.
                final int idToAnimate = (int) adapter.getItemId(firstPos + indexToAnimate);
                log.log(Level.FINE, "Checking transaction for ID {0}", idToAnimate);
                Callback<View> callable = idsToAnimate.get(idToAnimate);
                if (callable != null) {
                    callable.call(newItemView);
                }
            }
            // Returning true lets this frame draw with the starting offsets already set.
            return true;
        }
    }

    private static final Logger log = Logger.getLogger(ListAnimator.class.getName());

    /**
     * In milliseconds, shared by every row and panel animation.
     */
    private static final int ANIMATION_DURATION = 300;
    private final ListView listView;

    /**
     * Non-null from the first animateShowHide until the next pre-draw pass; calls in between add
     * to it.
     */
    private TransactionState currentTransaction;

    public ListAnimator(ListView listView) {
        this.listView = listView;

    }

    /**
     * position is an adapter position and the adapter must already be set; the item's ID is
     * captured now, so after the change the callback finds the row by ID even if its position has
     * moved. A panelResourceId other than ENTIRE_LIST_ITEM must name a view inside the row.
     */
    public void animateShowHide(final boolean isShow, final int position, final int panelResourceId) {
        final int idToPreserve = (int) listView.getAdapter().getItemId(position);
        log.log(Level.FINE, "Adding transaction for ID {0} isShow = {1}", new Object[] {idToPreserve, isShow});
        getCurrentTransaction().addAnimation( idToPreserve, new Callback<View>() {
            @Override
            public void call(View view) {
                if (panelResourceId != ENTIRE_LIST_ITEM) {
                    final View panel = view.findViewById(panelResourceId);
                    // Height from the last measure pass; on show the panel starts one full height
                    // above its place and fully transparent.
                    int height = panel.getMeasuredHeight();
                    if (isShow) {
                        log.log(Level.FINEST,"Animating row expand {0} with height {1}",
                                new Object[]{position, height});
                        panel.setTranslationY(-height);
                        panel.setAlpha(0);
                        panel.animate().setDuration(ANIMATION_DURATION)
                                .alpha(1)
                                .translationY(0);
                        // Scrolling keeps the expanded row in view.
                        listView.smoothScrollToPosition(position);
                    } else {
                        log.log(Level.FINEST, "Animating row collapse {0} with height {1}, panel {2}",
                                new Object[] {position, height, panel});
                        // On hide the panel slides up by its height, and its translation is reset
                        // to zero at the end so the view is not left offset.
                        panel.animate().setDuration(ANIMATION_DURATION)
                                .translationY(-height).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        panel.setTranslationY(0);
                                    }
                                });
                    }
                } else {
                    if (isShow) {
                        view.setAlpha(0);
                        view.animate().setDuration(ANIMATION_DURATION).alpha(1);
                    }
                }
            }
        });
    }

    /**
     * Records the top of each attached child by item ID; only the first call after a pre-draw pass
     * builds a new transaction.
     */
    private TransactionState getCurrentTransaction() {
        if (currentTransaction == null) {
            final ListAdapter adapter = listView.getAdapter();
            Map<Integer, Integer> idsToViews = Maps.newHashMap();
            int firstPos = listView.getFirstVisiblePosition();
            for (int i = 0; i < listView.getChildCount(); i++) {
                long id = adapter.getItemId(firstPos + i);
                View view = listView.getChildAt(i);
                idsToViews.put((int) id, view.getTop());
            }
            currentTransaction = new TransactionState(idsToViews);
        }
        return currentTransaction;
    }
}
