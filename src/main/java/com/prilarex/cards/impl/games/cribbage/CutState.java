/*
 * Runs the cut: while active it is the discard pile's offer delegate, so the discard takes cards
 * only under the rule in offer. An AI current player makes the cut itself by moving one randomly
 * chosen card from the cut pile to the discard. When the event bus reports a cut-to-discard
 * transfer, the state flips the cards from the cut pile's top index to its end in place and, after
 * a delay, moves on to RestoreCutState with the previous round's turn-up. enter must run first,
 * because the event handler and getWhatNext read the game it stores.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.games.CardExpression;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.OfferDelegate;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.resources.Resources;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * State in which the player cuts the cards and reveals the turn-up card.
 */
public class CutState extends AbstractGameState<CribbageGame> implements OfferDelegate
{
   private static final long serialVersionUID = 1L;

   private static final Logger log = Logger.getLogger(CutState.class.getName());


   /**
    * Set by enter and read by the event handler and getWhatNext; it is null until enter runs.
    */
   private CribbageGame game;

   /**
    * The turn-up card from the previous round.
    */
   private final Card previousTurnUp;

   public CutState()
   {
      // With no previous turn-up, RestoreCutState later receives null as its card.
      this(null);
   }

   public CutState(Card previousTurnUp)
   {
      this.previousTurnUp = previousTurnUp;
   }

   @Override
   public List<? extends CardActionInfo> getActions(Player player)
   {
      return Collections.emptyList();
   }
   
   @Override
   protected void exit(CribbageGame game) throws OperationRejectedException
   {
      // Detaching before the superclass exit means the discard stops consulting this state once
      // the cut is over.
      game.getDiscard().setOfferDelegate(null);
      super.exit(game);
   }
   
   @Override
   protected void enter(CribbageGame game) throws OperationRejectedException
   {
      // Stored before the delegate is installed, because offers and pile events handled afterwards
      // depend on it.
      this.game = game;
      super.enter(game);
      game.getDiscard().setOfferDelegate(this);
   }

   @Override
   protected void doAIActions(CribbageGame game) throws OperationException
   {
      super.doAIActions(game);
      final Player currentPlayer = game.getCurrentPlayer();
      if (currentPlayer.isAIPlayer())
      {
         final TablePileView cutPile = game.getTable().getPile(CribbageGame.CUT_ID);
         // The index avoids both ends of the pile. For a 40-card cut pile, n is 32, and if
         // randomNumber(32) yields 0..31 the chosen index falls in 4..35.
         int n = cutPile.size() - 8;
         n = game.getContext().getRandom().randomNumber(n) + 4;
         // Moves the single card at index n to the front of the discard; this transfer is the
         // event that onPileChangedEvent reacts to.
         game.getOperationProcessor().performOperation(
               currentPlayer.getId(), game,
               new CardTransferOperation(
                     cutPile.expressionFor(n, n + 1),
                     game.getDiscard(), 0, false, true));
      }
   }

   @Subscribe
   public void onPileChangedEvent(PileChangedEvent event)
   {
      // Only a transfer from the cut pile into the discard counts; every other pile change is
      // ignored.
      if (CribbageGame.DISCARD_ID.equals(event.getDestId()) &&
            CribbageGame.CUT_ID.equals(event.getSrcId()))
      {
         // Undo events are skipped so that reversing the cut does not repeat the flip or schedule
         // another state change.
         if (!event.isUndo())
         {
            final TablePileView cutPile = game.getTable().getPile(CribbageGame.CUT_ID);
            try
            {
               game.getOperationProcessor().performOperation(game.getCurrentPlayer().getId(), game,
                     new CardTransferOperation(new CardExpression.Builder()
                                                     .withStartIndex(cutPile.top())
                                                     .withAfterEndIndex(cutPile.size())
                                                     .withSourcePile(cutPile)
                                                     .withFlip(true)
                                                     .build(),
                     cutPile, cutPile.top(), false, true));
               // The switch happens 3000 ms later; a null previousTurnUp passes through the cast
               // unchanged.
               game.asyncSetState(new RestoreCutState((PlayingCard) previousTurnUp), 3000);
            }
            catch (OperationRejectedException ex)
            {
               // If the flip is rejected, no state change is scheduled and the cut state stays
               // active.
               log.log(Level.WARNING, "Unable to perform operation", ex);
            }
         }
      }
   }

   @Override
   public String getWhatNext(Player player)
   {
      return player.isMyTurn() ?
                  Resources.getString("Cribbage.cutState.whatsNext") : 
                  Resources.getString("Generic.playerXTurnToPlay", game.getCurrentPlayer().getName());
   }

   @Override
   public Pair<Boolean, String> offer(Pile destPile, List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex)
   {
      // Refuses any offer that would empty the source pile and any destination index outside
      // 0..destPile.size(). For example, one card from a 40-card cut pile offered at index 0 is
      // accepted, while all 40 cards are refused; no reason is given either way.
      return sourcePile.size() == cards.size() ? Pair.of(false, null) :
            (destIndex < 0 || destIndex > destPile.size() ? Pair.of(false, null) : Pair.of(true, null));
   }
}
