/*
 * Runs one trick of Hearts. On entry it makes sure the Trick, discard and per-player Winnings
 * piles exist, and finds the leader: the holder of the two of clubs on the first trick, or the
 * player given to the constructor. It then becomes the trick pile's offer delegate, so cards
 * offered to the trick are checked by offer(). Each change to the trick pile passes the turn to
 * the player on the left, and when the turn returns to the leader the game moves to
 * ScoreTrickState. AI players get a scheduled AIPlayerOperation that picks a card with the helpers
 * here; whether hearts are broken or the queen of spades has gone is read from the Winnings piles,
 * not stored.
 */
package com.prilarex.cards.impl.games.hearts;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.events.PlayerChangedEvent;
import com.prilarex.cards.api.games.CardExpression;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.OfferDelegate;
import com.prilarex.cards.api.games.PileAddOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.RunnableOperation;
import com.prilarex.cards.api.games.SimpleTablePile;
import com.prilarex.cards.impl.AcesHighRankComparator;
import com.prilarex.cards.impl.SuitAndRankComparator;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.impl.games.PlayerRelativePosition;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.utils.BiFunctions;
import com.prilarex.utils.MoreIterables;
import com.prilarex.utils.MorePredicates;
import com.prilarex.utils.Pair;
import com.prilarex.utils.geometry.Points;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The playing state of the game.
 */
class PlayState extends AbstractGameState<HeartsGame> implements OfferDelegate {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(PlayState.class.getName());

    /**
     * Queen of spades, matched by equality against Winnings piles and hands in the AI lead and
     * follow choices.
     */
    private static final PlayingCard QS = Cards.cardFor(Suit.SPADES, Rank.QUEEN);
    /**
     * Ids of AI players already scheduled to move; ids are never removed, so each AI player is
     * scheduled at most once for the life of this state object.
     */
    private final Set<UUID> playedTurn = Sets.newHashSet();
    private final HeartsGame game;
    /**
     * True only for the state built without a leader, the one that seeks the two of clubs; it
     * forbids penalty cards and changes how the AI discards.
     */
    private final boolean isFirstTrick;
    /**
     * Id of the player who opened the trick, null until enter() finds the two of clubs on the
     * first trick; the trick counts as full when the turn comes back to this player.
     */
    private UUID playerToLead;

    /**
     * First-trick constructor: the leader is not known yet and is found in enter().
     */
    public PlayState(final HeartsGame game) {
        this.game = game;
        this.isFirstTrick = true;
    }

    /**
     * Constructor for each later trick, led by the given player.
     */
    public PlayState(final HeartsGame game, final UUID playerToLead) {
        this.game = game;
        this.playerToLead = playerToLead;
        this.isFirstTrick = false;
    }

    /**
     * Determines a score for each suit of a hand.
     * <p>
     * For each card held in the suit, the number of ranks not held that
     * are higher than it is counted, minus the number of ranks not held
     * that are lower. The total is averaged over the cards held in the suit.
     * A suit with no cards in the hand scores {@link Float#MAX_VALUE}.
     *
     * @param hand the player's hand
     * @return a function giving the score of a suit as above.
     */
    static Function<Suit, Float> aiScore(final List<PlayingCard> hand) {
        final Multimap<Suit,PlayingCard> handBySuit = Multimaps.index(hand, Cards.getSuit);

        return new Function<Suit, Float>() {
                @Override
                public Float apply(final Suit s) {
                    final Comparator<Rank> cmp = AcesHighRankComparator.instance;
                    // Starts from every rank and removes the ones held, leaving the ranks still
                    // out of this hand.
                    final HashSet<Rank> plays = Sets.newHashSet(Rank.values());
                    for (final PlayingCard c : handBySuit.get(s)) {
                        plays.remove(c.getRank());
                    }

                    int totalScore = 0;
                    for (final PlayingCard c : handBySuit.get(s)) {
                        final int higherPlays = Sets.filter(plays, MorePredicates.greaterThan(cmp, c.getRank())).size();
                        final int lowerPlays = Sets.filter(plays, MorePredicates.lessThan(cmp, c.getRank())).size();
                        // Example: a held card with 2 unheld ranks above it and 10 below adds 2 -
                        // 10 = -8, so high cards give a suit a low score and low cards a high one.
                        totalScore += higherPlays - lowerPlays;
                    }
                    final int divisor = handBySuit.get(s).size();
                    // Empty suits get MAX_VALUE, so the strict less-than in
                    // calculateAiCannotFollowSuit never picks them.
                    return divisor == 0 ? Float.MAX_VALUE : (totalScore * 1.0f / divisor);
                }
            };
    }

