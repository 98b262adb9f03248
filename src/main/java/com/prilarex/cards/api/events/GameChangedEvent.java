package com.prilarex.cards.api.events;

/**
 * Indicate to any listeners on the client that something global about the game's state has changed.
 * For example, the game has begun.
 */
public final class GameChangedEvent {
    /**
     * Used by the no-argument constructor, so an event built without a type carries this value.
     */
    public static final int EVENT_TYPE_UNSPECIFIED = 0;
    public static final int EVENT_TYPE_START_CHANGED = 1;
    public final int eventType;

    public GameChangedEvent() {
        this(EVENT_TYPE_UNSPECIFIED);
    }

    public GameChangedEvent(int eventType) {
        this.eventType = eventType;
    }
}
