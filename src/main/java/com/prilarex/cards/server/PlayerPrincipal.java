/*
 * A game player that is either tied to an authenticated CardsPrincipal or, when built through
 * newAIPlayer, an AI player with no principal, and isAIPlayer is derived from which of the two it
 * is.
 */
package com.prilarex.cards.server;

import com.google.common.eventbus.EventBus;
import com.prilarex.cards.api.games.SimplePlayer;
import com.prilarex.cards.rest.api.AvatarSettingsDTO;
import com.prilarex.cards.rest.playerfinder.PlayerInfo;
import com.prilarex.cards.security.CardsPrincipal;
import com.prilarex.utils.graphics.Colour;

import java.util.UUID;

public class PlayerPrincipal extends SimplePlayer {
    private static final long serialVersionUID = 1L;
    private final CardsPrincipal principal;

    /**
     * Name and id come from the principal, so a player and its login share one id.
     */
    public PlayerPrincipal(EventBus eventBus, CardsPrincipal principal, Colour colour, PlayerInfo locatorInfo) {
        super(eventBus, principal.getName(), principal.getId(), colour, false);
        this.principal = principal;
    }

    /**
     * Colour and image come from the avatar settings instead of a fixed colour.
     */
    public PlayerPrincipal(EventBus eventBus, CardsPrincipal principal, PlayerInfo locatorInfo, AvatarSettingsDTO settings) {
        super(eventBus, principal.getName(), principal.getId(), Colour.fromARGB(settings.getColourARGB()), false, settings.getImage());
        this.principal = principal;
    }

    public static PlayerPrincipal newAIPlayer(EventBus eventBus, String name) {
        return new PlayerPrincipal(eventBus, name);
    }

    /**
     * AI players get a fresh random id, black colour and a null principal.
     */
    private PlayerPrincipal(EventBus eventBus, String name) {
        super(eventBus, name, UUID.randomUUID(), Colour.BLACK, true);
        this.principal = null;
    }

    public CardsPrincipal getPrincipal() {
        return principal;
    }

    public PlayerInfo getLocatorInfo() {
        // TODO store earlier
        return null;
    }

    @Override
    public boolean isAIPlayer() {
        // Human players are exactly those built with a principal, so an absent principal means AI.
        return principal == null;
    }
}
