/*
 * Deals a shuffled Hearts pack one card at a time through the game's scheduler. On entry the state
 * builds the pack, picks cards to leave out by player count, finds the dealer's seat and submits
 * itself. Each run() hands one card to the next seat and reschedules itself until the pack is
 * empty, then switches to PassingState. On exit the deal passes to a new dealer.
 */
package com.prilarex.cards.impl.games.hearts;

import com.google.common.collect.Iterables;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.games.CardAddOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.StandardDeckOrder;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.utils.MoreArrays;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

class DealingState extends AbstractGameState<HeartsGame> implements Runnable {
    private static final long serialVersionUID = 1L;
    private HeartsGame game;
    private Pack<PlayingCard> pack;
    /**
     * Cards that are drawn from the pack but dealt to no one.
     */
    private PlayingCard[] cardsToRemove;
    /**
     * Seat that gets the next card. It starts at the dealer, grows by one per card and is always
     * taken modulo the player count.
     */
    private int dealerIndex;

    public DealingState() {}

    @Override
    protected void enter(HeartsGame game) throws OperationRejectedException {
        super.enter(game);
        this.game = game;
        // The pack is built only once, so entering the state again carries on with the remaining
        // cards instead of reshuffling.
        if (pack == null) {
            pack = game.createPack(1, new StandardDeckOrder());
            pack.shuffle();
            switch (Iterables.size(game.getActivePlayers())) {
                // With three players the two of diamonds is dropped, leaving 51 cards or 17 per
                // hand. Any other count deals all 52.
                case 3:
                    cardsToRemove = new PlayingCard[] { Cards.cardFor(Suit.DIAMONDS, Rank.TWO) };
                    break;
                default:
                    cardsToRemove = new PlayingCard[0];
            }

        }
        UUID dealerId = game.getDealerId();
        dealerIndex = Iterables.indexOf(game.getActivePlayers(), Uuids.withId(dealerId));
        game.submit(this);
    }

    @Override
    public void run() {
        try {
            Card card = null;
            // Keeps drawing until a card that is not excluded turns up. If the pack runs out
            // first, card stays null and the deal ends.
            while (!pack.isEmpty()) {
                card = pack.deal();
                if (!MoreArrays.contains(cardsToRemove, card)) {
                    break;
                }
                card = null;
            }
            if (card != null) {
                int nPlayers = Iterables.size(game.getActivePlayers());
                // The post-increment means the dealer gets the first card. With the dealer at seat
                // 2 of 4, cards go to seats 2, 3, 0, 1 and so on.
                Player player = Iterables.get(game.getActivePlayers(), dealerIndex++ % nPlayers);
                game.getOperationProcessor().performOperation(null, game, new CardAddOperation(player.getHand(), 0, card, true));
                // One card per run, 60 scheduler units apart. A rejected operation is logged below
                // and ends the deal, because nothing is rescheduled.
                game.schedule(this, 60);
            } else {
                game.setState(new PassingState(game));
            }
        } catch (OperationRejectedException ex) {
            Logger.getLogger(DealingState.class.getName()).log(Level.WARNING, "Unable to perform deal operation", ex);
        }
    }

    @Override
    protected void exit(HeartsGame game) throws OperationRejectedException {
        // dealerIndex has grown by one per card. After 52 cards among 4 players from seat 0 it is
        // 52, so the next dealer is (52 + 1) % 4 = 1. With 3 players, 51 cards from seat 0 also
        // give (51 + 1) % 3 = 1, the seat after the old dealer.
        Player nextDealer = Iterables.get(game.getActivePlayers(), (dealerIndex + 1) % Iterables.size(game.getActivePlayers()));
        game.setDealerId(nextDealer.getId());
        super.exit(game);
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        return Collections.emptyList();
    }

    @Override
    public String getWhatNext(Player player) {
        return null;
    }
}
