/*
 * Handles a drag that starts on a card in the player's hand. While the finger has not yet risen
 * past a small threshold, moving it changes which hand cards are selected. After that, the
 * selection follows the finger and the pile under it becomes the drop target. Each selection
 * change asks the server for the allowed gestures, and the reply replaces the TargetResolver that
 * filters drag hits. Each new target is checked with the server before it is highlighted.
 * Releasing over a target sends the gesture, and dragging over empty space in a game that permits
 * new piles hands over to NewPileDragState.
 */
package com.prilarex.cards.app.gameplay.touch.states;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.google.common.base.Functions;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.app.gameplay.AbstractPileRenderable;
import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.app.gameplay.HandRenderable;
import com.prilarex.cards.app.gameplay.SimpleCardRenderable;
import com.prilarex.cards.app.gameplay.rendering.Renderable;
import com.prilarex.cards.app.gameplay.touch.TouchHandler;
import com.prilarex.cards.rest.api.AllowedGesturesDTO;
import com.prilarex.cards.rest.api.CardExpressionDTO;
import com.prilarex.cards.rest.api.ErrorDTO;
import com.prilarex.cards.rest.api.GestureTargetDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.cards.rest.api.TargetHintDTO;
import com.prilarex.util.android.graphics.Matrices;
import com.prilarex.util.android.graphics.TempCache;

import java.util.Iterator;
import java.util.UUID;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.Response;

public class HandCardDraggingTouchState extends AbstractDraggingTouchState
{
    /**
     * Negative because screen y grows downward. It is multiplied by display density in
     * translateSelection, so at density 2 the finger must rise more than 8 px above its down point
     * before dragging starts.
     */
    private static final float MULTISELECT_THRESHOLD_DP = -4;
    /**
     * Selection for which the last allowed-gestures request was sent. It is compared with the
     * hand's current selection so that a request goes out only when the selection actually
     * changes.
     */
    private CardExpressionDTO sourceExpr;
    /**
     * Pile under the drag that passed the resolver, or null. onRelease sends the gesture only to
     * this pile.
     */
    private AbstractPileRenderable currentTarget;
    private final HandRenderable hand;
    /**
     * Set when the selection must survive the end of this state: a gesture was sent on release, or
     * control passed to NewPileDragState. Otherwise onFinishImpl clears it.
     */
    private boolean retainSelection = false;

    /**
     * Origin of the translation applied to the selection. It follows the finger while the
     * selection is still being adjusted, so the drag offset starts at zero when dragging begins.
     */
    private final MotionEvent.PointerCoords dragStartCoords = new MotionEvent.PointerCoords();
    /**
     * Once true, translateSelection stops re-selecting cards. It also gates the switch to
     * NewPileDragState in onDrag.
     */
    private boolean isDragging = false;

    private final TargetResolver NULL_RESOLVER = new TargetResolver(null); // will permit non-handcard piles to be targeted at the earliest stage
    /**
     * Replaced by a resolver built from the server's reply once allowed gestures arrive for the
     * current selection.
     */
    private TargetResolver targetResolver = NULL_RESOLVER;

    /**
     * Used when the touch starts on a hand card. It records the down point as the drag origin and
     * selects from the touched card at that point, which also sends the first allowed-gestures
     * request.
     */
    public HandCardDraggingTouchState(GameController controller,
                                      MotionEvent pointerDownEvent,
                                      HandRenderable hand,
                                      SimpleCardRenderable card,
                                      Matrix transformMatrix)
    {
        super(card, controller, pointerDownEvent, transformMatrix);
        this.hand = hand;
        dragStartCoords.copyFrom(pointerDownCoords);
        setSelection(card, pointerDownCoords.x, pointerDownCoords.y);
    }

    /**
     * Used when returning from NewPileDragState through HandStateBuilder, and expects the previous
     * state's pile to be the hand. The selection is already being dragged, so isDragging starts
     * true. No request is sent here, so targetResolver stays NULL_RESOLVER.
     */
    HandCardDraggingTouchState(AbstractDraggingTouchState prevState)
    {
        super(prevState);
        this.hand = (HandRenderable) prevState.getPile();
        dragStartCoords.copyFrom(prevState.getPointerDownCoords());
        isDragging = true;
    }

