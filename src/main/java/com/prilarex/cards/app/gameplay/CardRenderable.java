/*
 * Represents one card inside a pile, handling both how it is drawn and how it reacts to touch. A
 * card reacts to touch only when it is its pile's top card and the event is a pointer-down. In
 * that case it starts a selection at once and asks the server in the background whether the card
 * can be taken. A conflict or any other non-success reply later blocks drag and drop for that
 * selection. Drawing adds an outline highlight on top of the base drawing when the card is the
 * pile's gesture target or the top card of a pile that has a default action.
 */
package com.prilarex.cards.app.gameplay;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import com.google.common.base.Function;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.app.gameplay.carddrawables.CardDrawable;
import com.prilarex.cards.app.gameplay.carddrawables.CardDrawables;
import com.prilarex.cards.app.gameplay.rendering.CanvasWrapper;
import com.prilarex.cards.app.gameplay.rendering.Renderable;
import com.prilarex.cards.app.gameplay.touch.TouchHandler;
import com.prilarex.cards.app.gameplay.touch.TouchState;
import com.prilarex.cards.app.gameplay.touch.states.SelectingTouchState;
import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.util.android.graphics.Matrices;
import com.prilarex.util.android.graphics.TempCache;

import java.util.logging.Logger;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

public class CardRenderable extends SimpleCardRenderable implements Renderable {
    private static final Logger log = Logger.getLogger(CardRenderable.class.getName());
    /**
     * Kept here so the touch and draw logic can ask the pile for its top card, its DTO and its
     * gesture target.
     */
    private final PileRenderable parentPile;

    CardRenderable(GameController context, CardDTO card, CardDrawable drawable, PileRenderable parentPile) {
        super(parentPile, context, card, drawable, null);
        this.parentPile = parentPile;
    }

    /**
     * Returns a Function for mapping card DTOs to renderables; each apply call looks up a fresh
     * drawable for that card.
     */
    static Function<CardDTO, CardRenderable> cardToRenderable(final GameController context, final PileRenderable parentPile) {
        return new Function<CardDTO, CardRenderable>() {
            @Override
            public CardRenderable apply(CardDTO card) {
                CardDrawable drawable = CardDrawables.drawableFor(card, context);
                return new CardRenderable(context, card, drawable, parentPile);
            }
        };
    }

    @Override
    public TouchState onFirstTouchEvent(final GameController controller, MotionEvent event) {
        TouchState state;
        // This is an identity check, so only the exact top-card object of this pile answers; every
        // other card gets a dead touch.
        if (parentPile.getTopCard() != this) {
            state = controller.getView().deadTouch();
        } else if (TouchHandler.isPointerDown(event)) {
            final PileDTO pile = parentPile.getPile();
            // The request carries the pile's current sequence number. It is submitted only after
            // the touch state exists, so selection starts without waiting for the reply.
            Invocation canTakeCard = controller.getGameClient().getPileClient(pile).canTakeCard(-1, pile.getSeqNo());
            // Inverting the pile's child-to-root matrix gives the mapping from root coordinates
            // into the pile's own space for the selecting state.
            final SelectingTouchState touchState = new SelectingTouchState(this, controller, event, Matrices.inverse(getParentPile().getChildToRoot(), new Matrix()));
            state = touchState;
            canTakeCard.submit(new SimpleMainThreadCallback<Response>(context.getActivity()){
                @Override
                protected void completedImpl(Response response) {
                    // On a 409 reply the pile's cached state is invalidated by id and dragging is
                    // blocked. Any other non-2xx reply only blocks dragging, and a 2xx reply
                    // leaves the selection untouched.
                    if (response.getStatus() == Response.Status.CONFLICT.getStatusCode()) {
                        controller.invalidatePileState(pile.getId());
                        touchState.preventDragAndDrop();
                    } else if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                        touchState.preventDragAndDrop();
                    }
                }
            });
        } else {
            state = controller.getView().deadTouch();
        }
        return state;
    }

    @Override
    public void onDrawImpl(CanvasWrapper canvas) {
        super.onDrawImpl(canvas);
        PileDTO pile = parentPile.getPile();
        Paint highlightPaint;
        // The gesture-target highlight takes priority, so a target card that is also an action
        // pile's top card gets the target paint.
        if (parentPile.getGestureTargetRenderable() == this) {
            highlightPaint = Paints.PILE_TARGET_HIGHLIGHT;
        } else if (pile.getDefaultAction() != null && parentPile.topCard() == this){
            highlightPaint = Paints.ACTION_HIGHLIGHT;
        } else {
            highlightPaint = null;
        }
        if (highlightPaint != null) {
            // Restoring in finally keeps the transform set by configureCanvas from leaking into
            // later drawing, even if drawing throws.
            canvas.save();
            try {
                configureCanvas(canvas);
                // The outline comes from the default card back whatever the card's face, so every
                // card shares one highlight shape.
                Path outlinePath = context.getCardBackStore().getDefaultCardBack().getOutline();
                float density = context.getContext().getResources().getDisplayMetrics().density;
                Matrix tmpMatrix1 = TempCache.tempMatrices.alloc();
                Matrix toView = Matrices.transform(parentPile, tmpMatrix1);
                // This converts dp into pile-local units so the stroke looks the same on screen at
                // any zoom. For example, density 2 and a view scale of 4 give 0.5, so a 3 dp
                // stroke is 1.5 units, which the scale of 4 turns into 6 pixels, or 3 dp.
                float cardDpToView = density / Matrices.getScale(toView);
                // The pooled matrix is returned as soon as the scale is read; toView is not used
                // after this point.
                TempCache.tempMatrices.release(tmpMatrix1);
                float strokeWidth = 3 * cardDpToView;
                // The highlight paints are shared constants, so the stroke width is set again on
                // every draw for the current zoom.
                highlightPaint.setStrokeWidth(strokeWidth);
                canvas.drawPath(outlinePath, highlightPaint);
            } finally {
                canvas.restore();
            }
        }
    }

    @Override
    public PileRenderable getParentPile() {
        return parentPile;
    }


}
