package com.prilarex.cards.server;

import com.google.common.eventbus.EventBus;
import com.prilarex.cards.server.auth.ServerAuthProvider;
import com.prilarex.cards.userstore.UserStore;
import com.prilarex.cards.websocket.api.HostedGameChangedMessage;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.util.UUID;

/**
 * Owns hosted games and the shared services they use.
 */
public interface HostedGameContainer {
    void fireMessage(HostedGameChangedMessage message);

    ServerAuthProvider getAuthProvider(String provider);

    EventBus getEventBus();

    ServiceRegistry getServiceRegistry();

    UserStore getUserStore();

    /**
     * Removes the game with this id from the container.
     */
    void remove(UUID id);

    /**
     * Called when all players have logged out and user interaction is no longer possible, so that resources
     * associated with the game (i.e. Websocket simulator) can be suspended.
     */
    void suspend(UUID id);
}