    /**
     * Lets the hand pick the selection for this card and point, then requests allowed gestures
     * only if the resulting expression differs from sourceExpr. Objects.equal treats two nulls as
     * equal.
     */
    private void setSelection(SimpleCardRenderable card, float x, float y)
    {
        hand.setSelection(card, x, y);
        CardExpressionDTO newSelection = hand.getSelectionExpr();
        if (!Objects.equal(newSelection, sourceExpr))
        {
            this.sourceExpr = newSelection;
            getController().getGameClient().getAllowedGestures(this.sourceExpr).submit(new SimpleMainThreadCallback<AllowedGesturesDTO>(getController().getActivity())
            {
                @Override
                protected void completedImpl(final AllowedGesturesDTO response)
                {
                    // The reply may come after this state has ended or the selection has
                    // changed; a stale reply must not overwrite targets or the resolver.
                    if (isLive() && Objects.equal(newSelection, sourceExpr))
                    {
                        getController().setCandidateGestureTargets(response.getGestureTargets());
                        targetResolver = new TargetResolver(response);
                    }
                }

                @Override
                protected void failedImpl(Throwable throwable)
                {
                    // A failed request ends the whole touch, so onFinishImpl clears the target
                    // and, unless retained, the selection.
                    endTouch();
                }
            });
        }
    }

    @Override
    protected void translateSelection()
    {
        float density = getController().getContext().getResources().getDisplayMetrics().density;
        // With density 2 and a down point at y=500: at y=495, -5 > -8, so the selection is
        // adjusted. At y=490, -10 is not greater than -8, so dragging starts and isDragging keeps
        // it on from then on.
        if (!isDragging && currentCoords.y - pointerDownCoords.y > MULTISELECT_THRESHOLD_DP * density)
        {
            // not yet moved upward past the threshold: adjust the selection instead of dragging
            setSelection(getCard(), currentCoords.x, currentCoords.y);
            dragStartCoords.copyFrom(currentCoords);
        }
        else
        {
            // A pointer above the hand's top edge hides the hand, and coming back within 24 dp of
            // its bottom shows it again. Between those two lines the hidden state is left as it
            // was.
            if (currentCoords.y <  hand.getBounds().top)
                hand.setHidden(true);
            else if (currentCoords.y > hand.getBounds().bottom - 24 * density)
                hand.setHidden(false);
            // Borrowed from a shared pool and released right after use. Example: origin (100,500)
            // and current (130,420) translate the selection by (30,-80).
            Matrix xlateMatrix = TempCache.tempMatrices.allocDirty();
            xlateMatrix.setTranslate(currentCoords.x - dragStartCoords.x,
                    currentCoords.y - dragStartCoords.y);
            hand.translateSelection(xlateMatrix);
            TempCache.tempMatrices.release(xlateMatrix);
            isDragging = true;
            // The pointer is mapped into root coordinates to ask the view for its zoom there. That
            // zoom is divided by the pile's own scale, so view zoom 2 over pile scale 0.5 applies
            // 4. This is skipped while a two-finger zoom is running.
            float[] coords = new float[] {currentCoords.x, currentCoords.y};
            Matrix childToRoot = getPile().getChildToRoot();
            childToRoot.mapPoints(coords);
            float pileZoom = Matrices.getScale(childToRoot);
            if (!isZooming())
                applySelectionZoom(getController().getView().zoomForPos(coords) / pileZoom);
        }
    }

