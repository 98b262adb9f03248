/*
 * Terminal rummy state, entered once the game has been won. On entry it records the winner on the
 * game and reveals every active player's hand through the game's operation processor. After that
 * it offers no actions and no what-next text. Its only message is a victory message: any non-null
 * player gets it, and it redirects to a victory page that carries that player's state.
 */
package com.prilarex.cards.impl.games.rummy;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.games.GameMessageProvider;
import com.prilarex.cards.api.games.GameMessageProviders;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.RevealHandOperation;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * State for after the game has been won.  The game is complete and players are not able to interact with the game in
 * any way.
 */
public class WinningGameState extends AbstractGameState<RummyGame> implements GameMessageProvider
{
    private static final long serialVersionUID = 1L;
    /**
     * Set at construction and handed to game.winGame on entry, so the winner must be known before
     * this state is entered.
     */
    private final Player winningPlayer;

    public WinningGameState(Player currentPlayer)
    {
        this.winningPlayer = currentPlayer;
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player)
    {
        return Collections.emptyList();
    }

    @Override
    public String getWhatNext(Player player)
    {
        return null;
    }

    @Override
    protected void enter(RummyGame game) throws OperationRejectedException
    {
        // The base state's entry logic runs first; the win is recorded and hands are revealed only
        // after it.
        super.enter(game);
        game.winGame(winningPlayer);
        // Each hand is revealed in its own operation with a null principal, so a rejected reveal
        // for one player doesn't stop the others or abort entering the state.
        for(Player p: game.getActivePlayers()) {
            try {
                game.getOperationProcessor().performOperation(null, game, new RevealHandOperation(p.getHand(), false));
            } catch (OperationRejectedException ex) {
                // A failed reveal is only logged at WARNING level; the win stays recorded and the
                // loop carries on.
                Logger.getLogger(WinningGameState.class.getName()).log(Level.WARNING, "Unable to reveal hand", ex);
            }
        }
    }

    @Override
    public GameMessageDTO getMessage(UUID messageId, Player player, boolean mediaTypeHtml) {
        final GameMessageDTO dto;
        // Only the victory message id is answered, and only for a non-null player; any other id or
        // a null player yields null. getMessages lists that same id under the same condition, so
        // both views agree.
        if(GameMessageDTO.VICTORY_MESSAGE_ID.equals(messageId) && player != null) {
            dto = new GameMessageDTO();
            dto.setId(GameMessageDTO.VICTORY_MESSAGE_ID);
            // The player's state is passed to the page under the key playerState.
            dto.jspRedirect(GameMessageProviders.redirectUriFromMessage("Victory.jsp"), ImmutableMap.of("playerState", player.getState()));
        } else {
            dto = null;
        }
        return dto;
    }

    @Override
    public List<UUID> getMessages(Player player) {
        return player != null ? ImmutableList.of(GameMessageDTO.VICTORY_MESSAGE_ID) : Collections.emptyList();
    }

    @Override
    public void performMessageAction(UUID playerId, UUID messageId, Map<String, String[]> parameters) throws OperationRejectedException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }
}
