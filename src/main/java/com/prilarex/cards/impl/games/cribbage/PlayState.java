/*
 * Runs the pegging phase of cribbage, in which each round (one count up to 31) gets its own play
 * pile per active player. The state attaches itself as offer delegate to the current round's
 * piles, so a drop is checked for pile ownership, turn, one card at a time and the 31 limit. When
 * a card lands on the current player's pile, onPileChange scores it, updates the HUD stats, passes
 * the turn and schedules a new PlayState carrying the played cards, the round and who went go.
 * go() swaps turns and either scores one for go and opens the next round, or records the go. The
 * transient game is only set in enter, so the other methods need enter to have run first.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.MutableHand;
import com.prilarex.cards.api.games.OfferDelegate;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.SimpleActionInfo;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.impl.games.PlayerRelativePosition;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.StatDTO;
import com.prilarex.cards.websocket.api.ServerHintMessage;
import com.prilarex.utils.BiFunctions;
import com.prilarex.utils.MoreIterables;
import com.prilarex.utils.Pair;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Play Cribbage state.
 */
public class PlayState extends AbstractGameState<CribbageGame> implements OfferDelegate {
    private static final long serialVersionUID = 1L;
    /**
     * Cards played so far this round, in play order; CombinationScorer and the AI chooser read
     * this sequence, and it is carried into the successor state until a round ends.
     */
    private final ArrayList<Card> cardsInOrder = Lists.newArrayList();
    /**
     * Index of the play piles this state works on; every count to 31 moves to a higher index with
     * fresh piles.
     */
    private final int round;
    /**
     * Id of the player who said go in this round, or null; go() uses it to spot the second go, and
     * onPileChange uses it to keep the turn with the player still able to play.
     */
    private final UUID playerWentGo;
    /**
     * Not serialised, so it is null after deserialisation until enter assigns it again.
     */
    private transient CribbageGame game;

    /**
     * Starting state: round 0 with no cards played and nobody gone go.
     */
    PlayState() {
        round = 0;
        playerWentGo = null;
    }

    /**
     * Successor state built by onPileChange and go(); the cards are copied into this state's own
     * list.
     */
    PlayState(Iterable<Card> cardsInOrder, int round, UUID playerWentGo) {
        this.round = round;
        this.playerWentGo = playerWentGo;
        Iterables.addAll(this.cardsInOrder, cardsInOrder);
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        List<? extends CardActionInfo> actions;
        if(player.isAIPlayer()) {
            actions = Collections.emptyList();
        } else {
            Player effectivePlayer = game.getContext().getEffectivePlayer(player);
            // The lowest card value in the hand; an empty hand leaves the seed 32767, which always
            // exceeds 31, so Go is then enabled whenever it is the player's turn.
            int minCard = MoreIterables.reduce(Iterables.transform(effectivePlayer.getHand().getView(), CribbageGame.cardScore), BiFunctions.minInt, 32767);
            boolean goEnabled = isGoEnabled(effectivePlayer, minCard);
            ImmutableList.Builder<CardActionInfo> builder = ImmutableList.<CardActionInfo>builder()
                    .add(new SimpleActionInfo("Go", goEnabled, "go", 10));
            if(!Player.isTable.apply(player))
                builder.add(CribbageGame.ACTION_SORT_HAND);
            actions = builder.build();
        }
        return actions;
    }

    /**
     * Go is allowed only on the player's turn and only when even the lowest card would overshoot,
     * e.g. total 25 and lowest card 7 gives 32, so Go is enabled.
     */
    private boolean isGoEnabled(Player player, int minCard) {
        return player.isMyTurn() && (runningTotal() + minCard) > 31;
    }

    @Override
    protected void enter(CribbageGame game) throws OperationRejectedException {
        super.enter(game);
        // The game must be stored before nextRound, which reads it.
        this.game = game;
        nextRound();
    }

