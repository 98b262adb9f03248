/*
 * Handles dragging a selection over empty space to make a new pile. On entry it gives the current
 * selection to the new-pile controller and hides the hand. While nothing is hit, it moves the
 * selection and reports where the new pile would go. When something is hit, the StateBuilder
 * chooses the state to return to. On release it asks the controller to create a pile, then sends a
 * gesture moving the selected range from the source pile to index 0 of the new pile.
 */
package com.prilarex.cards.app.gameplay.touch.states;

import android.view.MotionEvent;

import com.google.common.base.Functions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.app.gameplay.AbstractPileRenderable;
import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.app.gameplay.SimpleCardRenderable;
import com.prilarex.cards.app.gameplay.rendering.Renderable;
import com.prilarex.cards.app.gameplay.touch.TouchHandler;
import com.prilarex.cards.rest.api.CardExpressionDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.utils.MorePredicates;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class NewPileDragState extends AbstractDraggingTouchState
{
    private static final Logger log = Logger.getLogger(NewPileDragState.class.getName());
    /**
     * A hit on the dragged card's own pile, or on a card in it, returns to SelectingTouchState.
     * Another pile starts DragAndDropTouchState toward it, and any other hit yields null so this
     * state continues.
     */
    public static final StateBuilder DEFAULT_STATE_BUILDER = new StateBuilder()
    {
        @Override
        public TouchHandler build(AbstractDraggingTouchState prevState, Renderable r)
        {
            AbstractPileRenderable p = null;
            if (r instanceof SimpleCardRenderable)
                p = ((SimpleCardRenderable)r).getParentPile();
            else if (r instanceof AbstractPileRenderable)
                p = (AbstractPileRenderable)r;
            return (p != null) ? p == prevState.getCard().getParentPile() ? new SelectingTouchState(prevState) : new DragAndDropTouchState(prevState, p) : null;
        }
    };
    /**
     * Chooses the next state when the drag hits something. A null result keeps this state.
     */
    private final StateBuilder stateBuilder;

    public NewPileDragState(AbstractDraggingTouchState previousState, StateBuilder revertToOldState)
    {
        super(previousState);
        this.stateBuilder = revertToOldState;
        getController().getNewPileController().setNewPileSelection(getPile().getSelection());
    }

    @Override
    protected void onStartImpl()
    {
        getController().setHandHidden(true);
    }

    @Override
    protected void onFinishImpl()
    {
        // The hand is shown again only when the touch ends outright. When another state follows,
        // the hand is left as it is.
        if (getNextState() == null)
            getController().setHandHidden(false);
        getController().getNewPileController().clearNewPileGestureTarget();
    }

    @Override
    protected void onDrag(MotionEvent event, MotionEvent.PointerCoords coords)
    {
        // The selected cards are excluded so the selection never hits itself. Candidates are
        // ranked by HIT_ORDERING, then by nearness to the selection.
        Predicate<Renderable> containedIn = MorePredicates.containedIn(getSelection());
        Predicate<Renderable> filter = Predicates.not(containedIn);
        Renderable hit = computeDragHit(coords, Functions.<Renderable>identity(), filter, HIT_ORDERING.compound(nearestToSelection()));
        if (hit == null)
        {
            // try and drag to a new pile
            tryDragToNewPile();
        }
        else
        {
            TouchHandler nextState = stateBuilder.build(this, hit);
            if (nextState != null)
            {
                setNextState(nextState);
            }
        }
    }

    @Override
    protected void onRelease(MotionEvent event, MotionEvent.PointerCoords coords)
    {
        // The new pile gets a random id chosen here and the source pile's orientation. The
        // selection bounds are read now and captured for the callback.
        final PileDTO destPile = new PileDTO();
        destPile.setId(UUID.randomUUID());
        final int selectionStart = getPile().getSelectionStart();
        final AbstractPileRenderable pileRenderable = getPile();
        final int selectionEnd = pileRenderable.getSelectionEnd();
        final PileDTO sourcePile = getPile().getPile();
        destPile.setPileOrientation(sourcePile.getPileOrientation());
        getController().getNewPileController().createNewPile(destPile, sourcePile.getId(), new SimpleMainThreadCallback<String>(getController().getActivity())
        {
            @Override
            protected void completedImpl(String seqNo)
            {
                // The gesture must carry the seqNo the server returned for the new pile, so it is
                // sent only after creation succeeds.
                destPile.setSeqNo(seqNo);
                final CardExpressionDTO expr = new CardExpressionDTO(sourcePile, selectionStart, selectionEnd);
                getController().getGameClient().getPileClient(destPile).performGesture(expr, UUID.randomUUID(), destPile.getSeqNo(), 0).submit(new SimpleMainThreadCallback<Response>(getController().getActivity())
                {
                    @Override
                    protected void completedImpl(Response t)
                    {
                        // Called on every reply, including success. handleFailure acts only on
                        // CONFLICT.
                        handleFailure(t, destPile.getId());
                    }
                });
            }

            @Override
            protected void failedImpl(Throwable throwable)
            {
                super.failedImpl(throwable);
                if (throwable instanceof WebApplicationException)
                {
                    Response r = ((WebApplicationException)throwable).getResponse();
                    handleFailure(r, null);
                }
                // On failure the selection is collapsed by moving its start to its end.
                pileRenderable.setSelectionStart(pileRenderable.getSelectionEnd());
            }
        });
        endTouch();
    }

    /**
     * A 409 refreshes both the source and destination piles. destId is null when pile creation
     * itself failed.
     */
    private void handleFailure(Response r, UUID destId)
    {
        if (r.getStatus() == Response.Status.CONFLICT.getStatusCode())
        {
            // conflict suggests our pile sequence numbers are out of whack with the server.
            // Set the pile to be forcibly updated from the server.
            getController().invalidatePileState(getPile().getPile().getId());
            getController().invalidatePileState(destId);
        }
    }

    /**
     * Requires a known game type, the feature bit set, and the templateLock setting false.
     */
    public static boolean canEnter(GameController controller)
    {
        // 0x10: game type feature flag for creating new piles
        return controller.getGameType() != null &&
                (controller.getGameType().getSupportedFeatures() & 0x10) != 0 &&
                !controller.getSetting("templateLock", Boolean.class);
    }

    /**
     * Moves the selection, then maps the first selected card's offset through its parent's
     * child-to-root matrix. The resulting root-space point is reported as the new pile's position.
     */
    protected void tryDragToNewPile()
    {
        translateSelection();
        AbstractPileRenderable pile = getPile();
        SimpleCardRenderable card = (SimpleCardRenderable) pile.getCards().get(getSelectionStart());
        float[] pts = new float[]{card.getOffsetX(), card.getOffsetY()};
        card.getParentTransformer().getChildToRoot().mapPoints(pts);
        log.log(Level.FINER, "setNewPileGestureTarget {0},{1}", new Object[] {pts[0], pts[1]});
        getController().getNewPileController().setNewPileGestureTarget(pts[0], pts[1]);
    }

    /**
     * Two-finger gestures here may rotate or zoom: a second finger starts one, moves adjust it,
     * and lifting a finger commits the rotation.
     */
    @Override
    protected void onSecondFingerDown(MotionEvent event)
    {
        super.onSecondFingerDown(event);
        maybeStartRotationOrZoom(event);
    }

    @Override
    protected void onMove(MotionEvent event)
    {
        super.onMove(event);
        maybeAdjustRotationOrZoom(event);
    }

    @Override
    protected void onFingerUp(MotionEvent event)
    {
        super.onFingerUp(event);
        maybeCommitRotate(event);
    }

    interface StateBuilder
    {
        TouchHandler build(AbstractDraggingTouchState prevState, Renderable r);
    }
}
