/*
 * Carries the game, the scheduled executor and the game context that objects receive while they
 * are restored after deserialization, plus an event bus that is supplied separately. The three
 * constructor values are fixed, while the event bus can be replaced at any time.
 */
package com.prilarex.cards.impl.games;

import com.google.common.eventbus.EventBus;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameContext;

import java.util.concurrent.ScheduledExecutorService;

public class SimpleDeserializationContext implements DeserializationContext {
    /**
     * Not final and not set by the constructor, so getEventBus returns null until setEventBus has
     * been called.
     */
    private EventBus eventBus;
    private final ScheduledExecutorService executor;
    private final GameContext gameContext;
    private final Game game;

    public SimpleDeserializationContext(Game game, ScheduledExecutorService executor, GameContext gameContext) {
        this.executor = executor;
        this.gameContext = gameContext;
        this.game = game;
   }

    @Override
    public GameContext getGameContext() {
        return gameContext;
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    @Override
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    @Override
    public Game getGame() {
        return game;
    }
}
