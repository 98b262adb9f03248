/*
 * Holds the solitaire phase and the table, and can be persisted with the game. setState posts a
 * GameChangedEvent, and SolitaireGame reacts to it by rebuilding the player's actions. The event
 * bus is transient, so it is reset from the context in postDeserialize before any setState call is
 * made on a restored game.
 */
package com.prilarex.cards.impl.games.solitaire;

import com.google.common.eventbus.EventBus;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Persistable;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.events.GameChangedEvent;
import com.prilarex.cards.resources.Resources;

public class SolitaireState implements Persistable {
    private static final long serialVersionUID = 1L;

    /**
     * START is before dealing, and getWhatNext shows deal gestures only in that phase. DEALING and
     * PLAYING both show play gestures.
     */
    enum State {
        START,
        DEALING,
        PLAYING;
    }
    private final SolitaireTable table;
    private State state;
    private transient EventBus eventBus;

    SolitaireState(SolitaireGame game) {
        table = new SolitaireTable(game);
        state = State.START;
        this.eventBus = game.getEventBus();

    }

    @Override
    public void postDeserialize(DeserializationContext context) throws PostDeserializationException {
        eventBus = context.getEventBus();
        table.postDeserialize(context);
    }

    String getWhatNext() {
        return state == State.START ? Resources.getString("Solitaire.dealGestures") :
                Resources.getString("Solitaire.playGestures");
    }

    SolitaireTable getTable() {
        return table;
    }

    State getState() {
        return state;
    }

    /**
     * Every change, even to the same value, posts an event.
     */
    void setState(State state) {
        this.state = state;
        eventBus.post(new GameChangedEvent());
    }
}
