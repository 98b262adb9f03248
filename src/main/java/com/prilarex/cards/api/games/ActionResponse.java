package com.prilarex.cards.api.games;

import java.io.Serializable;
import java.util.UUID;

/**
 * A response to a requested action, carrying the id of the message it answers.
 */
public class ActionResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Shared response with a null message id, for replies that answer no particular message.
     */
    public static final ActionResponse NULL_RESPONSE = new ActionResponse(null);
    public final UUID messageId;

    public ActionResponse(UUID messageId) {
        this.messageId = messageId;
    }
}