    @Override
    protected void doAIActions(CribbageGame game) throws OperationException {
        super.doAIActions(game);
        Player currentPlayer = game.getCurrentPlayer();
        if(currentPlayer.isAIPlayer()) {
            Optional<DelegatingPile> playPile = game.getPlayPile(currentPlayer, round);
            MutableHand hand = currentPlayer.getHand();
            List<Card> playableCards = Lists.newArrayList();
            for(int i = 0; i < hand.size(); i++) {
                Card card = hand.get(i);
                // A card counts as playable when the play pile accepts it as a single card at its
                // end.
                if(playPile.get().offer(Collections.singletonList(card), hand, i, playPile.get().size())) {
                    playableCards.add(card);
                }
            }
            if(playableCards.isEmpty()) {
                game.execute(currentPlayer.getId(), game.createAction(currentPlayer, "Go"));
            } else {
                Card card = new PointsMaximisingPlayChooser().chooseCard(playableCards, cardsInOrder);
                // The chosen card comes from the hand, so its index is found and the transfer
                // moves exactly that one card.
                int i = Iterables.indexOf(hand.getView(), Predicates.equalTo(card));
                game.getOperationProcessor().performOperation(
                        currentPlayer.getId(),
                        game,
                        new CardTransferOperation(
                                hand.expressionFor(i, i + 1),
                                playPile.get(),
                                playPile.get().size(),
                                false,
                                true));
            }
        } else {
            // Human player: go automatically when it is the only move and auto-go is enabled.
            Optional<? extends CardActionInfo> go = Iterables.tryFind(game.getActions(currentPlayer), Names.withName("Go"));
            if(go.isPresent() && go.get().isEnabled() && game.getSetting(CribbageGame.SETTING_AUTO_GO)) {
                game.createAction(currentPlayer, "Go").execute(currentPlayer.getId(), game);
            }
        }

    }

    /**
     * Makes sure every active player has a pile for this round, detaches this state from earlier
     * rounds' piles and attaches it to the current ones.
     */
    public void nextRound() throws OperationRejectedException {
        boolean newRound = false;
        for(Player p : game.getActivePlayers()) {
            if(!game.getPlayPile(p, round).isPresent()) {
                game.createPlayPile(p, round);
                newRound = true;
            }
            for(int i = 0; i < round; i++) {
                game.getPlayPile(p, i).get().setOfferDelegate(null);
            }
            game.getPlayPile(p, round).get().setOfferDelegate(this);
        }
        // The HUD threshold and value are reset only when piles were just created; a successor
        // state in the same round finds its piles present and keeps the HUD as it is.
        if(newRound) {
            for(Player p : game.getContext().getParticipants()) {
                p.setStat(null, game, StatDTO.privateName("HUD1_THRESHOLD"), 31);
                p.setStat(null, game, StatDTO.privateName("HUD1_VALUE"), 0);
            }
        }
    }

    @Override
    protected void exit(CribbageGame game) throws OperationRejectedException {
        for(Player p : game.getActivePlayers()) {
            game.getPlayPile(p, round).get().setOfferDelegate(null);
        }
        super.exit(game);
    }

    @Override
    public String getWhatNext(Player player) {
        return player.isMyTurn() ?
                Resources.getString("Cribbage.playWhatNext", player.getId(), round) :
                Resources.getString("Generic.playerXTurnToPlay", game.getCurrentPlayer().getName());
    }

    @Override
    public Pair<Boolean, String> offer(Pile destPile, List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex) {
        return destPile.getOwner().equals(sourcePile.getOwner()) ?
                (!destPile.getOwner().isMyTurn() ?
                        Pair.of(false, Resources.getString("Generic.notYourTurn")) :
                        (cards.size() > 1 ?
                                Pair.of(false, Resources.getString("Cribbage.only1CardAtATime")) :
                                (CribbageGame.cardScore.apply(cards.get(0)) + runningTotal() > 31 ?
                                        Pair.of(false, Resources.getString("Cribbage.cannotExceed31")) :
                                        Pair.of(true, (String)null)))) :
                Pair.of(false, Resources.getString("Generic.notYourPile"));
    }

