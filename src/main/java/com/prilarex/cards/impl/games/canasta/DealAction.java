/*
 * Deals a shuffled pack built from two decks, one card at a time. Dealing starts with the active
 * player after the dealer and moves around the table, with a 60-unit delay between cards. Once
 * every player has 11 cards, the rest of the pack goes to the stock pile and the game moves to
 * PreparingGameState. execute sets the game field, enters DealingState and deals the first card
 * itself. Later cards come from scheduled calls to run, so run depends on execute having been
 * called first. cardsDealt carries the progress from one step to the next.
 */
package com.prilarex.cards.impl.games.canasta;

import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardAddOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.RunnableOperation;
import com.prilarex.cards.impl.AcesHighRankComparator;
import com.prilarex.cards.impl.SuitAndRankComparator;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.util.UUID;

public class DealAction implements CardAction, RunnableOperation, Serializable
{
    private static final long serialVersionUID = 1L;
    private CanastaGame game;
    /**
     * The number of cards dealt so far, across all scheduled runs of this same object.
     */
    private int cardsDealt = 0;
    private final UUID dealerId;
    private final int cardsToDeal;
    private final Pack<Card> pack;

    DealAction(UUID dealerId, Pack<Card> pack)
    {
        this.dealerId = dealerId;
        this.cardsToDeal = 11;
        this.pack = pack;
    }
    
    public DealAction(UUID dealerId, Game game)
    {
        this(dealerId, createPack(game));
    }

    private static Pack<Card> createPack(Game game)
    {
        // Two decks are asked for, ordered by suit and then by rank with aces high, and the pack
        // is shuffled before any card is dealt.
        Pack<Card> pack = game.createPack(2, new SuitAndRankComparator(Ordering.natural(), AcesHighRankComparator.instance));
        pack.shuffle();
        return pack;
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException
    {
        this.game = (CanastaGame)game;
        ((CanastaGame)game).setState(new DealingState());
        run();
        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public void run() throws OperationRejectedException
    {
        int nPlayers = Iterables.size(game.getActivePlayers());
        // The offset starts one past the dealer and advances with each card. Example: four players
        // with the dealer at index 2 gives i 3 for the first card and i 4 for the second, and 4 %
        // 4 sends that card to index 0.
        int i = cardsDealt + Iterables.indexOf(game.getActivePlayers(), Uuids.withId(dealerId)) + 1;
        Player recipient = Iterables.get(game.getActivePlayers(), i % nPlayers);
        Pile dealPile = getDealPile(recipient);
        game.getOperationProcessor().performOperation(null, game, new CardAddOperation(dealPile, 0, pack.deal(), true));
        cardsDealt++;

        // Because && binds tighter than ||, a cardsToDeal of -1 means dealing continues until the
        // pack is empty. Otherwise dealing stops after cardsToDeal times the player count, which
        // is 44 cards for four players.
        if (cardsToDeal == -1 && !pack.isEmpty() || cardsDealt < cardsToDeal * nPlayers)
        {
            game.schedule(this, 60);
        }
        else
        {
            // Deal out stock pile
            Pile stock = getOrCreateStockPile();
            // Whatever is left in the pack is added to the stock in one operation.
            game.getOperationProcessor().performOperation(null, game, new CardAddOperation(stock, 0, pack, true, true));
            game.setState(new PreparingGameState());
        }
    }

    @Override
    public String getName()
    {
        return "Deal";
    }
    
    /**
     * Both protected hooks can be overridden to send dealt cards or the rest of the pack somewhere
     * other than the hand and the "Stock" pile.
     */
    protected Pile getDealPile(Player recipient)
    {
        return recipient.getHand();
    }
    
    protected Pile getOrCreateStockPile()
    {
        return game.getTable().getPile("Stock");
    }
}
