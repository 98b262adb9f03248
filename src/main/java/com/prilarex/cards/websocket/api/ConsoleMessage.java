/*
 * Carries a single bufferSegment string as a game message, adding nothing else.
 */
package com.prilarex.cards.websocket.api;

public class ConsoleMessage extends GameMessage
{
    private String bufferSegment;

    public String getBufferSegment() {
        return bufferSegment;
    }

    public void setBufferSegment(String bufferSegment) {
        this.bufferSegment = bufferSegment;
    }
}
