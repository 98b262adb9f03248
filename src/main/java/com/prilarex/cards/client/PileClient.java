package com.prilarex.cards.client;

import com.prilarex.cards.rest.api.CardExpressionDTO;
import com.prilarex.cards.rest.api.PileDTO;

import java.util.UUID;

import javax.ws.rs.client.Invocation;

/**
 * Requests on a single pile for gestures, card taking and pile updates.
 */
public interface PileClient {

    Invocation canPerformGesture(CardExpressionDTO cards, String gesture, int seatPosition);

    Invocation canTakeCard(int cardIndex, String zone);

    Invocation getExtendedActions();

    Invocation performGesture(CardExpressionDTO cards, UUID playerId, String gesture, int seatPosition);

    Invocation performRotate(UUID playerId, int angleStatus, int seatPosition, String gesture);

    Invocation putPile(PileDTO pile, UUID gameId, UUID pileId, boolean includeActions);

    /**
     * Fire-and-forget; no response is returned to the caller.
     */
    void submitAction(String gestureOrTargetPile);
}
