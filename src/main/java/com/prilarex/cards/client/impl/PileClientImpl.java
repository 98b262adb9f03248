/*
 * Builds requests for one pile of a game, all rooted at games/{gameId}/allPiles/{pileId}. Gesture
 * methods post an XML card expression to a card index with a sequence number: canPerformGesture
 * sends dryRun=true, while performGesture sends dryRun=false plus a change id. Rotation uses a
 * form body, and putPile adds its optional owner and template as query parameters. submitAction
 * sends its request at once; the other methods return an Invocation for the caller to run.
 */
package com.prilarex.cards.client.impl;

import com.prilarex.cards.client.PileClient;
import com.prilarex.cards.rest.api.CardExpressionDTO;
import com.prilarex.cards.rest.api.PileDTO;

import java.util.UUID;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

public class PileClientImpl implements PileClient {
    private final WebTarget target;

    /**
     * Package-private; GameClientImpl.getPileClient creates instances from its game target.
     */
    PileClientImpl(WebTarget gameTarget, UUID pileId) {
        target = gameTarget.path("allPiles/{pileId}").resolveTemplate("pileId", pileId);
    }

    @Override
    public void submitAction(String actionName) {
        // The Future from submit is discarded, so the caller never sees the response or any
        // failure.
        target.path("action").request().buildPut(Entity.entity(actionName, MediaType.TEXT_PLAIN)).submit();
    }

    @Override
    public Invocation canPerformGesture(CardExpressionDTO sourceCard, String destSeqNo, int targetIndex) {
        // Example: card index 3 with sequence number "7" posts to
        // allPiles/<pileId>/3?dryRun=true&seqNo=7.
        return target.path("{cardIndex}").
                resolveTemplate("cardIndex", targetIndex).
                queryParam("dryRun", true).
                queryParam("seqNo", destSeqNo).
                request().
                buildPost(Entity.entity(sourceCard, MediaType.APPLICATION_XML_TYPE));
    }

    @Override
    public Invocation performGesture(CardExpressionDTO sourceCard, UUID changeId, String destSeqNo, int targetIndex) {
        return target.path("{cardIndex}").
                resolveTemplate("cardIndex", targetIndex).
                queryParam("dryRun", false).
                queryParam("seqNo", destSeqNo).
                queryParam("changeId", changeId).
                request().
                buildPost(Entity.entity(sourceCard, MediaType.APPLICATION_XML_TYPE));
    }

    @Override
    public Invocation performRotate(UUID opId, int cardIndex, int rotation, String initialSeqNo) {
        MultivaluedMap<String, String> formData = new MultivaluedHashMap<>();
        // Rotation, sequence number and op id travel as form fields rather than query parameters.
        formData.putSingle("rotation", String.valueOf(rotation));
        formData.putSingle("seqNo", initialSeqNo);
        formData.putSingle("opId", opId.toString());
        return target.path("{cardIndex}/rotate").resolveTemplate("cardIndex", cardIndex).
                request().
                buildPost(Entity.entity(formData, MediaType.APPLICATION_FORM_URLENCODED));
    }

    @Override
    public Invocation canTakeCard(int cardIndex, String seqNo) {
        // A DELETE on the card index carrying only the sequence number, with no body.
        return target.path("{cardIndex}").
                resolveTemplate("cardIndex", cardIndex).
                queryParam("seqNo", seqNo).
                request().buildDelete();
    }

    @Override
    public Invocation putPile(PileDTO newPile, UUID ownerId, UUID templatePileId, boolean dryRun) {
        // Owner and template parameters are added only when non-null; e.g. with just an owner the
        // URL ends ?dryRun=false&owner=<id>. The response is requested as plain text.
        WebTarget t = target.queryParam("dryRun", dryRun);
        if (ownerId != null) {
            t = t.queryParam("owner", ownerId);
        }
        if (templatePileId != null) {
            t = t.queryParam("templatePile", templatePileId);
        }
        return t.request(MediaType.TEXT_PLAIN).buildPut(Entity.entity(newPile, MediaType.APPLICATION_XML_TYPE));
    }

    @Override
    public Invocation getExtendedActions() {
        return target.path("extendedActions").request().buildGet();
    }
}
