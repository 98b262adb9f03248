/*
 * Runs trick play for one Spades hand. While it is the current state it is the trick pile's offer
 * delegate, so every attempt to put a card on that pile is judged by offer: turn order, one card
 * at a time, following suit and the rule on leading spades. Pile-change events then tidy the trick
 * and either pass the turn left by entering a fresh PlayingState, or, once every player has
 * played, pick the winning card and schedule its collection. When the trick reaches a winning
 * pile, play continues with another PlayingState or, if the hand is empty, moves to
 * ScoringHandState. The same bids map is handed to each following state.
 */
package com.prilarex.cards.impl.games.spades;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.MutableHand;
import com.prilarex.cards.api.games.OfferDelegate;
import com.prilarex.cards.api.games.Partnership;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.CheatMode;
import com.prilarex.cards.impl.SimpleActionInfo;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.impl.games.PlayerRelativePosition;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

class PlayingState extends AbstractGameState<SpadesGame> implements OfferDelegate {
    private static final long serialVersionUID = 1L;
    /**
     * Set only in enter, and null after deserialization until enter runs again, so offer,
     * getWhatNext and the event handler rely on enter having run first.
     */
    private transient SpadesGame game;
    /**
     * Bid per player id, read for the AI strategy calls and passed to the next PlayingState and to
     * ScoringHandState.
     */
    private final Map<UUID, Integer> bidsByPlayer;

    PlayingState(Map<UUID, Integer> bidsByPlayer) {
        this.bidsByPlayer = bidsByPlayer;
    }

    @Override
    protected void exit(SpadesGame game) throws OperationRejectedException {
        // Detaches this state as the trick pile's delegate so that a state that has been left no
        // longer judges offers.
        game.getTrickPile().setDelegate(null);
        super.exit(game);
    }

    @Override
    protected void enter(SpadesGame game) throws OperationRejectedException {
        super.enter(game);
        this.game = game;
        // Registered only after game is stored, because offer reads game.isSpadesBroken().
        game.getTrickPile().setDelegate(this);
    }

    /**
     * Acts only when the current player is an AI. It first builds the list of legal cards by
     * offering each hand card on its own at the end of the trick pile, which reaches this class's
     * offer rules through the delegate. It then asks the player's SpadesStrategy for a card and
     * plays it through the operation processor.
     */
    @Override
    protected void doAIActions(SpadesGame game) throws OperationException {
        super.doAIActions(game);
        Player player = game.getCurrentPlayer();
        if (player.isAIPlayer()) {
            MutableHand hand = player.getHand();
            List<Card> viableCards = Lists.newArrayList();
            TablePileView trickPile = game.getTable().getPile("Trick");
            int i;
            for (i = 0; i < hand.size(); i++) {
                Card c = hand.get(i);
                if (trickPile.offer(Collections.singletonList(c),
                        hand,
                        i,
                        trickPile.size())) {
                    viableCards.add(c);
                }
            }
            Partnership partnership = game.getPartnership(game.getPartnership(player).get());
            // The partner is the first player in that partnership who is not this player;
            // Iterables.find throws if there is no such player.
            Player partner = Iterables.find(game.getPlayers(partnership), Predicates.not(Predicates.equalTo(player)));
            SpadesStrategy strategy = (SpadesStrategy) player.getStrategy();
            Card bestCard;
            // An empty trick means this player is leading, so the strategy gets only the trick
            // counts, the bids and the legal cards.
            if (trickPile.isEmpty()) {
                bestCard = strategy.determineBestLeadCard(game.tricksWon(player),
                        bidsByPlayer.get(player.getId()),
                        game.tricksWon(partner),
                        bidsByPlayer.get(partner.getId()),
                        viableCards);
            } else {
                bestCard = strategy.determineBestCard(game.tricksWon(player),
                        bidsByPlayer.get(player.getId()),
                        game.tricksWon(partner),
                        bidsByPlayer.get(partner.getId()),
                        viableCards,
                        player.getHand().getView(),
                        trickPile.getView());
            }
            // The transfer expression covers the range i to i+1, which is just the chosen card,
            // and the card is placed at the current end of the trick pile.
            i = hand.getView().indexOf(bestCard);
            game.getOperationProcessor().performOperation(player.getId(),
                    game,
                    new CardTransferOperation(hand.expressionFor(i, i + 1),
                            trickPile,
                            trickPile.size(),
                            false,
                            true));
        }
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        // With cheat mode on, every player is offered a single "Win" action. Otherwise there are
        // no actions in this state.
        return CheatMode.isCheatingEnabled() ? Collections.singletonList(new SimpleActionInfo("Win",
                true,
                null,
                10)) : Collections.emptyList();
    }

