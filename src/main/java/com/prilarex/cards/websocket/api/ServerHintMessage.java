/*
 * Sends a single Hint value, one of the four listed, as a game message.
 */
package com.prilarex.cards.websocket.api;

public class ServerHintMessage extends GameMessage {
    private Hint hint;

    /**
     * Leaves both the hint and the game id unset.
     */
    public ServerHintMessage() {
    }

    public ServerHintMessage(final Hint hint) {
        this.hint = hint;
    }

    public Hint getHint() {
        return hint;
    }

    public void setHint(final Hint hint) {
        this.hint = hint;
    }

    public enum Hint {
        DEAL, SWEEP_TABLE, SHUFFLE, KNOCKKNOCK;
    }

}