    /**
     * Records the target at once but highlights it only after the server confirms the current
     * selection can go on top of it (INDEX_AFTER_TOP) at the pile's known seqNo. The hand itself
     * is never checked, and choosing it clears the highlight.
     */
    private void setTarget(final AbstractPileRenderable pile)
    {
        currentTarget = pile;
        if (pile == hand)
        {
            getController().setHighlighted(null);
        }
        else
        {
            final PileDTO pileDto = currentTarget.getPile();
            final CardExpressionDTO sourceExpr = hand.getSelectionExpr();
            getController().getGameClient().getPileClient(pileDto).canPerformGesture(sourceExpr, pileDto.getSeqNo(), CardExpressionDTO.INDEX_AFTER_TOP).submit(new SimpleMainThreadCallback<Response>(getController().getActivity())
            {
                @Override
                protected void completedImpl(Response response)
                {
                    if (isLive())
                    {
                        if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL)
                        {
                            // The drag may have moved on while the request was pending, so the
                            // highlight is applied only if this pile is still the target.
                            if (pile == currentTarget)
                                getController().setHighlighted(pile.getDropTargetRenderable());
                        }
                        else if (response.getStatus() == Response.Status.CONFLICT.getStatusCode())
                        {
                            // maybe our view of one or both piles has expired. Request an
                            // update from server.
                            getController().invalidatePileState(pileDto.getId());
                            getController().invalidatePileState(sourceExpr.getSourcePileId());
                        }
                    }
                }
            });
        }
    }

    private void clearTarget()
    {
        getController().setHighlighted(null);
        currentTarget = null;
    }

    /**
     * Two-finger zoom hooks: a second finger starts a zoom, moves adjust it, and lifting a finger
     * cancels it.
     */
    @Override
    protected void onSecondFingerDown(MotionEvent event)
    {
        super.onSecondFingerDown(event);
        maybeStartZoom(event);
    }

    @Override
    protected void onFingerUp(MotionEvent event)
    {
        super.onFingerUp(event);
        maybeCancelZoom(event);
    }

    @Override
    protected void onMove(MotionEvent event)
    {
        super.onMove(event);
        maybeAdjustZoom(event);
    }

    @Override
    protected void onDrag(MotionEvent event, MotionEvent.PointerCoords coords)
    {
        // Takes only the first hit that passes targetResolver in dragOrdering order, with a card
        // hit mapped to its pile by cardsToPiles. A hit that does not map to a pile clears the
        // target.
        Iterator<Renderable> hits = computeDragHits(coords, Functions.<Renderable>identity(), targetResolver, dragOrdering, false).iterator();
        Renderable hit = hits.hasNext() ? cardsToPiles.apply(hits.next()) : null;
        if (hit != null)
        {
            if (hit instanceof AbstractPileRenderable)
            {
                // Calling setTarget only on a change avoids a server check for every move event.
                if (hit != currentTarget)
                    setTarget((AbstractPileRenderable)hit);
            }
            else
            {
                clearTarget();
            }
        }
        else if (isDragging && NewPileDragState.canEnter(getController()))
        {
            // Dragging over empty space in a game which permits new piles:
            // keep the selection and switch to the NewPileDragState.
            retainSelection = true;
            setNextState(new NewPileDragState(this, new HandStateBuilder()));
        }
        else
        {
            clearTarget();
        }
        // Runs in every branch, including the hand-over to NewPileDragState, so the selection
        // keeps following the finger.
        translateSelection();
    }

    @Override
    protected void onRelease(MotionEvent event, MotionEvent.PointerCoords coords)
    {
        // Without a target, release just ends the touch, and onFinishImpl clears the selection.
        if (currentTarget != null)
        {
            final AbstractPileRenderable target = currentTarget;
            final PileDTO pile = currentTarget.getPile();
            // Sent unchanged for any pile other than the hand. Only a drop back on the hand
            // computes a real index.
            int targetIndex = -3;
            final CardExpressionDTO sourceExpr = hand.getSelectionExpr();
            if (sourceExpr == null)
            {
                endTouch();
                return;
            }
            if (currentTarget == hand)
            {
                targetIndex = hand.getDestIndex(sourceExpr);
                // Putting a hand selection back at its own start index changes nothing, so no
                // request is sent and the selection is cleared.
                if (targetIndex == sourceExpr.getSourceCardStartIndex())
                {
                    endTouch();
                    return;
                }
            }
            // Each gesture gets a fresh random UUID and carries the locally held seqNo of the
            // target pile.
            getController().getGameClient().getPileClient(pile).performGesture(sourceExpr, UUID.randomUUID(), pile.getSeqNo(), targetIndex).submit(new SimpleMainThreadCallback<Response>(getController().getActivity())
            {
                @Override
                protected void completedImpl(Response response)
                {
                    if (response.getStatus() == Response.Status.CONFLICT.getStatusCode())
                    {
                        // maybe our view of one or both piles has expired. Request an
                        // update from server.
                        getController().invalidatePileState(target.getPile().getId());
                        getController().invalidatePileState(sourceExpr.getSourcePileId());
                    }
                    // Any non-success reply clears the selection through failedImpl. A 403 first
                    // shows the server's user message if the body reads as an ErrorDTO.
                    if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL)
                    {
                        if (response.getStatus() == Response.Status.FORBIDDEN.getStatusCode())
                        {
                            try
                            {
                                ErrorDTO error = response.readEntity(ErrorDTO.class);
                                if (error != null)
                                {
                                    String userMessage = error.getUserMessage();
                                    getController().postMessage(userMessage);
                                }
                            } catch (ProcessingException ignored) {}
                        }
                        // give the effect of failure
                        failedImpl(null);
                    }
                    // The hand is shown again once any reply arrives.
                    hand.setHidden(false);
                }

                @Override
                protected void failedImpl(Throwable throwable)
                {
                    hand.clearSelection();
                }
            });
            // Keeps the selection while the request is pending. The callback clears it on failure.
            this.retainSelection = true;
        }
        endTouch();
    }

    @Override
    protected void onFinishImpl()
    {
        clearTarget();
        hand.setHidden(false);
        if (!retainSelection)
            hand.clearSelection();
        super.onFinishImpl();
    }

    /**
     * Predicate handed to computeDragHits to decide which hits may become targets. The order of
     * checks matters: the dragged card is rejected first, then any card in the hand is accepted,
     * then everything is accepted until allowed gestures are known.
     */
    private class TargetResolver implements Predicate<Renderable>
    {
        private final AllowedGesturesDTO allowedGestures;

        public TargetResolver(AllowedGesturesDTO allowedGestures)
        {
            this.allowedGestures = allowedGestures;
        }

        @Override
        public boolean apply(Renderable hit)
        {
            boolean result;
            if (hit == getCard())
            {
                // dragging onto ourselves is just losing the drag
                result = false;
            }
            else if (hit instanceof SimpleCardRenderable && ((SimpleCardRenderable) hit).getParentPile() == hand)
            {
                // touching the hand is allowed so the user can change the selection
                result = true;
            }
            else if (allowedGestures == null)
            {
                // permissive until we know what the allowed gestures are
                result = true;
            }
            else
            {
                // A card is judged by its parent pile.
                if (hit instanceof SimpleCardRenderable)
                {
                    SimpleCardRenderable card = (SimpleCardRenderable)hit;
                    hit = card.getParentPile();
                }
                if (hit instanceof AbstractPileRenderable)
                {
                    AbstractPileRenderable pile = (AbstractPileRenderable)hit;
                    if (pile instanceof HandRenderable)
                        return true;
                    UUID pileId = pile.getPile().getId();
                    // A pile is accepted when its id matches a gesture target or a target hint.
                    // Any other hit falls through to false.
                    for (GestureTargetDTO gestureTarget : allowedGestures.getGestureTargets())
                    {
                        if (pileId.equals(gestureTarget.getTargetId()))
                            return true;
                    }
                    for (TargetHintDTO hint : allowedGestures.getTargetHints())
                    {
                        if (pileId.equals(hint.getTargetId()))
                            return true;
                    }
                }
                result = false;
            }
            return result;
        }
    }

    /**
     * Given to NewPileDragState to pick the state to return to when the drag hits something again.
     * It returns hand dragging for a pile, or for a card whose parent is a pile, and null
     * otherwise so the new-pile drag continues.
     */
    private static class HandStateBuilder implements NewPileDragState.StateBuilder
    {
        @Override
        public TouchHandler build(AbstractDraggingTouchState prevState, Renderable r)
        {
            if (r != null)
            {
                AbstractPileRenderable pr = null;
                if (r instanceof AbstractPileRenderable)
                    pr = (AbstractPileRenderable) r;
                else if (r instanceof SimpleCardRenderable && ((SimpleCardRenderable) r).getParentPile() instanceof AbstractPileRenderable)
                    pr = ((SimpleCardRenderable) r).getParentPile();
                if (pr != null)
                {
                    return new HandCardDraggingTouchState(prevState);
                }
            }
            return null;
        }
    }
}
