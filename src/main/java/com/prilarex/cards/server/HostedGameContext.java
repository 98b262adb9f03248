package com.prilarex.cards.server;

import com.google.common.base.Predicate;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameContext;

import java.security.Principal;
import java.util.NoSuchElementException;
import java.util.UUID;

/**
 * The interface the server uses to interact with a game.
 */
public interface HostedGameContext extends GameContext {
    /**
     * Returns the {@link PlayerPrincipal} associated with the specified {@link Principal}, or throws a
     * {@link NoSuchElementException} if there is no such player.
     * @param principal A principal representing either a player or user.
     * @return the appropriate player for the principal.
     * @throws NoSuchElementException if there is no appropriate player
     */
    public PlayerPrincipal getPlayer(Principal principal) throws NoSuchElementException;

    /**
     * Gets a player principal of the provided principal, which matches the filter
     */
    public PlayerPrincipal getPlayer(Principal principal, Predicate<? super PlayerPrincipal> filter) throws NoSuchElementException;
    /**
     * Returns the {@link Game} hosted by this context.
     * @return the game
     */
    public Game getGame();


    /**
     * Gets the current player associated with the principal. If there is no player
     * associated with the principal, then one of two things happen. If a kibitzing
     * player is associated with the principal, it is returned. If no principal
     * is associated, then one is created and returned.
     */
    public PlayerPrincipal getEffectivePlayer(Principal principal) throws NoSuchElementException;

    /**
     * Returns whether a player was removed from the game.
     */
    public boolean kickPlayer(UUID playerId);

    /**
     * Throws NoSuchElementException when no player has this id.
     */
    public PlayerPrincipal getPlayer(UUID player) throws NoSuchElementException;
}
