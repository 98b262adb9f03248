/*
 * Declares what a running game can reach from its host: owner, game and player identities,
 * randomness, a scheduled executor and a console, event-bus creation, deal counting, asset stores,
 * endpoint and static-content URIs, sanitizing of two kinds of HTML text, a service registry,
 * match type and threshold, and a reset. The interface holds no state; each method's behaviour
 * belongs to the implementing class.
 */
package com.prilarex.cards.api.games;

import com.google.common.eventbus.EventBus;
import com.prilarex.cards.assets.backgrounds.BackgroundStore;
import com.prilarex.cards.assets.cardbacks.CardBackStore;
import com.prilarex.cards.assets.decks.DeckStore;
import com.prilarex.cards.assets.gameobjects.GameObjectStore;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.utils.ThrowingCallback;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

public interface GameContext {

    UUID getOwnerId();

    Player getEffectivePlayer(Player player);

    UUID getGameId();

    RandomProvider getRandom();

    ScheduledExecutorService getExecutor();

    PrintStream getConsole();

    EventBus createEventBus(Executor executor);

    boolean incrementDealsPlayed();

    int getDealsPlayed();

    void leave(Player player);

    void setConsoleEnabled(boolean enabled);

    void openSaveTemplateForWrite(String templateName, int minNumPlayers, int maxNumPlayers, ThrowingCallback<OutputStream, IOException> writeFn);

    /**
     * The pile operations in this document loop over this to post one property-change event per
     * participant.
     */
    Iterable<? extends Player> getParticipants();

    List<? extends Player> getPlayers();

    GameObjectStore getGameObjectStore();

    CardBackStore getCardBackStore();

    BackgroundStore getBackgroundStore();

    DeckStore getDeckStore();

    URI getGameEndpointPath();

    URI getStaticContentPath();

    String sanitizeWhatNextHtml(String s);

    String sanitizeGameMessageHtml(String s);

    ServiceRegistry getServiceRegistry();

    MatchType getMatchType();

    int getMatchThreshold();

    void resetGame();
}
