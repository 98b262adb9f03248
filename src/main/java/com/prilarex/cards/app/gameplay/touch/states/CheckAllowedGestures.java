/*
 * Main-thread callback for an allowed-gestures request that passes its result to the current touch
 * state, but only if that state is an AllowedGestureHandler. cancel() lets the requester drop a
 * reply it no longer wants; once cancelled, neither success nor failure has any effect. On
 * failure, a 409 Conflict invalidates the pile's state, and the current handler's touch is
 * cancelled whatever the error was.
 */
package com.prilarex.cards.app.gameplay.touch.states;

import android.app.Activity;

import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.app.gameplay.touch.TouchState;
import com.prilarex.cards.rest.api.AllowedGesturesDTO;
import com.prilarex.cards.rest.api.CardExpressionDTO;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

class CheckAllowedGestures extends SimpleMainThreadCallback<AllowedGesturesDTO> {
    private static final Logger log = Logger.getLogger(CheckAllowedGestures.class.getName());
    private final GameController controller;
    private final UUID pileId;
    private final CardExpressionDTO expression;
    /**
     * Set only by cancel() and never reset, so a cancelled callback stays inert.
     */
    private boolean cancelled;

    public CheckAllowedGestures(CardExpressionDTO expression, Activity activity, GameController controller, UUID pileId) {
        super(activity);
        this.controller = controller;
        this.pileId = pileId;
        this.expression = expression;
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    protected void completedImpl(AllowedGesturesDTO dto) {
        // The touch state can change while the request is in flight, so the controller's current
        // state is read and type-checked at reply time.
        if (!cancelled && controller.getTouch() instanceof AllowedGestureHandler) {
            AllowedGestureHandler h = (AllowedGestureHandler) controller.getTouch();
            log.log(Level.INFO, "Allowed gestures called on {0} for {1}", new Object[] { h, expression.getSourceCardStartIndex() });
            h.onAllowedGestures(dto);
        }
    }

    @Override
    protected void failedImpl(Throwable throwable) {
        if (!cancelled) {
            if (throwable instanceof WebApplicationException) {
                Response response = ((WebApplicationException) throwable).getResponse();
                log.log(Level.WARNING, "getAllowedGestures returned {0}", response);
                // A 409 Conflict invalidates the pile's state; other HTTP errors are only logged.
                if (response.getStatus() == Response.Status.CONFLICT.getStatusCode()) {
                    controller.invalidatePileState(pileId);
                }
            } else {
                log.log(Level.WARNING, "getAllowedGestures threw {0}", throwable);
            }
            // Whatever the error, a current AllowedGestureHandler has its touch cancelled.
            TouchState touch = controller.getTouch();
            if (touch instanceof AllowedGestureHandler) {
                ((AllowedGestureHandler) touch).cancelTouch();
            }
        }
    }
}
