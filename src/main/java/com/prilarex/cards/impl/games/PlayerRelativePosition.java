/*
 * Finds a player's neighbour in the game's active-player order: LEFT is the next entry, RIGHT the
 * previous one and OPPOSITE the entry half the player count further on, each wrapping past the
 * end. The three constants are shared instances of private subclasses, and each subclass name also
 * forms the resource key for its descriptor. Every lookup re-reads the active players and finds
 * the reference player by id.
 */
package com.prilarex.cards.impl.games;

import com.google.common.collect.Iterables;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.resources.Resources;
import com.prilarex.utils.id.Uuids;

import java.io.Serializable;

public abstract class PlayerRelativePosition implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final PlayerRelativePosition LEFT = new LeftOf();
    public static final PlayerRelativePosition RIGHT = new RightOf();
    public static final PlayerRelativePosition OPPOSITE = new OppositeTo();

    public String getDescriptor() {
        // Builds the key from the subclass name; for example, LEFT reads
        // "PlayerRelativePosition.LEFT".
        return Resources.getString("PlayerRelativePosition." + name());
    }

    public abstract Player playerRelativeTo(Game game, Player referencePlayer);

    public abstract String name();

    private static final class LeftOf extends PlayerRelativePosition {

        private static final long serialVersionUID = 1L;

        @Override
        public String name() {
            return "LEFT";
        }

        @Override
        public Player playerRelativeTo(Game game, Player referencePlayer) {
            int idx = Iterables.indexOf(game.getActivePlayers(), Uuids.withId(referencePlayer.getId()));
            // Wraps modulo the player count, so with 4 players the last one (index 3) has (3 + 1)
            // % 4 = 0 to its left.
            return Iterables.get(game.getActivePlayers(), (idx + 1) % Iterables.size(game.getActivePlayers()));
        }
    }

    private static final class RightOf extends PlayerRelativePosition {
        private static final long serialVersionUID = 1L;

        @Override
        public Player playerRelativeTo(Game game, Player referencePlayer) {
            int idx = Iterables.indexOf(game.getActivePlayers(), Uuids.withId(referencePlayer.getId()));
            int nPlayers = Iterables.size(game.getActivePlayers());
            // Adding nPlayers first keeps the value non-negative, because Java's % keeps the sign:
            // with 4 players, index 0 gives (0 - 1 + 4) % 4 = 3.
            idx = (idx - 1 + nPlayers) % nPlayers;
            return Iterables.get(game.getActivePlayers(), idx);
        }

        @Override
        public String name() {
            return "RIGHT";
        }
    }

    private static final class OppositeTo extends PlayerRelativePosition {
        @Override
        public String name() {
            return "OPPOSITE";
        }

        private static final long serialVersionUID = 1L;

        @Override
        public Player playerRelativeTo(Game game, Player referencePlayer) {
            int idx = Iterables.indexOf(game.getActivePlayers(), Uuids.withId(referencePlayer.getId()));
            int nPlayers = Iterables.size(game.getActivePlayers());
            // Integer division sets the offset: with 4 players, index 1 maps to (2 + 1) % 4 = 3;
            // with 5 players the offset is 2, so index 0 maps to 2.
            idx = (nPlayers / 2 + idx) % nPlayers;
            return Iterables.get(game.getActivePlayers(), idx);
        }
    }
}
