/*
 * Scores a completed trick and hands play on. On entry the winning card is the highest of the lead
 * suit, ranked aces high. Trick positions are mapped to players by counting from the current
 * player through the active-player order. A queen of spades played by someone other than the
 * winner earns an achievement, and a cheat player set on the game replaces the winner. Cleanup is
 * scheduled after a delay: it moves penalty cards to the winner's winnings and the rest to the
 * discard pile, rescores "_HAND" for every player, gives the winner the turn, and moves on to hand
 * scoring or the next trick.
 */
package com.prilarex.cards.impl.games.hearts;

import com.google.common.collect.Iterables;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.CardExpression;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.RunnableOperation;
import com.prilarex.cards.impl.SuitAndRankComparator;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class ScoreTrickState extends AbstractGameState<HeartsGame> {
    private static final long serialVersionUID = 1L;
    /**
     * Delay in milliseconds before the trick is collected; cast to int when passed to schedule.
     */
    private static final long TRICK_SCORE_DELAY_MS = 2000;

    private static final Logger log = Logger.getLogger(ScoreTrickState.class.getName());

    public ScoreTrickState() {}

    @Override
    protected void enter(HeartsGame game) throws OperationRejectedException {
        super.enter(game);
        TablePileView trickPile = game.getTable().getPile("Trick");
        PlayingCard leadCard = (PlayingCard) trickPile.get(0);
        Suit leadSuit = leadCard.getSuit();
        int winningIdx = 0;
        Comparator<Card> comparator = SuitAndRankComparator.ACES_HIGH_RANK_COMPARATOR;
        int i;
        for (i = 1; i < trickPile.size(); ++i) {
            Card c = trickPile.get(i);
            // Off-suit cards never win, since there are no trumps. With a heart lead and the cards
            // 5H, KS, 9H, 2H, index 2 (9H) wins.
            if (Cards.withSuit(leadSuit).apply(c) && comparator.compare(trickPile.get(winningIdx), c) < 0) {
                winningIdx = i;
            }
        }
        // The current player is taken as the leader, so trick index i was played by active player
        // (leadPlayerIdx + i) mod count. With four players, leader index 2 and winningIdx 3, the
        // winner is (2 + 3) % 4 = 1.
        Player leadPlayer = game.getCurrentPlayer();
        int leadPlayerIdx = Iterables.indexOf(game.getActivePlayers(), Uuids.withId(leadPlayer.getId()));
        Player blackMariaPlayer = null;
        for (i = 0; i < trickPile.size(); ++i) {
            if (trickPile.get(i).equals(Cards.cardFor(Suit.SPADES, Rank.QUEEN))) {
                blackMariaPlayer = Iterables.get(game.getActivePlayers(), (leadPlayerIdx + i) % Iterables.size(game.getActivePlayers()));
            }
        }
        int winningPlayerIdx = (leadPlayerIdx + winningIdx) % Iterables.size(game.getActivePlayers());
        Player winningPlayer = Iterables.get(game.getActivePlayers(), winningPlayerIdx);
        game.createDiscardPileIfNeeded();
        // The achievement goes only to a queen-of-spades holder who passed the queen to another
        // player.
        if (blackMariaPlayer != null && blackMariaPlayer != winningPlayer) {
            blackMariaPlayer.addAchievement(game, "030_BLACK_MARIA");
        }
        // Applied after the achievement so that it still reflects who really won the trick.
        if (game.getCheat() != null) {
            winningPlayer = game.getCheat();
        }
        cleanupTrick(game, winningPlayer);
    }

    /**
     * Static so that any caller can schedule a cleanup with a winner of its choosing.
     */
    static void cleanupTrick(HeartsGame game, Player winningPlayer) {
        // collect the trick after a short delay.
        game.schedule(new CleanupTrick(game, winningPlayer), (int)TRICK_SCORE_DELAY_MS);
    }

    /**
     * Recomputes the score from every card in the winnings pile and applies the difference, so
     * repeated calls give the same result. For example, if "_HAND" is 3 and the pile totals 16, it
     * increases by 13.
     */
    private static void scorePile(Game game, Player player, TablePile pile) throws OperationException {
        int total = 0;
        for (Card card : pile.getView()) {
            total += HeartsGame.scoreOf(card);
        }
        int currentScore = player.getStat("_HAND");
        player.increaseStat(null, game, "_HAND", total - currentScore);
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        // Nobody can act while the trick waits to be collected.
        return Collections.emptyList();
    }

    @Override
    public String getWhatNext(Player player) {
        return null;
    }

    /**
     * Holds the game and the winner captured when the cleanup was scheduled, and runs later
     * through the game's scheduler.
     */
    private static class CleanupTrick implements RunnableOperation, Serializable {
        private static final long serialVersionUID = 1L;
        private final HeartsGame game;
        private final Player winningPlayer;

        public CleanupTrick(HeartsGame game, Player winningPlayer) {
            this.game = game;
            this.winningPlayer = winningPlayer;
        }

        @Override
        public void run() throws OperationRejectedException {
            TrickPile trickPile = (TrickPile) game.getTable().getPile("Trick");
            TablePile winningPile = game.getOrCreateWinningPile(winningPlayer);
            TablePile discardPile = game.getTable().getPile("Discard");
            // Working from the last card down means each removal leaves lower indices unchanged,
            // so expressionFor(i, i+1) still points at card i.
            for (int i = trickPile.size() - 1; i >= 0 ; --i) {
                Card c = trickPile.get(i);
                CardExpression expr = trickPile.expressionFor(i, i+1);
                CardTransferOperation op;
                if (HeartsGame.isPenaltyCard.apply(c)) {
                    // The destination index is the current size, so each card is appended to the
                    // top of its pile.
                    op = new CardTransferOperation(expr, winningPile, winningPile.size(), false, true);
                } else {
                    op = new CardTransferOperation(expr, discardPile, discardPile.size(), false, true);
                }
                try {
                    game.getOperationProcessor().performOperation(null, game, op);
                } catch (OperationRejectedException ex) {
                    log.log(Level.WARNING, "Unable to collect trick card", ex);
                }
            }
            // Only the winner gets the turn. Every active player's winnings pile is rescored after
            // each trick, and players without a pile are skipped.
            for (Player player : game.getActivePlayers()) {
                try {
                    //noinspection ReferenceEquality
                    player.setMyTurn(game, player == winningPlayer);
                    winningPile = (TablePile) Iterables.tryFind(game.getTable().getPilesForPlayer(player), Names.withName("Winnings")).orNull();
                    if (winningPile != null) {
                        scorePile(game, player, winningPile);
                    }
                } catch (OperationException ex) {
                    log.log(Level.WARNING, "Unable to set next turn", ex);
                }
            }
            // Only the winner's hand is checked; once it is empty the hand is scored, and
            // otherwise the winner leads the next trick.
            if (winningPlayer.getHand().isEmpty()) {
                game.setState(new ScoreHandState(game));
            } else {
                game.setState(new PlayState(game, winningPlayer.getId()));
            }
        }
    }
}
