/*
 * Requests against one pile, obtained from GameClient.getPileClient. Gesture and take checks come
 * as can-methods beside perform-methods, taking card indexes and sequence-number strings;
 * submitAction returns nothing, unlike the rest, which return an Invocation.
 */
package com.prilarex.cards.client;

import com.prilarex.cards.rest.api.CardExpressionDTO;
import com.prilarex.cards.rest.api.PileDTO;

import java.util.UUID;

import javax.ws.rs.client.Invocation;

public interface PileClient {

    Invocation canPerformGesture(CardExpressionDTO sourceCard, String destSeqNo, int targetIndex);

    Invocation canTakeCard(int cardIndex, String seqNo);

    Invocation getExtendedActions();

    Invocation performGesture(CardExpressionDTO sourceCard, UUID changeId, String destSeqNo, int targetIndex);

    Invocation performRotate(UUID opId, int cardIndex, int rotation, String initialSeqNo);

    Invocation putPile(PileDTO newPile, UUID ownerId, UUID templatePileId, boolean dryRun);

    void submitAction(String actionName);
}