    /**
     * Any change of player may hand the turn to an AI player; a rejected scheduling is only logged
     * so event delivery carries on.
     */
    @Subscribe
    public void onPlayerChangedEvent(final PlayerChangedEvent e) {
        try {
            checkCurrentPlayerIsAI();
        } catch (final OperationRejectedException ex) {
            log.log(Level.WARNING, "Unable to do AI move", ex);
        }
    }


    /**
     * Returns false with a localized message to reject cards dropped on the trick. The checks run
     * only while the source pile still holds a non-penalty card, so a player left with only
     * penalty cards may play any of them, even on an unbroken lead or on the first trick. Only the
     * first offered card is tested.
     */
    @Override
    public Pair<Boolean, String> offer(final Pile destPile, final List<? extends Card> cards,
                                       final Pile sourcePile, final int sourceIndex, final int destIndex) {
        if (Iterables.tryFind(sourcePile.getView(), Predicates.not(HeartsGame.isPenaltyCard)).isPresent()) {
            // the player has another card to play so this is OK.
            // unless...
            final TablePileView trickPile = game.getTable().getPile("Trick");
            // A heart dropped on an empty trick is a lead.
            if (trickPile.isEmpty() && Cards.withSuit(Suit.HEARTS).apply(cards.get(0))) {
                // the player is trying to play a heart first. that's ok as long as hearts are broken.
                final boolean heartsBroken = isHeartsBroken();
                if (!heartsBroken) {
                    return Pair.of(false, Resources.getString("Hearts.heartsNotBroken"));
                }
            }

            if (isFirstTrick && HeartsGame.isPenaltyCard.apply(cards.get(0))) {
                return Pair.of(false, Resources.getString("Hearts.noPenaltyOnFirstTrick"));
            }
        }
        return Pair.of(true, null);
    }

    /**
     * No action buttons: cards are played by moving them onto the trick pile.
     */
    @Override
    public List<? extends CardActionInfo> getActions(final Player player) {
        return Collections.emptyList();
    }

    /**
     * Starts from the base prompt and appends every hint that applies, in this order, as one
     * concatenated string.
     */
    @Override
    public String getWhatNext(final Player player) {
        String text;
        if (player.isMyTurn()) {
            text = Resources.getString("Hearts.playCard");

            if (player.getHand().getView().contains(Cards.cardFor(Suit.CLUBS, Rank.TWO))) {
                text += Resources.getString("Hearts.mustPlayTwoClubs");
            }
            // Anyone but the leader is following, so they are reminded to follow suit.
            if (!player.getId().equals(playerToLead)) {
                text += Resources.getString("Hearts.mustFollowSuit");
            } else {
                // the player leads, so hearts may only be led once broken.
                boolean heartsBroken = isHeartsBroken();
                if (!heartsBroken) {
                    text += Resources.getString("Hearts.cannotLeadHeart");
                }
            }
            if (isFirstTrick) {
                text += Resources.getString("Hearts.cannotPlayPenaltyCardInFirstTrick");
            }
        } else {
            // Iterables.find throws if no active player has the turn.
            final Player currentPlayer = Iterables.find(game.getActivePlayers(), Player.isMyTurn);
            text = Resources.getString("Hearts.playerXTurnToPlay", currentPlayer.getName());
        }
        return text;
    }