    @Override
    public String getWhatNext(Player player) {
        return player.isMyTurn() ? Resources.getString("Spades.playACard") :
                Resources.getString("Generic.playerXTurnToPlay", game.getCurrentPlayer().getName());
    }

    /**
     * Returns (false, message) for rejections the player should see. It returns (false, null) when
     * the move is not from an owned hand or is not a single card to the top of the trick. It
     * accepts only when the source is the owner's own hand, the card goes at the end, the pile
     * holds fewer than four cards and exactly one card moves.
     */
    @Override
    public Pair<Boolean, String> offer(Pile destPile, List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex) {
        if (sourcePile.getOwner() != null) {
            if (!sourcePile.getOwner().isMyTurn()) {
                return Pair.of(false, Resources.getString("Generic.notYourTurn"));
            }
            MutableHand hand = sourcePile.getOwner().getHand();
            if (hand.equals(sourcePile) && destIndex == destPile.size() &&
                    destPile.size() < 4 &&
                    cards.size() == 1) {
                // Example: hearts were led and the player offers a club while still holding a
                // heart, so the move is refused with mustFollowSuit. With no heart in hand, any
                // card is accepted.
                if (destPile.size() > 0 && destPile.get(0) instanceof PlayingCard) {
                    Suit leadSuit = ((PlayingCard) destPile.get(0)).getSuit();
                    // if the source card isn't a matching suit, and there are matching suit cards in hand, reject
                    if (!Cards.withSuit(leadSuit).apply(cards.get(0)) && Iterables.tryFind(hand.getView(), Cards.withSuit(leadSuit)).isPresent()) {
                        return Pair.of(false, Resources.getString("Spades.mustFollowSuit"));
                    }
                } else if (SpadesGame.isTrump.apply(cards.get(0)) && !game.isSpadesBroken() && Iterables.tryFind(hand.getView(), Predicates.not(SpadesGame.isTrump)).isPresent()) {
                    return Pair.of(false, Resources.getString("Spades.cannotLeadASpade"));
                }
                return Pair.of(true, null);
            }
        }
        return Pair.of(false, null);
    }

