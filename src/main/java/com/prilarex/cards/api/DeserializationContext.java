package com.prilarex.cards.api;

import com.google.common.eventbus.EventBus;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameContext;

import java.util.concurrent.ScheduledExecutorService;

/**
 * A method of providing inter-object communications during the process of post-deserialization
 */
public interface DeserializationContext {
    /**
     * Shared services handed to objects while they rebuild state after deserialization.
     */
    EventBus getEventBus();
    void setEventBus(EventBus eventBus);
    Game getGame();
    GameContext getGameContext();
    ScheduledExecutorService getExecutor();
}
