package com.prilarex.cards.server;

import com.google.common.collect.ImmutableList;
import com.prilarex.utils.id.HasId;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * Persistence back end for saved games, keyed by game id.
 */
public interface SaveGameProvider
{
    public class SaveGameException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public SaveGameException(String s, Exception ex)
        {
            super(s, ex);
        }
        
        public SaveGameException(String s)
        {
            super(s);
        }
    }

    /**
     * Snapshot of who owns and who plays in a saved game. The player list is copied into an
     * immutable list at construction.
     */
    public static class GameMetadata implements HasId
    {
        @SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
        public GameMetadata(UUID gameId, UUID hostPlayer, Iterable<UUID> players)
        {
            this.gameId = gameId;
            this.ownerId = hostPlayer;
            this.players = ImmutableList.copyOf(players);
        }
        @Override
        public UUID getId()
        {
            return gameId;
        }
        public UUID gameId;
        public UUID ownerId;
        public List<UUID> players;
    }
    
    /**
     * Removes the saved game with this id.
     */
    void deleteGame(UUID gameId) throws SaveGameException;
    
    /**
     * Obtain an output stream to write game to.
     * @param metadata the metadata about the game that can be used by the provider to differentiate between games.
     * @return an output stream.
     */
    OutputStream saveGame(GameMetadata metadata) throws SaveGameException;
        
    /**
     * Get an input stream to restore the given game. The consumer must close the stream once finished reading.
     * @param gameId the id of the game to restore.
     * @return the game to be restored, or null if no such game exists.
     */
    InputStream restoreGame(UUID gameId) throws SaveGameException;
    
    /**
     * Called when a game is later restored.
     * @param gameId the id of the game being restored.
     */
    void onGameRestored(UUID gameId);
        
    /**
     * Obtain a list of saved games that are eligible to be upgraded.
     * @return a list of saved game ids. An empty list should be returned if no games are to be upgraded.
     */
    Iterable<UUID> getGamesToUpgrade();
    
    /**
     * Find games for a player identified by player id. This method should return entries for the part of the game in
     * which the player with the given playerId instead of games in which they were owner.
     * @param playerId the id of the player whose games to list
     * @return a list of saved games and players.
     */
    Iterable<? extends GameMetadata> getGamesForPlayer(UUID playerId) throws SaveGameException;

    /**
     * Metadata for one saved game, looked up by id.
     */
    GameMetadata getGameMetadata(UUID gameId) throws SaveGameException;
}
