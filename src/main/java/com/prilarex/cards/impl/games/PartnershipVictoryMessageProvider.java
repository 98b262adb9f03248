/*
 * Provides the end-of-game victory message for partnership games and handles a player's reply to
 * it. getMessages lists the victory message only for players who have won, lost or ended.
 * getMessage builds a JSP redirect whose title and text depend on the player's state, together
 * with each partnership's match total from highest to lowest. performMessageAction resets the
 * replying player on action 1, then resets the whole game once every human participant is playing
 * again, if the game supports reset.
 */
package com.prilarex.cards.impl.games;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;
import com.prilarex.cards.api.games.GameMessageProvider;
import com.prilarex.cards.api.games.GameMessageProviders;
import com.prilarex.cards.api.games.Partnership;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PartnershipVictoryMessageProvider implements GameMessageProvider {
    private final AbstractGame<?> game;

    public PartnershipVictoryMessageProvider(AbstractGame<?> game) {
        this.game = game;
    }

    @Override
    public GameMessageDTO getMessage(UUID messageId, Player player, boolean mediaTypeHtml) {
        final GameMessageDTO dto;
        // Any other message id or player state gives null.
        if (GameMessageDTO.VICTORY_MESSAGE_ID.equals(messageId) && (
                player.getState() == PlayerState.LOST ||
                        player.getState() == PlayerState.WON ||
                        player.getState() == PlayerState.ENDED)) {
            dto = new GameMessageDTO();
            dto.setId(GameMessageDTO.VICTORY_MESSAGE_ID);
            String title;
            String message;
            switch (player.getState()) {
                case WON:
                    title = Resources.getString("Generic.victoryWinTitle");
                    message = Resources.getString("Generic.victoryWinMessage");
                    break;
                case LOST:
                    title = Resources.getString("Generic.victoryLoseTitle");
                    message = Resources.getString("Generic.victoryLoseMessage");
                    break;
                // Given the guard above, the default branch is reached only for ENDED.
                default:
                    title = Resources.getString("Generic.victoryDefaultTitle");
                    message = Resources.getString("Generic.victoryDefaultMessage");
                    break;
            }
            // Totals are sorted in descending order and names with the same total in ascending
            // order, so totals 30 and 12 put the 30 row first, and tied partnerships share one
            // key.
            Multimap<Integer,String> scoreTableData = TreeMultimap.create(Ordering.natural().reverse(), Ordering.natural());
            for (Partnership partnership : game.getPartnerships()) {
                scoreTableData.put(partnership.getStat("MATCH_TOTAL"), partnership.getName());
            }
            final ImmutableMap<String, Object> attributes = ImmutableMap.of("title", title, "message", message, "scoreTableData", scoreTableData);
            dto.jspRedirect(GameMessageProviders.redirectUriFromMessage("PartnershipVictory.jsp"), attributes);
        } else {
            dto = null;
        }
        return dto;
    }

    @Override
    public List<UUID> getMessages(Player player) {
        // A null player gets an empty list.
        return player != null && (player.getState() == PlayerState.LOST ||
                player.getState() == PlayerState.WON ||
                player.getState() == PlayerState.ENDED) ? Collections.singletonList(GameMessageDTO.VICTORY_MESSAGE_ID) : Collections.emptyList();
    }

    @Override
    public void performMessageAction(UUID playerId, UUID messageId, Map<String, String[]> parameters) throws OperationRejectedException {
        if (GameMessageDTO.VICTORY_MESSAGE_ID.equals(messageId)) {
            int action = GameMessageProviders.getAction(parameters);
            // Only action 1 has any effect; every other action is ignored.
            if (action == 1) {
                Player player = game.getParticipant(playerId);
                // The dealer keeps its turn flag, while every other player loses its turn before
                // being reset.
                if (!game.getDealerId().equals(playerId)) {
                    player.setMyTurn(game, false);
                }
                player.resetState(game);
                // only reset the game once every human player is playing again.
                for (Player participant : game.getContext().getParticipants()) {
                    // AI players are not waited for; any human not yet PLAYING ends the method
                    // early, so the game is reset only on a reply that finds every human
                    // participant in PLAYING.
                    if (!participant.isAIPlayer() && participant.getState() != PlayerState.PLAYING) {
                        return;
                    }
                }
                // Games that do not implement ResettableGame are not reset.
                if (game instanceof ResettableGame) {
                    ((ResettableGame)game).resetGame();
                }
            }
        }
    }
}
