/*
 * Runtime exception that carries a WebSocket close code. getReason turns it into a CloseReason
 * whose text is the message, or "" when that is null, cut by MoreStrings.truncateToUTF8Chars at
 * 120. RFC 6455 allows a close reason of at most 123 bytes.
 */
package com.prilarex.cards.server;

import com.google.common.base.MoreObjects;
import com.prilarex.utils.MoreStrings;

import javax.websocket.CloseReason;

public class CardsWebSocketException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final CloseReason.CloseCode code;

    public CardsWebSocketException(CloseReason.CloseCode code, String message) {
        super(message);
        this.code = code;
    }

    public CloseReason getReason() {
        String reason = MoreStrings.truncateToUTF8Chars(
                MoreObjects.firstNonNull(getMessage(), ""),
                120
        );

        return new CloseReason(code, reason);
    }
}
