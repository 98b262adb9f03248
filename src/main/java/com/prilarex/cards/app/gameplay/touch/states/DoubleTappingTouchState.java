/*
 * Distinguishes a single tap from a double tap on a pile. The constructor arms a 400 ms timer. If
 * it fires, a flip gesture for the top-end expression is sent to the server; if a click arrives
 * first, the timer is removed and the whole pile is flipped and reversed instead. Both paths end
 * the touch, and a 409 reply invalidates the pile's state. Finishing removes any pending timer and
 * collapses the pile's selection to its end.
 */
package com.prilarex.cards.app.gameplay.touch.states;

import android.os.Handler;
import android.view.MotionEvent;

import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.app.gameplay.AbstractPileRenderable;
import com.prilarex.cards.app.gameplay.touch.TouchHandler;
import com.prilarex.cards.rest.api.CardExpressionDTO;
import com.prilarex.cards.rest.api.PileDTO;

import java.util.UUID;

import javax.ws.rs.core.Response;

public class DoubleTappingTouchState extends TouchHandler {
    /**
     * Runs on the main looper, so the single-click runnable executes on the UI thread; field
     * initialisers run after the superclass constructor, so getController() is available here.
     */
    public final Handler handler = new Handler(getController().getContext().getMainLooper());
    private final AbstractPileRenderable pile;
    private final Runnable onSingleClick = new Runnable() {
        @Override
        public void run() {
            PileDTO pile = getPile().getPile();
            // With 5 cards, the expression runs from start 4 to end 5, the last position in the
            // card list.
            int pileIndex = pile.getCards().size();
            int expressionStart = pileIndex - 1;
            CardExpressionDTO sourceExpr = new CardExpressionDTO(pile, expressionStart, pileIndex);
            sourceExpr.setFlip(true);
            getController().getGameClient().getPileClient(pile)
                    .performGesture(sourceExpr, UUID.randomUUID(), pile.getSeqNo(), expressionStart)
                    .submit(new SimpleMainThreadCallback<Response>(null) {
                        @Override
                        protected void completedImpl(Response t) {
                            if (t.getStatus() == Response.Status.CONFLICT.getStatusCode()) {
                                getController().invalidatePileState(pile.getId());
                            }
                        }
                    });
            // The touch ends right after submitting; the response is handled later on the main
            // thread.
            endTouch();
        }
    };

    public DoubleTappingTouchState(TouchHandler previousState, AbstractPileRenderable pile) {
        super(previousState);
        // Posted before pile is assigned; the runnable reads pile only when it fires, after the
        // constructor has returned.
        handler.postDelayed(onSingleClick, 400);
        this.pile = pile;
    }

    private void onDoubleClick(MotionEvent.PointerCoords coords) {
        handler.removeCallbacks(onSingleClick);
        PileDTO pile = getPile().getPile();
        int pileIndex = pile.getCards().size();
        // Spanning 0 to the card count covers every card in the pile, flipped and reversed in one
        // gesture.
        CardExpressionDTO sourceExpr = new CardExpressionDTO(pile, 0, pileIndex);
        sourceExpr.setFlip(true);
        sourceExpr.setReverse(true);
        getController().getGameClient().getPileClient(pile)
                .performGesture(sourceExpr, UUID.randomUUID(), pile.getSeqNo(), 0)
                .submit(new SimpleMainThreadCallback<Response>(null) {
                    @Override
                    protected void completedImpl(Response t) {
                        if (t.getStatus() == Response.Status.CONFLICT.getStatusCode()) {
                            getController().invalidatePileState(pile.getId());
                        }
                    }
                });
        endTouch();
    }

    private AbstractPileRenderable getPile() {
        return pile;
    }

    @Override
    protected void onFinishImpl() {
        handler.removeCallbacks(onSingleClick);
        // Empties the selection by moving its start to its end.
        getPile().setSelectionStart(getPile().getSelectionEnd());
    }

    @Override
    protected void onClick(MotionEvent.PointerCoords coords, MotionEvent event) {
        // Any click while this state is live counts as the second tap.
        onDoubleClick(coords);
    }
}
