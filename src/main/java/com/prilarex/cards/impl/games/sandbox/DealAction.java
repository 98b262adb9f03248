/*
 * Deals a pack one card at a time to the active players, round-robin, starting with the player
 * after the dealer, and reschedules itself on the game after each step. A step either creates the
 * recipient's Dealt Cards pile and waits PILE_CREATE_DELAY before retrying, or adds one card to
 * that pile and reschedules after 60. When every player has cardsToDeal cards or the pack runs
 * out, the rest of the pack goes into a Stock pile, created if missing, and the game moves to
 * PlayState. execute must run first, because it stores the game that later scheduled runs use.
 */
package com.prilarex.cards.impl.games.sandbox;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardAddOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.PileAddOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.SimpleTablePile;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

class DealAction implements CardAction, Serializable, Runnable
{
    /**
     * Delay passed to game.schedule after a deal pile is created; the retry then deals into the
     * new pile.
     */
    private static final int PILE_CREATE_DELAY = 1000;
    final static String PILE_DEALT_CARDS = "Dealt Cards";
    private static final long serialVersionUID = 1L;
    private Game game;
    /**
     * Running count of cards dealt across all players, kept between scheduled runs; it drives both
     * the recipient index and the stop test.
     */
    private int cardsDealt = 0;
    private final UUID dealerId;
    private final Pack<? extends Card> pack;
    private final int cardsToDeal;

    public DealAction(UUID dealerId, Pack<? extends Card> pack, int cardsToDeal) {
        this.dealerId = dealerId;
        this.pack = pack;
        // -1 means the whole pack per player, so the cap is never reached and dealing stops when
        // the pack empties. Example: 52 cards and 4 players give a cap of 208, so dealing ends at
        // 13 cards each.
        this.cardsToDeal = cardsToDeal == -1 ? pack.size() : cardsToDeal;
    }
    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException
    {
        this.game = game;
        run();
        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public String getName()
    {
        return "Deal";
    }

    @Override
    public void run()
    {
        final int numPlayers = Iterables.size(game.getActivePlayers());
        // The recipient is found by offsetting from the dealer's position plus one, modulo the
        // player count. Example: 4 players with the dealer at index 2 gives index 3 for cardsDealt
        // 0 and index 0 for cardsDealt 1. If the dealer isn't active, indexOf returns -1 and
        // dealing starts at index 0.
        int i = (cardsDealt + Iterables.indexOf(game.getActivePlayers(), Uuids.withId(dealerId)) + 1) % numPlayers;
        Player recipient = Iterables.get(game.getActivePlayers(), i);
        // With the pack already empty this run does nothing at all: no stock pile is made and the
        // state doesn't change.
        if(!pack.isEmpty()) {
            try {
                if(cardsDealt < cardsToDeal * numPlayers) {
                    Pile dealPile = getDealPile(recipient);
                    // Creates the pile and reschedules without advancing cardsDealt, so the retry
                    // deals the same card to the same recipient.
                    if(dealPile == null) {
                        createDealPile(recipient);
                        game.schedule(this, PILE_CREATE_DELAY);
                        return;
                    } else {
                        // The card goes to index 0 of the deal pile, and cardsDealt advances only
                        // after the operation succeeds. A rejection falls to the catch with no
                        // reschedule, so dealing stops there.
                        game.getOperationProcessor().performOperation(null, game, new CardAddOperation(dealPile, 0, pack.deal(), true));
                        ++cardsDealt;
                    }
                }
                // Either reaching the cap or emptying the pack ends the deal.
                if(cardsDealt < cardsToDeal * numPlayers && !pack.isEmpty()) {
                    game.schedule(this, 60);
                } else {
                    Pile stock = getOrCreateStockPile();
                    game.getOperationProcessor().performOperation(null, game, new CardAddOperation(stock, 0, pack, true, true));
                    ((SandboxGame)game).setState(new PlayState());
                }
            } catch (OperationRejectedException ex) {
                Logger.getLogger(DealAction.class.getName()).log(Level.WARNING, "Unable to deal card to player.", ex);
            }
        }
    }

    protected Pile getDealPile(Player recipient) throws OperationRejectedException
    {
        Iterable<? extends TablePile> pilesForPlayer = game.getTable().getPilesForPlayer(recipient);
        // Finds the recipient's pile by its name, or returns null when that player has none yet.
        Optional<? extends TablePile> pile = Iterables.tryFind(pilesForPlayer, Names.withName(PILE_DEALT_CARDS));
        return pile.orNull();
    }

    protected void createDealPile(Player recipient) throws OperationRejectedException
    {
        // The new pile is owned by the recipient, uses the EITHER policy, and is added to the
        // table under the recipient's id.
        TablePileView newPile = new SandboxTablePile(new SimpleTablePile(game.getEventBus(), PILE_DEALT_CARDS, recipient), PileView.Policy.EITHER, game);
        game.getOperationProcessor().performOperation(null, game, new PileAddOperation(game.getTable(), newPile, recipient.getId(), true));
    }

    private Pile getOrCreateStockPile() throws OperationRejectedException
    {
        // Stock is found by name and, if missing, created with no owner, so it is shared rather
        // than tied to a player.
        TablePileView stock = game.getTable().getPile("Stock");
        if(stock == null) {
            stock = new SandboxTablePile(new SimpleTablePile(game.getEventBus(), "Stock", null), PileView.Policy.EITHER, game);
            game.getOperationProcessor().performOperation(null, game, new PileAddOperation(game.getTable(), stock, true));
        }
        return stock;
    }
}
