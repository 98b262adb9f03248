/*
 * Deals a fresh shuffled single-deck pack into a solitaire layout, one card per run of
 * DealNextCard, with each run rescheduling the next after 60. Passes run over the tableaus from
 * rowStart to 6, and rowStart falls from 6 to 0. So tableau i gets i+1 cards, 28 in all, and only
 * its last card is face up. The remaining cards then go one at a time onto Stock, and once the
 * pack is empty the state becomes PLAYING.
 */
package com.prilarex.cards.impl.games.solitaire;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardAddOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.StandardDeckOrder;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.SinglePlayerGame;
import com.prilarex.cards.websocket.api.ServerHintMessage;
import com.prilarex.utils.state.OperationProcessor;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

class DealAction implements CardAction {
    @Override
    public String getName() {
        return SinglePlayerGame.ACTION_DEAL.getName();
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        SolitaireGame solitaireGame = (SolitaireGame) game;
        Pack<PlayingCard> pack = game.createPack(1, new StandardDeckOrder());
        pack.shuffle();
        OperationProcessor<OperationTarget, Game> processor = game.getOperationProcessor();
        // The DEAL hint is posted and the state set to DEALING before the first card is submitted,
        // so listeners see the deal begin before any cards move.
        game.getEventBus().post(new ServerHintMessage(ServerHintMessage.Hint.DEAL));
        solitaireGame.getSolitaireState().setState(SolitaireState.State.DEALING);
        game.submit(new DealNextCard(pack, processor, solitaireGame));
        return ActionResponse.NULL_RESPONSE;
    }

    private static class DealNextCard implements Serializable, Runnable
    {
        private static final long serialVersionUID = 1L;

        /**
         * rowStart is the first tableau of the current pass, and tableauIndex is the next tableau
         * to receive a card. Starting both at 6 makes the first pass deal only to tableau 6.
         */
        private int rowStart = 6;
        private int tableauIndex = 6;
        private final Pack<PlayingCard> pack;
        private final SolitaireGame game;

        public DealNextCard(Pack<PlayingCard> pack,
                            OperationProcessor<OperationTarget, Game> processor,
                            SolitaireGame solitaireGame)
        {
            this.pack = pack;
            this.game = solitaireGame;
        }

        @Override
        public void run()
        {
            boolean faceDown = true;
            try
            {
                // Both conditions hold only after the pass that starts at 0 finishes, which leaves
                // rowStart at -1 and tableauIndex at 7. That switches dealing from the tableaus to
                // the stock.
                if (rowStart < 0 && tableauIndex >= 7)
                {
                    if (!pack.isEmpty())
                    {
                        TablePileView stock = getTable().getPile("Stock");
                        game.getOperationProcessor().performOperation(null, game,
                                new CardAddOperation(stock, stock.size(), pack.deal(), true));
                        game.schedule(this, 60);
                    }
                    else
                    {
                        game.getSolitaireState().setState(SolitaireState.State.PLAYING);
                    }
                    return;
                }
                // Reaching 7 means the previous pass ended, so the next pass begins at the new,
                // lower rowStart.
                if (tableauIndex == 7)
                {
                    tableauIndex = rowStart;
                }
                PileView pile = getTable().getPile(SolitaireTable.PILE_TABLEAUS.get(tableauIndex));
                // A tableau holding exactly its own index in cards is receiving its last card,
                // which is dealt face up. For example, tableau 3 gets its fourth card face up when
                // it already has 3.
                faceDown = pile.getView().size() == tableauIndex ? false : faceDown;
                Card card = pack.deal();
                game.getOperationProcessor().performOperation(null, game,
                        new CardAddOperation(pile, pile.size(), card, faceDown));
                tableauIndex++;
                if (tableauIndex == 7)
                {
                    rowStart--;
                }
                game.schedule(this, 60);
            }
            catch (OperationRejectedException ex)
            {
                // A rejected operation is logged, and because schedule is never reached, dealing
                // stops at that card.
                Logger.getLogger(DealAction.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        private SolitaireTable getTable()
        {
            return game.getTable();
        }
    }
}
