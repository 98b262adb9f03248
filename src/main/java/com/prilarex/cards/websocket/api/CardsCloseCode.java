/*
 * Supplies the application's own WebSocket close codes for use in CloseReason.
 */
package com.prilarex.cards.websocket.api;

import javax.websocket.CloseReason;

public enum CardsCloseCode implements CloseReason.CloseCode {
    /**
     * 4000 lies in the 4000 to 4999 range that the WebSocket standard leaves for application use.
     */
    BAD_REQUEST(4000);
    private final int code;

    CardsCloseCode(int code)
    {
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }
}