    /**
     * Runs two independent checks. The first handles a card moving from the current player's hand
     * onto the trick pile. The second handles the trick pile being moved to a winning pile.
     */
    @Subscribe
    public void onPileChangedEvent(final PileChangedEvent event) {
        TablePileView trickPile = game.getTrickPile();
        if (Objects.equal(event.getDestId(), trickPile.getId()) && Objects.equal(event.getSrcId(), game.getCurrentPlayer().getHand().getId())) {
            try {
                // A failed tidy is only logged, so trick handling still goes ahead.
                tidyTrickPile(game.getCurrentPlayer().getId());
            } catch (OperationRejectedException ex) {
                Logger.getLogger(PlayingState.class.getName()).log(Level.WARNING, "Unable to tidy trick pile", ex);
            }
            // The trick is complete when it holds one card per player in the game context.
            if (trickPile.size() == game.getContext().getPlayers().size()) {
                // trick complete
                Suit leadSuit = ((PlayingCard)trickPile.get(0)).getSuit();
                Comparator<Card> trickComparator = SpadesGame.trickComparator(leadSuit);
                Player p = game.getCurrentPlayer();
                Player winner = null;
                Card winningCard = null;
                int i = 0;
                // p starts at the player who just played the last card and steps left before each
                // card is read. Card 0 is therefore credited to the player left of the last
                // player, card 1 to the next player left, and so on. A card takes the lead only if
                // the comparator ranks it above the current winning card, so ties keep the earlier
                // card. Example: if card 2 beats card 0 and card 3 does not beat card 2, the
                // player credited with card 2 wins.
                do {
                    p = PlayerRelativePosition.LEFT.playerRelativeTo(game, p);
                    if (winner == null || trickComparator.compare(winningCard, trickPile.get(i)) < 0) {
                        winner = p;
                        winningCard = trickPile.get(i);
                    }
                    i++;
                } while (i < trickPile.size());
                final Player finalWinner = winner;
                // Collection of the trick runs later, after a delay of 3000, through a task that
                // keeps the winner in its own fields.
                game.schedule(new CollectWinningTrick(game, finalWinner), 3000);
            } else {
                // advance the player
                Player nextPlayer = PlayerRelativePosition.LEFT.playerRelativeTo(game, game.getCurrentPlayer());
                // Only the player to the left of the current player gets the turn flag. The fresh
                // PlayingState then set after a delay of 1000 registers itself again as the trick
                // pile's delegate.
                for (Player p : game.getActivePlayers()) {
                    p.setMyTurn(game, p == nextPlayer);
                }
                game.asyncSetState(new PlayingState(bidsByPlayer), 1000);
            }
        }
        // Cards leaving the trick pile for a pile that SpadesGame.isWinningPile accepts means the
        // trick has been collected.
        if (Objects.equal(trickPile.getId(), event.getSrcId()) && event.getDestId() != null && SpadesGame.isWinningPile.apply(game.getPileOrHand(event.getDestId()))) {
            // trick ended.
            onTrickEnded(event);
        }
    }

    /**
     * Updates the winner's HUD1_VALUE to that player's trick count. If the current player's hand
     * is empty the hand is over and scoring follows; otherwise the next trick starts in a new
     * PlayingState.
     */
    private void onTrickEnded(final PileChangedEvent event) {
        Player winner = game.getPileOrHand(event.getDestId()).getOwner();
        winner.setStat(null, game, "HUD1_VALUE", game.tricksWon(winner));
        if (game.getCurrentPlayer().getHand().isEmpty()) {
            game.asyncSetState(new ScoringHandState(bidsByPlayer), 1000);
        } else {
            game.asyncSetState(new PlayingState(bidsByPlayer), 1000);
        }
    }

    private void tidyTrickPile(UUID principalId) throws OperationRejectedException {
        TablePileView trickPile = game.getTrickPile();
        // The start angle is -(n-1)*20/2 with integer arithmetic. For four players that is -3*20/2
        // = -30, and for three it is -20. It is passed to TablePileView.tidyTrickPile along with
        // the acting player's id.
        int startAngle = -(game.getContext().getPlayers().size() - 1)*20/2;
        TablePileView.tidyTrickPile(trickPile, game, startAngle, principalId);
    }

    private void determineBestLeadCard(List<Card> viableCards) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns the map held by this state itself, not a copy.
     */
    public Map<UUID, Integer> getBidsByPlayer() {
        return bidsByPlayer;
    }

    /**
     * Scheduled task that moves the finished trick to the winner and then gives only the winner
     * the turn, so the winner leads the next trick. A rejected operation is only logged.
     */
    private static class CollectWinningTrick implements Serializable, Runnable {
        private static final long serialVersionUID = 1L;
        private final SpadesGame game;
        private final Player finalWinner;

        public CollectWinningTrick(SpadesGame game, Player finalWinner) {
            this.game = game;
            this.finalWinner = finalWinner;
        }

        @Override
        public void run() {
            try {
                game.collectWinningTrick(finalWinner);
                for (Player player : game.getActivePlayers()) {
                    player.setMyTurn(game, player == finalWinner);
                }
            } catch (OperationRejectedException ex) {
                Logger.getLogger(PlayingState.class.getName()).log(Level.WARNING, "Unable to process winner of trick.", ex);
            }
        }
    }
}