    @Subscribe
    public void onPileChangedEvent(final PileChangedEvent event) {
        // Only changes whose destination is the trick pile count as a card played.
        if (game.getTable().getPile("Trick").getId().equals(event.getDestId())) {
            final Player currentPlayer = Iterables.find(game.getActivePlayers(), Player.isMyTurn);
            // The turn passes to the left of whoever just played; setting every player's flag
            // leaves only nextPlayer with the turn.
            final Player nextPlayer = PlayerRelativePosition.LEFT.playerRelativeTo(game, currentPlayer);
            for (final Player p: game.getActivePlayers()) {
                p.setMyTurn(game, p == nextPlayer);
            }
            // Example with four players led by A: after A, B, C and D have each played, the turn
            // comes back round to A, so the trick holds one card per player and is scored.
            if (game.getPlayer(playerToLead).isMyTurn()) {
                // trick is full.
                try {
                    game.setState(new ScoreTrickState());
                } catch (OperationRejectedException e) {
                    Logger.getLogger(PlayState.class.getName()).log(Level.WARNING, "Unable to advance game state.", e);
                }
            }
        }
    }

    /**
     * Builds the sort order for leading; cards that compare lower are led first. The queen of
     * spades goes last, and while it is still out the ace and king of spades go after every other
     * card. Otherwise non-penalty cards come before penalty cards and hearts run low to high.
     * Other pairs compare equal and, because Collections.sort is stable, keep their hand order.
     */
    private Comparator<PlayingCard> preferredLeadPlay() {
        final List<Card> winnings = Lists.newArrayList();
        for (final Player p: game.getActivePlayers()) {
            final Optional<? extends TablePile> winningsPile = Iterables.tryFind(game.getTable().getPilesForPlayer(p), Names.withName("Winnings"));
            if (winningsPile.isPresent()) {
                winnings.addAll(winningsPile.get().getView());
            }
        }
        // Taken once here, so the comparator reflects the Winnings piles as they were when it was
        // built.
        final boolean isQSPlayed = Iterables.tryFind(winnings, Predicates.equalTo(QS)).isPresent();
        return new Comparator<PlayingCard>() {
            @Override
            public int compare(final PlayingCard o1, final PlayingCard o2) {
                int i = 1;
                if (QS.equals(o1)) {
                    // the queen of spades always sorts last.
                } else if (QS.equals(o2)) {
                    i = -1;
                } else if (isQSPlayed || isHighSpade(o1) == isHighSpade(o2)) {
                    if (HeartsGame.isPenaltyCard.apply(o2) == HeartsGame.isPenaltyCard.apply(o1)) {
                        if (o2.getSuit() == Suit.HEARTS && o1.getSuit() == Suit.HEARTS) {
                            i = AcesHighRankComparator.instance.compare(o1.getRank(), o2.getRank());
                        } else {
                            i = 0;
                        }
                    } else {
                        if (!HeartsGame.isPenaltyCard.apply(o1))
                        i = -1;
                    }
                } else {
                    if (!isHighSpade(o1)) {
                        i = -1;
                    }
                }
                return i;
            }

            private boolean isHighSpade(final PlayingCard c) {
                return c.getSuit() == Suit.SPADES && (c.getRank() == Rank.ACE || c.getRank() == Rank.KING);
            }
        };
    }

    /**
     * Defers the AI move with a delay of 1000 in the scheduler's units. The playedTurn check stops
     * a second scheduling when both the event handler and doAIActions fire for the same turn.
     */
    private void checkCurrentPlayerIsAI() throws OperationRejectedException {
        final Player p = game.getCurrentPlayer();
        if (p.isAIPlayer() && !playedTurn.contains(p.getId())) {
            playedTurn.add(p.getId());
            game.schedule(new AIPlayerOperation(this, p), 1000);
        }
    }

