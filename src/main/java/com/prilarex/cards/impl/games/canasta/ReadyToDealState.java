/*
 * Holds the game before a deal. On entry it makes the dealer the current turn, zeroes each
 * partnership's and player's scoring stats, removes every partnership's meld piles and hides all
 * active hands. Only the dealer is offered the deal action. When the dealer is an AI the deal runs
 * by itself after a delay, and when firstDeal is set the dealer's turn is announced to all
 * players.
 */
package com.prilarex.cards.impl.games.canasta;

import com.google.common.collect.Lists;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.games.Partnership;
import com.prilarex.cards.api.games.PileRemoveOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.SimpleActionInfo;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.AbstractGame;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.resources.Resources;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The state in which the dealer is waiting to deal.
 */
public class ReadyToDealState extends AbstractGameState<CanastaGame> {
    private static final long serialVersionUID = 1;

    /**
     * Set only by enter, and transient like firstDeal. After deserialization, game stays null
     * until the state is entered again, and firstDeal reads false.
     */
    private transient CanastaGame game;
    private final UUID dealerId;
    private transient boolean firstDeal;

    /**
     *
     * @param dealerId the ID of the dealer.
     * @param firstDeal whether the turn to deal is announced.
     */
    public ReadyToDealState(UUID dealerId, boolean firstDeal) {
        this.dealerId = dealerId;
        this.firstDeal = firstDeal;
    }
    public ReadyToDealState(UUID dealerId) {
        this(dealerId, false);
    }

    /**
     * Performs an initial cleanup before dealing:
     * <ul>
     * <li>Reset statistics
     * <li>remove all meld piles from the table.
     * <li>make all hands private.
     * </ul>
     * @param game the current game.
     * @throws OperationRejectedException if any of the cleanup cannot be performed.
     */
    @Override
    protected void enter(CanastaGame game) throws OperationRejectedException {
        super.enter(game);
        game.setCurrentTurn(dealerId);
        this.game = game;
        for (Partnership partnership : game.getPartnerships()) {
            partnership.setStat(null, game, "Melds", 0);
            partnership.setStat(null, game, "Mixed Canastas", 0);
            partnership.setStat(null, game, "Natural Canastas", 0);
            partnership.setStat(null, game, "Red Threes", 0);
            partnership.setStat(null, game, "Going Out", 0);
            partnership.setStat(null, game, "Cards In Hand", 0);
            partnership.setStat(null, game, "Hand Total", 0);
            for (Player p : game.getPlayers(partnership)) {
                p.setStat(null, game, "_HAND", 0);
                p.setStat(null, game, "Cards Melded Or Laid Off", 0);
            }
            // The meld piles are copied into a new list first, so the loop walks a fixed snapshot
            // while piles are being removed.
            List<TablePileView> pilesToRemove = Lists.newArrayList(game.getTable().getMeldPiles(partnership.getName()));
            for (TablePileView pile : pilesToRemove) {
                PileRemoveOperation op = new PileRemoveOperation(game.getTable(), pile, partnership.getName());
                game.getOperationProcessor().performOperation(null, game, op);
            }
        }
        for (Player player : game.getActivePlayers()) {
            player.getHand().setPrivate(true);
        }
    }

    /**
     * An AI dealer deals through the same "Deal" action a human would use. A rejected deal is
     * logged rather than thrown from the scheduled task.
     */
    @Override
    protected void doAIActions(CanastaGame game) throws OperationException {
        super.doAIActions(game);
        final Player dealer = game.getPlayer(dealerId);
        if (firstDeal) {
            game.broadcastMessage(Resources.getString("Generic.playerXTurnToDeal", dealer.getName()));
        }
        if (dealer.isAIPlayer()) {
            game.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        game.createAction(dealer, "Deal").execute(dealer.getId(), game);
                    } catch (OperationRejectedException ex) {
                        Logger.getLogger(ReadyToDealState.class.getName()).log(Level.WARNING, "Unable to deal cards", ex);
                    }
                }
            }, 3000);
        }
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        // Only the dealer gets the deal action; everyone else gets an empty list.
        return player.getId().equals(dealerId) ? Arrays.asList(AbstractGame.ACTION_DEAL) : Collections.<SimpleActionInfo>emptyList();
    }

    @Override
    public String getWhatNext(Player player) {
        // For non-dealers, the name is looked up through the game's dealer ID rather than this
        // state's dealerId field. This uses the game stored by enter.
        return player.getId().equals(dealerId) ? Resources.getString("Generic.yourTurnToDeal") : Resources.getString("Generic.playerXTurnToDeal", game.getPlayer(game.getDealerId()).getName());
    }
}