    @Subscribe
    public void onPileChange(PileChangedEvent event) {
        Player currentPlayer = game.getCurrentPlayer();
        DelegatingPile currentPlayPile = (DelegatingPile)game.getPlayPile(currentPlayer, round).get();
        if(!event.isUndo() && event.getDestId().equals(currentPlayPile.getId())) {
            boolean newRound = false;
            try {
                int score = 0;
                int runningTotal = runningTotal();
                // Reaching 31 scores two, ends the round and resets the reported total to 0, which
                // also keeps the 15 check below from matching.
                if(runningTotal == 31) {
                    newRound = true;
                    score += 2;
                    runningTotal = 0;
                    game.broadcastMessage(Resources.getString("Cribbage.31forTwo", currentPlayer.getName()));
                }
                if(runningTotal == 15) {
                    score += 2;
                    game.broadcastMessage(Resources.getString("Cribbage.15forTwo", currentPlayer.getName()));
                }
                // The new cards are added only after the total checks, and combinations are then
                // scored over the whole sequence played this round.
                cardsInOrder.addAll(event.getCards());
                List<CombinationScorer.ScoreInfo> scoring = CombinationScorer.scoreInfo(cardsInOrder, true);
                for(CombinationScorer.ScoreInfo si : scoring) {
                    score += si.score;
                    game.broadcastMessage(Resources.getString("Cribbage.score." + si.rule.name(), currentPlayer.getName(), si.score));
                }
                game.evaluateScoringAchievements(currentPlayer, scoring);

                game.increaseScore(currentPlayer, score);
                Player nextPlayer = PlayerRelativePosition.LEFT.playerRelativeTo(game, currentPlayer);
                for(Player p : game.getContext().getParticipants()) {
                    // After a 31 this reports 0, matching the reset above.
                    p.setStat(p.getId(), game, StatDTO.privateName("HUD1_VALUE"), runningTotal);
                }

                // Both hands empty means this is the last card, worth one point unless it made 31
                // (which has scored its two), and play ends; the early return skips the normal
                // next-state step.
                if(nextPlayer.getHand().isEmpty() && currentPlayer.getHand().isEmpty()) {
                    if(!newRound) {
                        game.broadcastMessage(Resources.getString("Cribbage.oneForLast", currentPlayer.getName()));
                        game.increaseScore(currentPlayer, 1);
                    }
                    game.asyncSetState(new ShowNonDealerState(), 3000);
                    return;
                }
                // The turn passes on a new round, or when the next player still holds cards and
                // has not gone go; otherwise the current player plays again.
                if(newRound ||
                        (!nextPlayer.getHand().isEmpty() && !nextPlayer.getId().equals(playerWentGo))) {
                    currentPlayer.setMyTurn(game, false);
                    nextPlayer.setMyTurn(game, true);
                }

                // A new round starts with an empty sequence, the next round index and no go;
                // otherwise the sequence, the round and the go carry over.
                PlayState newState = new PlayState(newRound ? Collections.emptyList() : cardsInOrder, newRound ? round + 1 : round,
                        newRound ? null : playerWentGo);
                game.asyncSetState(newState, 1000);
            } catch(WinException ex) {
                try {
                    game.winGame(ex.winningPlayerId);
                } catch (OperationRejectedException ex1) {
                    Logger.getLogger(PlayState.class.getName()).log(Level.WARNING, "Unable to win game", ex1);
                }
            }
        }
    }

    /**
     * Sums the card scores on every active player's pile for this round, so the total covers both
     * players' played cards.
     */
    private int runningTotal() {
        int runningTotal = 0;
        for(Player p : game.getActivePlayers()) {
            runningTotal += MoreIterables.reduce(Iterables.transform(game.getPlayPile(p, round).get(), CribbageGame.cardScore), BiFunctions.sumInt, 0);
        }
        return runningTotal;
    }

    void go() throws OperationRejectedException {
        Player goPlayer = game.getCurrentPlayer();
        for(Player p : game.getActivePlayers()) {
            // Each active player's turn flag is inverted, handing the turn away from the player
            // going go.
            p.setMyTurn(game, !p.isMyTurn());
        }
        game.sendMessage(goPlayer, Resources.getString("Cribbage.go"));
        game.getEventBus().post(new ServerHintMessage(ServerHintMessage.Hint.KNOCKKNOCK));

        Player previousPlayer = PlayerRelativePosition.LEFT.playerRelativeTo(game, goPlayer);

        try {
            // If the player to the left already went go, both have now gone go, so the caller
            // scores one and the next round starts; otherwise this go is recorded and play
            // continues in the same round.
            if (previousPlayer.getId().equals(playerWentGo)) {
                game.broadcastMessage(Resources.getString("Cribbage.oneForGo", goPlayer.getName()));
                game.increaseScore(goPlayer, 1);
                game.asyncSetState(new PlayState(Collections.emptyList(), round + 1, null), 1000);
            } else {
                game.asyncSetState(new PlayState(cardsInOrder, round, goPlayer.getId()), 1000);
            }
        } catch(WinException ex) {
            // Unlike onPileChange, a rejected win here is passed on to the caller of go().
            game.winGame(ex.winningPlayerId);
        }
    }
}