    /**
     * Picks a card of the led suit for an AI player. cardsToPlay must not be empty, because the
     * final reduce seeds from its first element; each filter below is kept only when it leaves at
     * least one card.
     */
    private PlayingCard calculateAiFollowSuit(final Suit suit, final Player player, Iterable<PlayingCard> cardsToPlay) {
        final Pile trickPile = game.getTable().getPile("Trick");

        // When the trick already carries a penalty card the AI tries to duck. Example: trick 8♣,
        // K♣ and a penalty card, hand 3♣, 10♣, A♣: the highest club on the trick is K♣, the cards
        // below it are 3♣ and 10♣, and 10♣ is played.
        if (Iterables.tryFind(trickPile.getView(), HeartsGame.isPenaltyCard).isPresent()) {
            // trick contains a penalty card.
            final Card highestCard = MoreIterables.reduce(Iterables.filter(trickPile.getView(), Cards.withSuit(suit)),
                                            BiFunctions.max(SuitAndRankComparator.ACES_HIGH_RANK_COMPARATOR),
                                            trickPile.get(0));
            // if there are any lower in suit, play the highest of them.
            final Iterable<PlayingCard> bestCards = Iterables.filter(cardsToPlay,
                                                                     MorePredicates.lessThan(SuitAndRankComparator.ACES_HIGH_RANK_COMPARATOR,
                                                                              highestCard));
            if (!Iterables.isEmpty(bestCards)) {
                cardsToPlay = bestCards;
            }
        }

        // While no Winnings pile holds the queen, spades below it are preferred, so the queen or a
        // higher spade is played only when nothing lower is held.
        if (suit == Suit.SPADES) {
            // only play QS if it has already been played or if we don't have any others
            boolean isQSPlayedYet = false;
            for (final Player p: game.getActivePlayers()) {
                final Optional<? extends TablePile> winningPile = Iterables.tryFind(game.getTable().getPilesForPlayer(p),
                                                                                    Names.withName("Winnings"));
                if (winningPile.isPresent()) {
                    if (winningPile.get().getView().contains(Cards.cardFor(Suit.SPADES, Rank.QUEEN))) {
                        isQSPlayedYet = true;
                        break;
                    }
                }
            }
            if (!isQSPlayedYet) {
                final Iterable<PlayingCard> bestCards = Iterables.filter(cardsToPlay, MorePredicates.lessThan(SuitAndRankComparator.ACES_HIGH_RANK_COMPARATOR, Cards.cardFor(Suit.SPADES, Rank.QUEEN)));
                if (bestCards.iterator().hasNext()) {
                    cardsToPlay = bestCards;
                }
            }
        }

        // Whichever set remains, its highest card is played.
        return MoreIterables.reduce(cardsToPlay,
                               BiFunctions.max(SuitAndRankComparator.ACES_HIGH_RANK_COMPARATOR),
                               cardsToPlay.iterator().next());
    }

    /**
     * Discard choice when the AI holds none of the led suit.
     */
    private PlayingCard calculateAiCannotFollowSuit(final Suit leadSuit,
                                                    final Player p,
                                                    final List<PlayingCard> hand) {
        PlayingCard bestCard;
        Iterable<PlayingCard> availableCards = hand;
        // On the first trick the discard is simply the first allowed card in hand order.
        if (isFirstTrick) {
            // cannot play a penalty card on the first trick.
            availableCards = Iterables.filter(availableCards, Predicates.not(HeartsGame.isPenaltyCard));

            if (!availableCards.iterator().hasNext()) {
                // the hand contains only penalty cards, so just use the hand.
                availableCards = hand;
            }
            // play the first available card.
            bestCard = availableCards.iterator().next();
        } else {
            // pick the suit with the lowest score from aiScore.
            final Multimap<Suit, PlayingCard> handBySuit = Multimaps.index(hand, Cards.getSuit);
            final Map<Suit, Float> scores = Maps.newHashMap();
            final Comparator<Rank> cmp = AcesHighRankComparator.instance;
            Suit bestSuit = null;
            float minScore = Float.MAX_VALUE;
            final Function<Suit, Float> scoreFn = aiScore(hand);
            // Strict less-than keeps the earliest suit in Suit.values() order on ties and skips
            // empty suits, whose score equals the starting MAX_VALUE.
            for (final Suit s : Suit.values()) {
                final float score = scoreFn.apply(s);
                if (score < minScore) {
                    bestSuit = s;
                    minScore = score;
                }
            }

            // discard the highest card of this suit in hand.
            final Collection<PlayingCard> cardsInSuit = handBySuit.get(bestSuit);
            // Throws away the top card of the suit whose held cards sit highest among the unseen
            // ranks.
            bestCard = MoreIterables.reduce(cardsInSuit,
                                        BiFunctions.max(SuitAndRankComparator.ACES_HIGH_RANK_COMPARATOR),
                                        cardsInSuit.iterator().next());
        }
        return bestCard;
    }

