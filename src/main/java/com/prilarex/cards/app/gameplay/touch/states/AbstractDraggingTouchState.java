/*
 * Handles the touch states that drag a pile's selected cards, with two-finger rotation and pinch
 * zoom layered on the drag. Each state keeps the dragged anchor card, its offset when the pointer
 * went down, and the baselines for rotation and zoom. The copy constructor passes all of these to
 * the next state, so a gesture carries on across state changes. The maybeStart methods must run
 * before the matching maybeAdjust methods, because the adjust methods measure from the baselines
 * they record. maybeCommitRotate sends a finished rotation to the server and clears the rotation
 * baselines. Drop candidates come from a hit rect around the selection, which the controller
 * searches and ranks with the orderings declared at the end.
 */
package com.prilarex.cards.app.gameplay.touch.states;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.app.gameplay.AbstractPileRenderable;
import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.app.gameplay.HandRenderable;
import com.prilarex.cards.app.gameplay.Paints;
import com.prilarex.cards.app.gameplay.PileRenderable;
import com.prilarex.cards.app.gameplay.SimpleCardRenderable;
import com.prilarex.cards.app.gameplay.rendering.Renderable;
import com.prilarex.cards.app.gameplay.touch.TouchHandler;
import com.prilarex.cards.rest.api.AllowedGesturesDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.util.android.MotionEvents;
import com.prilarex.util.android.Rects;
import com.prilarex.util.android.graphics.Matrices;
import com.prilarex.util.android.graphics.TempCache;
import com.prilarex.utils.geometry.Point2DFloat;
import com.prilarex.utils.geometry.Points;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public abstract class AbstractDraggingTouchState extends TouchHandler {

    private final static Logger log = Logger.getLogger(AbstractDraggingTouchState.class.getName());

    protected final SimpleCardRenderable card;
    /**
     * Pile-local offset of the anchor card at pointer down. Later states hold this same PointF
     * object, so changing it changes it for every state that shares it.
     */
    final protected PointF initialCardPos;
    /**
     * Rotation of the top selected card when rotation began, in degrees; maybeCommitRotate sets it
     * back to 0.
     */
    private float startCardRotationDegrees;
    /**
     * Angle of the line from pointer 0 to pointer 1 when rotation began, in radians, as returned
     * by atan2.
     */
    private double startFingerAngleRadians;
    /**
     * Anchor card zoom and finger distance recorded by maybeStartZoom; maybeAdjustZoom scales
     * startZoom by the ratio of current to starting finger distance.
     */
    protected float startZoom;
    protected float startFingerDist;

    protected AbstractDraggingTouchState(SimpleCardRenderable card, GameController controller, MotionEvent pointerDownEvent, Matrix transformMatrix) {
        super(controller, pointerDownEvent, transformMatrix);
        this.card = card;
        this.initialCardPos = new PointF();
        initialCardPos.set(card.getOffsetX(), card.getOffsetY());
    }

    /**
     * Keeps the same card and initial-position object and copies the gesture baselines, so a
     * rotation or pinch already under way continues in the new state without restarting.
     */
    protected AbstractDraggingTouchState(AbstractDraggingTouchState previousState) {
        super(previousState);
        this.card = previousState.getCard();
        this.initialCardPos = previousState.getInitialCardPos();
        this.startCardRotationDegrees = previousState.startCardRotationDegrees;
        this.startFingerAngleRadians = previousState.startFingerAngleRadians;
        this.startZoom = previousState.startZoom;
        this.startFingerDist = previousState.startFingerDist;
    }

    /**
     * Builds a comparator that ranks renderables by squared distance from the anchor card, in root
     * coordinates. The anchor position is computed once, when the comparator is built, so it does
     * not follow later moves. Example: anchor at (0,0), lhs at (3,4) gives 25 and rhs at (6,8)
     * gives 100, so compare returns -1.
     */
    protected Comparator<Renderable> nearestToSelection() {
        float[] cardXY = card.getOffsetXY();
        card.getParentTransformer().getChildToRoot().mapPoints(cardXY);
        Point2DFloat cardPt = Points.wrap(cardXY);
        return new Comparator<Renderable>() {
            @Override
            public int compare(Renderable lhs, Renderable rhs) {
                int order;
                if (lhs == rhs) {
                    order = 0;
                } else {
                    float[] lhsXY = lhs.getOffsetXY();
                    Renderable lhsTarget = cardOrPileToGestureTarget(lhs);
                    // The offset is mapped with the transform of the gesture target, not of lhs
                    // itself. If the target is neither a card nor a PileRenderable, the offset
                    // stays in local coordinates.
                    if (lhsTarget instanceof SimpleCardRenderable) {
                        ((SimpleCardRenderable) lhsTarget).getParentTransformer().getChildToRoot().mapPoints(lhsXY);
                    } else if (lhsTarget instanceof PileRenderable) {
                        ((PileRenderable) lhsTarget).getParent().getChildToRoot().mapPoints(lhsXY);
                    }
                    float[] rhsXY = rhs.getOffsetXY();
                    Renderable rhsTarget = cardOrPileToGestureTarget(rhs);
                    if (rhsTarget instanceof SimpleCardRenderable) {
                        ((SimpleCardRenderable) rhsTarget).getParentTransformer().getChildToRoot().mapPoints(rhsXY);
                    } else if (rhsTarget instanceof PileRenderable) {
                        ((PileRenderable) rhsTarget).getParent().getChildToRoot().mapPoints(rhsXY);
                    }
                    float lDist = cardPt.distanceSq(lhsXY[0], lhsXY[1]);
                    float rDist = cardPt.distanceSq(rhsXY[0], rhsXY[1]);
                    // Uses explicit comparisons so that distances differing by less than 1 still
                    // order correctly.
                    order = lDist == rDist ? 0 : (lDist < rDist ? -1 : 1);
                }
                return order;
            }

            // A card is replaced by its parent pile. A PileRenderable is replaced by its gesture
            // target if it has one, and otherwise stays as the pile. A parent that is not a
            // PileRenderable is returned as is.
            private Renderable cardOrPileToGestureTarget(Renderable r) {
                if (r instanceof SimpleCardRenderable) {
                    r = ((SimpleCardRenderable) r).getParentPile();
                }
                Renderable result = r;
                if (r instanceof PileRenderable) {
                    PileRenderable pile = (PileRenderable) r;
                    result = pile;
                    Renderable targetRenderable = pile.getGestureTargetRenderable();
                    if (targetRenderable != null) {
                        result = targetRenderable;
                    }
                }
                return result;
            }
        };
    }

    /**
     * Uses the last element of the selection as the top card. Its offset is mapped to root
     * coordinates and passed to the controller, and nothing happens while the selection is empty.
     */
    protected void updateGestureTargets() {
        List<? extends SimpleCardRenderable> selection = getSelection();
        if (!selection.isEmpty()) {
            SimpleCardRenderable topCard = selection.get(selection.size() - 1);
            float[] xy = topCard.getOffsetXY();
            topCard.getParentTransformer().getChildToRoot().mapPoints(xy);
            getController().updateGestureTargets(xy[0], xy[1]);
        }
    }

    /**
     * Applies the server's reply about which gestures are allowed.
     */
    public void onAllowedGestures(AllowedGesturesDTO dto) {
        // Raises the selection start when the server allows only higher indexes, which narrows the
        // dragged stack. Example: start 2 and minimum allowed 4 give a start of 4. Only a live
        // state does this.
        if (dto.getMinAllowedSourceIndex() > getSelectionStart() && isLive()) {
            getPile().setSelectionStart(dto.getMinAllowedSourceIndex());
        }
        if (!Strings.isNullOrEmpty(dto.getSourceHint())) {
            getController().postMessage(dto.getSourceHint());
        }
        // When the two source indexes are equal, neither the candidate targets nor the highlighted
        // targets change.
        if (dto.getMinSourceIndex() != dto.getMaxSourceIndex()) {
            // Candidate targets are replaced only when the reply's minimum source index matches
            // the current selection start. The highlight is refreshed either way.
            if (dto.getMinSourceIndex() == getSelectionStart()) {
                getController().setCandidateGestureTargets(dto.getGestureTargets());
            }
            updateGestureTargets();
        }
    }

    SimpleCardRenderable getCard() {
        return card;
    }

    protected AbstractPileRenderable getPile() {
        return card.getParentPile();
    }

    /**
     * Returns the first hit in the given ordering from a shrunk hit rect, or null when nothing is
     * hit.
     */
    protected Renderable computeDragHit(MotionEvent.PointerCoords currentCoords, Function<Renderable, Renderable> substitution, Predicate<Renderable> filter, Comparator<? super Renderable> ordering) {
        Iterable<Renderable> filteredHits = computeDragHits(currentCoords, substitution, filter, ordering, true);
        return Iterables.isEmpty(filteredHits) ? null : filteredHits.iterator().next();
    }

    /**
     * Unions the hit boxes of every selected card in pile coordinates and transforms the result to
     * view coordinates. It can shrink the rect about its centre, then asks the controller for
     * renderables inside it, substituted, filtered and sorted by the caller's functions.
     */
    protected Iterable<Renderable> computeDragHits(MotionEvent.PointerCoords currentCoords, Function<Renderable, Renderable> substitution, Predicate<Renderable> filter, Comparator<? super Renderable> ordering, boolean shrink) {
        RectF hitRect = new RectF();
        // getOffsetHitBox returns the rect it fills, so the variable is reassigned and the
        // returned rect is the one released to the cache.
        Rect tmpRect = TempCache.tempRects.alloc();
        for (SimpleCardRenderable cr : card.getParentPile().getSelection()) {
            tmpRect = cr.getOffsetHitBox(tmpRect);
            Rects.union(hitRect, tmpRect);
        }
        TempCache.tempRects.release(tmpRect);
        RectF viewHitRect = Matrices.transform(getCard().getParentTransformer(), hitRect, TempCache.tempRectFs.alloc());
        float width = viewHitRect.width();
        float height = viewHitRect.height();
        if (shrink) {
            // The shrunk size is a percentage of the full size, raised to at least the minimum
            // pixel size but never above the original. Example: 200 wide shrunk to 80 moves each
            // side in by 60.
            float newWidth = Math.min(width, Math.max(Paints.HIT_RECT_MIN_WIDTH_PX, Paints.HIT_RECT_SIZE_PC * width / 100));
            float newHeight = Math.min(height, Math.max(Paints.HIT_RECT_MIN_HEIGHT_PX, Paints.HIT_RECT_SIZE_PC * height / 100));
            viewHitRect.inset((width - newWidth) / 2, (height - newHeight) / 2);
        }
        Iterable<Renderable> renderables = getController().getRenderablesInViewRect(viewHitRect, substitution, filter, ordering);
        // The cached rect is released only after the controller query, because the query reads it.
        TempCache.tempRectFs.release(viewHitRect);
        return renderables;
    }

    /**
     * Moves the selection by the distance the pointer has travelled since pointer down. It then
     * updates hand visibility and the selection zoom from the pointer's mapped position.
     */
    protected void translateSelection() {
        Matrix pointerOffset = TempCache.tempMatrices.alloc();
        pointerOffset.setTranslate(currentCoords.x - pointerDownCoords.x, currentCoords.y - pointerDownCoords.y);
        card.getParentPile().translateSelection(pointerOffset);
        TempCache.tempMatrices.release(pointerOffset);

        // Current coordinates are mapped through the pile's child-to-root matrix before they are
        // compared with the view bottom and used for the zoom lookup.
        float[] coords = new float[]{ currentCoords.x, currentCoords.y };
        Matrix childToRoot = getPile().getChildToRoot();
        childToRoot.mapPoints(coords);
        float density = getController().getActivity().getResources().getDisplayMetrics().density;
        int viewBottom = getController().getView().getBottom();
        // Two thresholds leave a band between them where the state does not change, so small
        // movements do not flip the hand. Example: density 2 and bottom 1000 hide it above y 920,
        // show it below y 952, and change nothing in between.
        if (coords[1] < viewBottom - 40 * density) {
            getController().setHandHidden(true);
        } else if (coords[1] > viewBottom - 24 * density) {
            getController().setHandHidden(false);
        }
        float pileZoom = Matrices.getScale(childToRoot);
        // Dividing by the pile's own scale makes the cards' total scale equal the view's zoom for
        // that position. This is skipped during a pinch so the user's zoom is not overwritten.
        if (!isZooming()) {
            applySelectionZoom(getController().getView().zoomForPos(coords) / pileZoom);
        }
    }

    protected void applySelectionZoom(float zoom) {
        log.log(Level.FINER, "Applying selection zoom {0}", zoom);
        for (SimpleCardRenderable renderable : getSelection()) {
            renderable.setZoom(zoom, true);
        }
    }

    PointF getInitialCardPos() {
        return initialCardPos;
    }

    protected int getSelectionStart() {
        return card.getParentPile().getSelectionStart();
    }

    protected List<? extends SimpleCardRenderable> getSelection() {
        return card.getParentPile().getSelection();
    }

    /**
     * Always records the zoom baselines. While no rotation is active it also records the finger
     * angle and the top selected card's rotation, and it returns true only in that case. Pointer
     * index 1 must exist in the event.
     */
    protected boolean maybeStartRotationOrZoom(MotionEvent event) {
        boolean started = false;
        maybeStartZoom(event);
        if (!getFingerState().contains(FingerState.ROTATING) && !getSelection().isEmpty()) {
            MotionEvent.PointerCoords firstPointer = new MotionEvent.PointerCoords();
            MotionEvent.PointerCoords secondPointer = new MotionEvent.PointerCoords();
            event.getPointerCoords(0, firstPointer);
            event.getPointerCoords(1, secondPointer);
            startFingerAngleRadians = Math.atan2(secondPointer.y - firstPointer.y,
                    secondPointer.x - firstPointer.x);
            // The baseline rotation is read from the top selected card, the only card that
            // maybeAdjustRotationOrZoom rotates.
            startCardRotationDegrees = getSelection().get(getSelection().size() - 1).getRotationOffset();
            started = true;
        }
        return started;
    }

    protected void maybeStartZoom(MotionEvent event) {
        if (!getSelection().isEmpty()) {
            MotionEvent.PointerCoords firstPointer = new MotionEvent.PointerCoords();
            MotionEvent.PointerCoords secondPointer = new MotionEvent.PointerCoords();
            event.getPointerCoords(0, firstPointer);
            event.getPointerCoords(1, secondPointer);
            // The zoom baseline is taken from the anchor card, not from every selected card.
            startFingerDist = Points.newPoint2D(firstPointer.x, firstPointer.y).distance(secondPointer.x, secondPointer.y);
            startZoom = card.getZoom();
        }
    }

    /**
     * Rotation delta is the change in finger angle converted to degrees. Example: a 0 rad start
     * and π/18 rad now give 10°, so a card that started at 30° gets 40°. Zoom is adjusted
     * afterwards, even when the rotation step is skipped.
     */
    protected void maybeAdjustRotationOrZoom(MotionEvent event) {
        if (!getSelection().isEmpty() && event.getPointerCount() >= 2) {
            MotionEvent.PointerCoords firstPointer = new MotionEvent.PointerCoords();
            MotionEvent.PointerCoords secondPointer = new MotionEvent.PointerCoords();
            event.getPointerCoords(0, firstPointer);
            event.getPointerCoords(1, secondPointer);
            double fingerAngleRadians = Math.atan2(secondPointer.y - firstPointer.y,
                    secondPointer.x - firstPointer.x);
            double rotDeltaDeg = (fingerAngleRadians - startFingerAngleRadians) * 180 / Math.PI;
            float cardRotation = (float) (startCardRotationDegrees + rotDeltaDeg);
            float scale = Matrices.getScale(getPile().getChildToRoot());
            boolean rotating = false;
            // rotation starts past 5 degrees with fingers at least 80dp apart
            if (isRotating() || (Math.abs(rotDeltaDeg) > 5.0 &&
                    MotionEvents.distance(firstPointer, secondPointer) * scale >= 80.0F * getController().getContext().getResources().getDisplayMetrics().density)) {
                // Once rotating is set it stays set until maybeCommitRotate clears it, so the
                // thresholds apply only at the start.
                rotating = true;
            }
            if (rotating) {
                setRotating(true);
                getSelection().get(getSelection().size() - 1).setRotationOffset(cardRotation);
            }
        }
        maybeAdjustZoom(event);
    }

    /**
     * A pinch starts once the finger distance, scaled by the pile's scale, changes by more than 24
     * pixels, with no density factor. The anchor zoom becomes startZoom times the distance ratio.
     * Example: 1.0, 200 then 300 give 1.5.
     */
    protected void maybeAdjustZoom(MotionEvent event) {
        if (!getSelection().isEmpty() && event.getPointerCount() >= 2) {
            MotionEvent.PointerCoords firstPointer = new MotionEvent.PointerCoords();
            MotionEvent.PointerCoords secondPointer = new MotionEvent.PointerCoords();
            event.getPointerCoords(0, firstPointer);
            event.getPointerCoords(1, secondPointer);
            float startDist = startFingerDist;
            float fingerDist = Points.newPoint2D(secondPointer.x, secondPointer.y).distance(firstPointer.x, firstPointer.y);
            float scale = Matrices.getScale(getPile().getChildToRoot());
            if (isZooming() || Math.abs(fingerDist-startDist) * scale > 24.0F) {
                setZooming(true);
                card.setZoom(startZoom * fingerDist / startDist, false);
            }
        }
    }

    /**
     * Acts only with exactly two pointers while rotating. Android counts the lifting pointer in an
     * ACTION_POINTER_UP event, so for that action the count is still 2. Returns the operation id
     * when a rotation is sent, otherwise null.
     */
    protected UUID maybeCommitRotate(MotionEvent event) {
        PileDTO pileDto = getPile().getPile();
        UUID opId = null;
        if (event.getPointerCount() == 2 && isRotating()) {
            // Sends only when the selection starts at the pile's last card index, meaning the
            // selection is just the top card.
            if (getSelectionStart() == pileDto.getCards().size() - 1) {
                // we're operating on the top card
                int rotation = (int) getPile().getCards().get(getSelectionStart()).getRotationOffset();
                final List<? extends SimpleCardRenderable> selection = Lists.newArrayList(getSelection());
                opId = UUID.randomUUID();
                getController().getGameClient().getPileClient(pileDto)
                        .performRotate(opId, getSelectionStart(), rotation, pileDto.getSeqNo())
                        .submit(new SimpleMainThreadCallback<Response>(getController().getActivity()) {
                            @Override
                            protected void completedImpl(Response response) {
                                // A conflict marks the pile state for reloading. Any response
                                // outside the success family sets the rotation of the copied cards
                                // back to 0.
                                if (response.getStatus() == Response.Status.CONFLICT.getStatusCode()) {
                                    AbstractDraggingTouchState.this.getController().invalidatePileState(pileDto.getId());
                                }
                                if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                                    for (SimpleCardRenderable renderable : selection) {
                                        renderable.setRotationOffset(0);
                                    }
                                }
                            }
                        });
            }
            // Rotation state and baselines are cleared whether or not a request was sent.
            setRotating(false);
            startCardRotationDegrees = 0;
            startFingerAngleRadians = 0;
        }
        maybeCancelZoom(event);
        return opId;
    }

    /**
     * When a single pointer remains during a pinch, the anchor card's zoom goes back to 1 and
     * zooming ends.
     */
    protected void maybeCancelZoom(MotionEvent event) {
        if (event.getPointerCount() == 1 && isZooming()) {
            card.setZoom(1f, true);
            setZooming(false);
        }
    }

    /**
     * Gives the same ratio as translateSelection, the view's zoom at the anchor card's root
     * position divided by the card parent's scale, so the result times that scale equals the view
     * zoom.
     */
    float zoomForSelection() {
        float[] cardXY = card.getOffsetXY();
        card.getParentTransformer().getChildToRoot().mapPoints(cardXY);
        float normalZoom = Matrices.getScale(card.getParentTransformer().getChildToRoot());
        float targetZoom = getController().getView().zoomForPos(cardXY);
        return targetZoom / normalZoom;
    }

    /**
     * Sorts renderables that are their pile's gesture target before those that are not. A pile
     * counts when its target is itself, and a card counts when its parent pile's target is that
     * card. Otherwise it returns 0.
     */
    private static final Comparator<Renderable> GESTURE_TARGETS_FIRST = new Comparator<Renderable>() {
        public int compare(Renderable lhs, Renderable rhs) {
            int order = 0;
            if (lhs != rhs) {
                boolean lhsGestureTarget = false;
                if (lhs instanceof AbstractPileRenderable) {
                    lhsGestureTarget = (lhs == ((AbstractPileRenderable) lhs).getGestureTargetRenderable());
                } else if (lhs instanceof SimpleCardRenderable && ((SimpleCardRenderable) lhs).getParentPile().getGestureTargetRenderable() == lhs) {
                    lhsGestureTarget = true;
                }
                boolean rhsGestureTarget = false;
                if (rhs instanceof AbstractPileRenderable) {
                    rhsGestureTarget = (rhs == ((AbstractPileRenderable) rhs).getGestureTargetRenderable());
                } else if (rhs instanceof SimpleCardRenderable && ((SimpleCardRenderable) rhs).getParentPile().getGestureTargetRenderable() == rhs) {
                    rhsGestureTarget = true;
                }
                if (lhsGestureTarget != rhsGestureTarget) {
                    order = lhsGestureTarget ? -1 : 1;
                }
            }
            return order;
        }
    };

    /**
     * Replaces a hit card with its parent pile when it has one. Other renderables pass through
     * unchanged.
     */
    protected static final Function<Renderable, Renderable> cardsToPiles = new Function<Renderable, Renderable>() {
        @Override
        public Renderable apply(Renderable hit) {
            Renderable result = hit;
            if (hit instanceof SimpleCardRenderable) {
                Renderable parentPile = ((SimpleCardRenderable) hit).getParentPile();
                if (parentPile != null) {
                    result = parentPile;
                }
            }
            return result;
        }
    };

    /**
     * Gesture targets come first, and touch z-order breaks ties among them.
     */
    protected static final Ordering<Renderable> HIT_ORDERING = Ordering.from(GESTURE_TARGETS_FIRST).compound(Renderable.TOUCH_ZORDER_COMPARATOR);

    /**
     * Rejects only cards contained in their own pile's selection. Renderables that are not cards
     * always pass.
     */
    protected static final Predicate<Renderable> notSelected = new Predicate<Renderable>() {
        @Override
        public boolean apply(Renderable input) {
            return !(input instanceof SimpleCardRenderable) || !((SimpleCardRenderable) input).getParentPile().getSelection().contains(input);
        }
    };
    /**
     * Ranks hand piles and the cards in them before everything else, and leaves all others equal.
     */
    protected final Ordering<Renderable> PREFER_HAND = Ordering.from(new Comparator<Renderable>() {
            @Override
            public int compare(Renderable lhs, Renderable rhs) {
                int order = 0;
                AbstractPileRenderable lhsPile = null;
                AbstractPileRenderable rhsPile = null;
                if (lhs instanceof AbstractPileRenderable) {
                    lhsPile = (AbstractPileRenderable) lhs;
                } else if (lhs instanceof SimpleCardRenderable) {
                    lhsPile = ((SimpleCardRenderable) lhs).getParentPile();
                }
                if (rhs instanceof AbstractPileRenderable) {
                    rhsPile = (AbstractPileRenderable) rhs;
                } else if (rhs instanceof SimpleCardRenderable) {
                    rhsPile = ((SimpleCardRenderable) rhs).getParentPile();
                }
                boolean lhsIsHand = lhsPile instanceof HandRenderable;
                boolean rhsIsHand = rhsPile instanceof HandRenderable;
                if (lhsIsHand != rhsIsHand) {
                    order = lhsIsHand ? -1 : 1;
                }
                return order;
            }
        });

    /**
     * Ranks renderables outside the anchor card's pile first, then falls back to HIT_ORDERING.
     * withDifferentParent is declared later but is read only when compare runs, after construction
     * has finished.
     */
    protected final Ordering<Renderable> DRAG_ORDERING =  Ordering.from(new Comparator<Renderable>() {
            @Override
            public int compare(Renderable lhs, Renderable rhs) {
                int order = 0;
                boolean lhsDifferentParent = withDifferentParent.apply(lhs);
                boolean rhsDifferentParent = withDifferentParent.apply(rhs);
                if (lhsDifferentParent != rhsDifferentParent) {
                    order = lhsDifferentParent ? -1 : 1;
                }
                return order;
            }
    }).compound(HIT_ORDERING);

    /**
     * Full drag ranking: hand first, then other piles, gesture targets and z-order, and finally
     * distance to the anchor card. The anchor position is recomputed on each comparison.
     */
    protected final Comparator<Renderable> dragOrdering = PREFER_HAND.compound(DRAG_ORDERING).compound(new Comparator<Renderable>() {
            @Override
            public int compare(Renderable lhs, Renderable rhs) {
                float[] cardXY = card.getOffsetXY();
                card.getParentTransformer().getChildToRoot().mapPoints(cardXY);

                // A pile is measured at its local origin mapped to root. A card is measured at its
                // offset mapped through its parent transformer, and any other type stays at (0,0)
                // unmapped.
                float[] lhsXY = { 0, 0 };
                if (lhs instanceof SimpleCardRenderable) {
                    lhsXY = lhs.getOffsetXY();
                    ((SimpleCardRenderable) lhs).getParentTransformer().getChildToRoot().mapPoints(lhsXY);
                } else if (lhs instanceof PileRenderable) {
                    ((PileRenderable) lhs).getChildToRoot().mapPoints(lhsXY);
                }

                float[] rhsXY = { 0, 0 };
                if (rhs instanceof SimpleCardRenderable) {
                    rhsXY = rhs.getOffsetXY();
                    ((SimpleCardRenderable) rhs).getParentTransformer().getChildToRoot().mapPoints(rhsXY);
                } else if (rhs instanceof PileRenderable) {
                    ((PileRenderable) rhs).getChildToRoot().mapPoints(rhsXY);
                }

                Point2DFloat cardPt = Points.wrap(cardXY);
                float lDistSq = cardPt.distanceSq(lhsXY[0], lhsXY[1]);
                float rDistSq = cardPt.distanceSq(rhsXY[0], rhsXY[1]);
                // signum keeps the sign of small float differences. Casting 0.4 directly would
                // give 0.
                return (int) Math.signum(lDistSq - rDistSq);
            }
        });

    /**
     * True for a pile other than the anchor card's parent, or for a card whose parent pile
     * differs. Any other type gives false.
     */
    protected final Predicate<Renderable> withDifferentParent = new Predicate<Renderable>() {
        @Override
        public boolean apply(Renderable input) {
            return ((input instanceof AbstractPileRenderable && input != AbstractDraggingTouchState.this.card.getParentPile()) ||
                    (input instanceof SimpleCardRenderable && AbstractDraggingTouchState.this.card.getParentPile() != ((SimpleCardRenderable) input).getParentPile()));
        }
    };
}