    /**
     * Hearts count as broken once any active player's Winnings pile holds a heart; hearts still
     * lying on the current trick do not count.
     */
    private boolean isHeartsBroken() {
        boolean broken = false;
        for (final Player player : game.getActivePlayers()) {
            final TablePile winningPile = Iterables.tryFind(game.getTable().getPilesForPlayer(player), Names.withName("Winnings")).orNull();
            if (winningPile != null) {
                if (Iterables.tryFind(winningPile.getView(), Cards.withSuit(Suit.HEARTS)).isPresent()) {
                    broken = true;
                    break;
                }
            }
        }
        return broken;
    }

    @Override
    protected void enter(final HeartsGame game) throws OperationRejectedException {
        super.enter(game);
        // On the first trick playerToLead is still null at this call; it is filled in further down
        // from the two of clubs. A trick part-way played, as a saved game re-enters it, keeps the
        // turn it was saved with.
        if (null == game.getTable().getPile("Trick") || game.getTable().getPile("Trick").isEmpty()) {
            game.setCurrentTurn(playerToLead);
        }
        // add a trick pile if we need to.
        if (null == game.getTable().getPile("Trick")) {
            final SimpleTablePile backingPile = new SimpleTablePile(game.getEventBus(), "Trick", null);
            final TrickPile trickPile = new TrickPile(backingPile);
            trickPile.setOrientation(PileOrientation.EAST);
            trickPile.setPos(Points.newPoint2D(600.0f, 0.0f));
            // Preferred size is the number of active players, one card each per trick.
            trickPile.setPreferredSize(Iterables.size(game.getActivePlayers()));
            try {
                // The pile is added both through the operation processor and directly on the table
                // below; a rejected operation is only logged, so the direct add still runs.
                game.getOperationProcessor().performOperation(null, game, new PileAddOperation(game.getTable(),
                                                                                               trickPile,
                                                                                               true));
            } catch (OperationRejectedException ex) {
                log.log(Level.WARNING, "Unable to add trick pile", ex);
            }
            game.getTable().addPile(trickPile);
        }
        // Discard and Winnings piles are requested here, before the lookups of "Winnings" by name
        // in the AI and hearts-broken checks.
        game.createDiscardPileIfNeeded();
        for (final Player player: game.getActivePlayers()) {
            game.getOrCreateWinningPile(player);
        }

        // Only the first-trick state gets here without a leader: the holder of the two of clubs
        // gets the turn, every other player loses it, and the leader is announced.
        if (playerToLead == null) {
            for (final Player player : game.getActivePlayers()) {
                final boolean leads = player.getHand().getView().contains(Cards.cardFor(Suit.CLUBS, Rank.TWO));
                player.setMyTurn(game, leads);
                if (leads) {
                    playerToLead = player.getId();
                }
            }
            game.broadcastMessage(Resources.getString("Hearts.playerXLeads", game.getPlayer(playerToLead).getName()));
        }
        // The Trick pile must be a TrickPile, even one already on the table, or this cast fails;
        // after this, offers to it go through offer().
        final TrickPile pile = (TrickPile) game.getTable().getPile("Trick");
        pile.setOfferDelegate(this);
    }

    @Override
    protected void doAIActions(final HeartsGame game) throws OperationException {
        checkCurrentPlayerIsAI();
    }

    /**
     * Removes this state as the trick pile's offer delegate before the base exit, so later offers
     * to the pile are not judged by a finished state.
     */
    @Override
    protected void exit(final HeartsGame game) throws OperationRejectedException {
        ((TrickPile) game.getTable().getPile("Trick")).setOfferDelegate(null);
        super.exit(game);
    }


    /**
     * Deferred AI move for one player; it keeps the state and the player so that the card is
     * chosen when it runs, against the piles as they are then.
     */
    private static class AIPlayerOperation implements RunnableOperation, Serializable {
        private static final long serialVersionUID = 1L;
        private final PlayState state;
        private final Player p;

        public AIPlayerOperation(final PlayState state, final Player p) {
            this.state = state;
            this.p = p;
        }

        @Override
        public void run() throws OperationRejectedException {
            // always try to play the two of clubs if we have it.
            final int idx = p.getHand().getView().indexOf(Cards.cardFor(Suit.CLUBS, Rank.TWO));
            int cardIdx;
            final Pile trickPile = state.game.getTable().getPile("Trick");
            // Holding the two of clubs overrides everything else, since that card must lead the
            // first trick.
            if (idx != -1) {
                cardIdx = idx;
            } else {
                final PlayingCard cardToPlay;
                if (!trickPile.isEmpty()) {
                    // follow suit if possible.
                    final Suit leadSuit = ((PlayingCard) trickPile.getView().get(0)).getSuit();
                    // The hand view is cast to a list of PlayingCard, so hands here must hold only
                    // playing cards.
                    final List<PlayingCard> hand = (List<PlayingCard>) (List) p.getHand().getView();
                    final Multimap<Suit, PlayingCard> handBySuit = Multimaps.index(hand, Cards.getSuit);
                    final Collection<PlayingCard> cardsInSuit = handBySuit.get(leadSuit);
                    if (!cardsInSuit.isEmpty()) {
                        cardToPlay = state.calculateAiFollowSuit(leadSuit,
                                                                 p,
                                                                 cardsInSuit);
                    } else {
                        cardToPlay = state.calculateAiCannotFollowSuit(leadSuit, p, hand);
                    }
                } else {
                    /* Lead with a non-penalty card, unless there is none or hearts are broken
                       after the first trick; the card sorted first by preferredLeadPlay is played. */
                    final List<PlayingCard> hand = (List<PlayingCard>) (List) p.getHand().getView();
                    Iterable<PlayingCard> availableCards = Iterables.filter(hand, Predicates.not(HeartsGame.isPenaltyCard));

                    // The whole hand is used when it holds only penalty cards, or after the first
                    // trick once hearts are broken; preferredLeadPlay still puts non-penalty cards
                    // first.
                    if (Iterables.isEmpty(availableCards) || (!state.isFirstTrick && state.isHeartsBroken())) {
                        availableCards = hand;
                    }

                    final List<PlayingCard> sortedCards = Lists.newArrayList(availableCards);
                    Collections.sort(sortedCards, state.preferredLeadPlay());
                    // The card sorted first is led.
                    cardToPlay = sortedCards.iterator().next();
                }
                // The choice is turned back into a hand index, because the transfer works on a
                // range of hand positions.
                cardIdx = p.getHand().getView().indexOf(cardToPlay);
            }
            // The range from cardIdx to cardIdx + 1 selects exactly one card, which is moved as
            // the acting player to the end of the trick pile at index size().
            final CardExpression expr = p.getHand().expressionFor(cardIdx, cardIdx + 1);
            state.game.getOperationProcessor().performOperation(p.getId(),
                                                                state.game,
                                                                new CardTransferOperation(expr,
                                                                                          trickPile,
                                                                                          trickPile.size(),
                                                                                          false,
                                                                                          true));
        }
    }
}
