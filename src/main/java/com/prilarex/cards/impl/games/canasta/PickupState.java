/*
 * Runs the pick-up phase of a Canasta turn. The current player's hand accepts only the top stock
 * card through offer, or an AI player draws or takes the discard pile itself, and
 * onPileChangedEvent reacts to each resulting pile move. That handler declares red threes drawn
 * from stock and gathers the rest of the discard pile once its top card leaves. It also tracks
 * cards placed on and taken from the player's melds, along with the canastas those moves complete,
 * and then moves play to DiscardState or GameEndState. enter installs this object as the hand's
 * offer delegate and exit replaces it.
 */
package com.prilarex.cards.impl.games.canasta;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.UndoBarrierOperation;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Hand;
import com.prilarex.cards.api.games.OfferDelegate;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.RunnableOperation;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.resources.Resources;
import com.prilarex.utils.BiFunctions;
import com.prilarex.utils.MoreIterables;
import com.prilarex.utils.MorePredicates;
import com.prilarex.utils.Pair;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The state in which a player can pick up cards from the stock or discard pile, and meld.
 */
class PickupState extends AbstractGameState<CanastaGame> implements OfferDelegate, MeldingState {
    private static final long serialVersionUID = 1;

    /**
     * Cards the current player has moved onto their own melds during this turn. Cards are added
     * when a meld pile receives them and removed when they leave one, and the list is handed on to
     * DiscardState so the turn's melding carries over.
     */
    private final List<Card> meldCardsPlacedThisTurn = Lists.newArrayList();
    /**
     * Net count of canastas completed this turn, judged by whether a pile needed this turn's cards
     * to become a canasta. Only whether it is non-zero, or positive, is used: for DiscardState and
     * for the going-out flag.
     */
    private int canastasFormedThisTurn = 0;
    private final CanastaGame game;

    public PickupState(CanastaGame game) {
        this.game = game;
    }

    /**
     * Copies the given cards into this state's own list, so later changes here do not alter the
     * caller's list.
     */
    PickupState(CanastaGame game, List<Card> meldCardsPlacedThisTurn) {
        this.game = game;
        this.meldCardsPlacedThisTurn.addAll(meldCardsPlacedThisTurn);
    }

    /**
     * One event can satisfy several of the checks below, so they are separate ifs rather than an
     * else chain. An OperationRejectedException from any operation ends the handling and is only
     * logged.
     */
    @Subscribe
    @SuppressWarnings({"unused", "unchecked"})
    public void onPileChangedEvent(PileChangedEvent event) {
        try {
            Hand hand = game.getCurrentPlayer().getHand();
            TablePileView discard = game.getTable().getPile("Discard");
            // A stock-to-hand move is the player's draw. If the hand then holds a card matching
            // isRedThree, the first one found goes to the bonus pile and a replacement is drawn
            // onto the front of the hand. When that replacement move raises its own event it comes
            // back through here, so declaring repeats until the hand has none.
            if (hand.getId().equals(event.getDestId()) && game.getTable().getPile("Stock").getId().equals(event.getSrcId())) {
                int idx = Iterables.indexOf(hand.getView(), CanastaGame.isRedThree);
                if (idx != -1) {
                    PileView bonusPile = game.getTable().getOrCreateBonusPile(game.getCurrentPlayer());
                    CardOperation declareOp = new CardTransferOperation(hand.expressionFor(idx, idx + 1), bonusPile, bonusPile.size(), false, true);
                    game.getOperationProcessor().performOperation(game.getCurrentPlayer().getId(), game, declareOp);
                    TablePileView stock = game.getTable().getPile("Stock");
                    // With the stock exhausted no replacement can be drawn, so the hand ends after
                    // an announcement and a delay of 3000 passed to schedule.
                    if (stock.isEmpty()) {
                        game.broadcastMessage(Resources.getString("Canasta.playerXDrewARedThree", game.getCurrentPlayer().getName()));
                        game.schedule(new ChangeToGameEndState(game), 3000);
                        return;
                    }
                    CardOperation redrawOp = new CardTransferOperation(stock.expressionFor(stock.top(), stock.size()), hand, 0, false, true);
                    game.getOperationProcessor().performOperation(game.getCurrentPlayer().getId(), game, redrawOp);
                } else {
                    // No red three remains, so an undo barrier operation is performed and play
                    // moves to discarding, telling DiscardState whether a canasta was completed
                    // this turn.
                    game.getOperationProcessor().performOperation(null, game, new UndoBarrierOperation());
                    game.setState(new DiscardState(game, meldCardsPlacedThisTurn, canastasFormedThisTurn != 0));
                }
            }
            // Cards arriving on one of the current player's meld piles are recorded. A canasta
            // counts as formed this turn only when the pile is a canasta now but is not one once
            // this turn's placed cards are filtered out; a pile that was already a canasta before
            // this turn adds nothing.
            if (event.getDestId() != null && Iterables.tryFind(game.getTable().getMeldPiles(game.getCurrentPlayer()), Uuids.withId(event.getDestId())).isPresent()) {
                meldCardsPlacedThisTurn.addAll(event.getCards());
                PileView destPile = game.getTable().getPile(event.getDestId());
                if (CanastaGame.isCanasta.apply(destPile) && !CanastaGame.isCanastaList.apply(Iterables.filter(destPile, Predicates.not(MorePredicates.containedIn(meldCardsPlacedThisTurn))))) {
                    canastasFormedThisTurn++;
                }
            }
            // The top card leaving the discard pile for some other pile means the player took it,
            // so the rest of the pile goes to the front of the hand. Moves within the discard pile
            // itself do not match here.
            if (discard.getId().equals(event.getSrcId()) && !discard.getId().equals(event.getDestId())) {
                if (!discard.isEmpty()) {
                    int discardSize = discard.size();
                    CardOperation collectOp = new CardTransferOperation(discard.expressionFor(0, discardSize), hand, 0, false, true);
                    try {
                        game.getOperationProcessor().performOperation(game.getCurrentPlayer().getId(), game, collectOp);
                        // The achievement is tested against the number of cards collected into the
                        // hand by this move, so 19 or more collected cards qualify.
                        if (discardSize >= 19) {
                            game.getCurrentPlayer().addAchievement(game, "070_BIG_PICKUP");
                        }
                    } catch (OperationRejectedException e) {
                        throw new RuntimeException("Unable to transfer remaining discard pile");
                    }
                }
                // An empty hand after collecting leaves nothing to discard. goingOut is true only
                // when the "Cards Melded Or Laid Off" stat is zero and at least one net canasta
                // was formed this turn.
                if (hand.isEmpty()) {
                    // went out with nothing left to discard
                    boolean goingOut = game.getCurrentPlayer().getStat("Cards Melded Or Laid Off") == 0 && canastasFormedThisTurn > 0;
                    game.setState(new GameEndState(game, goingOut));
                } else {
                    game.setState(new DiscardState(game, meldCardsPlacedThisTurn, canastasFormedThisTurn != 0));
                }
            }
            // Cards leaving one of the player's meld piles reverse the tracking above. If the pile
            // is no longer a canasta but would be with this turn's placed cards added back, the
            // canasta count drops by one, and the moved cards stop counting as placed this turn.
            if (event.getSrcId() != null && Iterables.tryFind(game.getTable().getMeldPiles(game.getCurrentPlayer()), Uuids.withId(event.getSrcId())).isPresent()) {
                PileView srcPile = game.getTable().getPile(event.getSrcId());
                if (!CanastaGame.isCanasta.apply(srcPile) && CanastaGame.isCanastaList.apply(Iterables.concat(srcPile, meldCardsPlacedThisTurn))) {
                    canastasFormedThisTurn--;
                }
                meldCardsPlacedThisTurn.removeAll(event.getCards());
            }
        } catch (OperationRejectedException e) {
            Logger.getLogger(PickupState.class.getName()).log(Level.WARNING, "Unable to process pickup", e);
        }
    }

    /**
     * Returns the field itself, so callers see, and can change, this state's tracking.
     */
    @Override
    public List<Card> getMeldCardsPlacedThisTurn() {
        return meldCardsPlacedThisTurn;
    }

    /**
     * Decides whether cards may be dropped on the hand during pick-up. Only the stock is accepted,
     * and only when the offered index is the stock's top. A player whose melds are worth more than
     * zero but still below their required threshold is refused with a message naming that
     * threshold.
     */
    @Override
    public Pair<Boolean,String> offer(Pile destPile, List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex) {
        boolean topAllowed = true;
        TablePileView stock = game.getTable().getPile("Stock");
        Pair<Boolean,String> pair;
        if (sourcePile.getId().equals(stock.getId())) {
            Player player = game.getCurrentPlayer();
            int threshold = game.getTable().getDiscard().requiredMeldThreshold(player);
            int totalMeldFaceValue = game.totalMeldFaceValue(player);
            if (totalMeldFaceValue > 0 && threshold > totalMeldFaceValue) {
                // player need to first meet the threshold required by their existing meld
                pair = Pair.of(false, Resources.getString("Canasta.mustMeetMinimumMeldScore", threshold));
            } else {
                pair = Pair.of(sourceIndex != stock.top() ? false : topAllowed, null);
            }
        } else {
            // only the stock may be offered to the hand here
            pair = Pair.of(false, null);
        }
        return pair;
    }

    /**
     * No menu actions exist in this state; the player acts by moving cards.
     */
    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        return Collections.emptyList();
    }

    /**
     * For the player whose turn it is, this joins several resource strings: a pick-up hint unless
     * the upcard prevents pickup, a frozen-pile note for the player's partnership, the meld hint,
     * and the required points while the player's meld total is below the threshold. Other players
     * are told whose turn it is.
     */
    @Override
    public String getWhatNext(Player player) {
        String whatNext;
        if (player.isMyTurn()){
            String help = Resources.getString("Canasta.yourTurnToPickUp");
            DiscardPile discard = game.getTable().getDiscard();
            if (!discard.upcardPreventsPickup()){
                help += Resources.getString("Canasta.pickUpWhatNext", game.getCurrentPlayer().getId());
            }
            if (discard.isFrozen(game.getPartnership(player).get())) {
                help += Resources.getString("Canasta.pickUpFrozen");
            }
            help += Resources.getString("Canasta.constructMeld", game.getCurrentPlayer().getId());
            int totalMeldFaceValue = game.totalMeldFaceValue(player);
            int threshold = discard.requiredMeldThreshold(player);
            if (totalMeldFaceValue < threshold) {
                help += Resources.getString("Canasta.requireNPoints", threshold);
            }
            whatNext = help;
        } else {
            whatNext = Resources.getString("Canasta.itsPlayerXsTurnToPickUp", game.getCurrentPlayer().getName());
        }
        return whatNext;
    }

    /**
     * The hand's delegate is switched to always refuse before leaving, so no later drop is judged
     * by this state.
     */
    @Override
    protected void exit(CanastaGame game) throws OperationRejectedException {
        game.getCurrentPlayer().getHand().setOfferDelegate(OfferDelegate.ALWAYS_FALSE);
        super.exit(game);
    }

    /**
     * The delegate is set after super.enter. If the stock is empty and the discard pile cannot be
     * taken, the hand ends after a delay. Otherwise a human player gets an empty meld pile to
     * build on; AI players create one only in aiCheckIfShouldPickUpDiscard.
     */
    @Override
    protected void enter(CanastaGame game) throws OperationRejectedException {
        super.enter(game);
        game.getCurrentPlayer().getHand().setOfferDelegate(this);
        if (game.getTable().getPile("Stock").isEmpty() && !canPickupDiscard()) {
            game.broadcastMessage(Resources.getString("Canasta.playerXUnableToUseDiscard", game.getCurrentPlayer().getName()));
            game.schedule(new ChangeToGameEndState(game), 3000);
        } else if (!game.getCurrentPlayer().isAIPlayer()){
            game.getTable().getOrCreateEmptyMeldPile(game.getCurrentPlayer(), true);
        }
    }

    /**
     * On an AI turn, taking the discard pile is tried first, and the top stock card is drawn only
     * if that fails. With both unavailable nothing is moved here, which is the case for which
     * enter schedules the end.
     */
    @Override
    protected void doAIActions(CanastaGame game) throws OperationException {
        super.doAIActions(game);
        Player player = game.getCurrentPlayer();
        if (player.isAIPlayer()) {
            TablePileView stock = game.getTable().getPile("Stock");
            if (!aiCheckIfShouldPickUpDiscard()) {
                if (!stock.isEmpty()) {
                    CardOperation drawFromStock = new CardTransferOperation(stock.expressionFor(stock.top(), stock.size()), player.getHand(), 0, false, true);
                    game.getOperationProcessor().performOperation(player.getId(), game, drawFromStock);
                }
            }
        }
    }

    /**
     * Checks whether the current player could take the discard pile now and, if so, which hand
     * cards and which existing meld to use; null means the pile cannot be taken. The tests below
     * run in order: the top card, the count of matching cards, keeping two cards in hand, the
     * frozen-pile rule, the meld threshold and meld validity.
     */
    private PickupInfo evaluateDiscard() {
        DiscardPile discardPile = game.getTable().getDiscard();
        Card discard = discardPile.getTopCard();
        PickupInfo info;
        // An empty pile, a wild top card, or a top card of effective rank 2 can never be taken.
        if (discard == null || CanastaGame.isWildCard(discard) || CanastaGame.effectiveRank.apply(discard) == 2) {
            // discard pile is empty or its top card can't be used to pick up the pile
            info = null;
        } else {
            info = new PickupInfo();
            Player player = game.getCurrentPlayer();
            final Hand hand = player.getHand();
            final ImmutableListMultimap<Integer, Card> handByRank = Multimaps.index(hand.getView(), CanastaGame.effectiveRank);
            // Existing melds are indexed by meld rank, so the first one matching the discard's
            // rank can be reused.
            info.meldsByRank = Multimaps.index(game.getTable().getMeldPiles(player), CanastaGame.meldRank);
            int discardRank = ((PlayingCard)discard).getRank().ordinal();
            if (!info.meldsByRank.get(discardRank).isEmpty()) {
                // if we have a meld of this rank already then try to add the discard there in preference to a new meld
                info.meldPile = info.meldsByRank.get(discardRank).get(0);
            }
            // Rejected only when neither the hand nor the chosen meld has a card to join the
            // discard. For example, no matching card in hand and no meld of that rank gives 0 + 0
            // < 1.
            int size = handByRank.get(discardRank).size();
            if ((info.meldPile == null ? 0 : info.meldPile.size()) + size < 1) {
                // can't form a meld
                info = null;
            } else {
                // Candidates are the hand's cards of the discard's rank, followed by those with
                // effective rank -1 and then 1. The cut below therefore drops cards from the end
                // of that order first.
                info.cardsFromHand = Lists.newArrayList(Iterables.concat(handByRank.get(discardRank), handByRank.get(-1), handByRank.get(1)));
                // if we can't go canasta and don't already have one, don't lay off too many cards from hand otherwise we may end up having to keep our last two cards
                Iterable<Card> maximumMeld = MoreIterables.prepend(info.cardsFromHand, discard);
                if (info.meldPile != null) {
                    maximumMeld = Iterables.concat(maximumMeld, info.meldPile);
                }
                if (!(game.getTable().isCanastaPresent(player) || CanastaGame.isCanastaList.apply(maximumMeld))) {
                    // Without a canasta on the table and no way to make one now, two cards must
                    // stay in hand, so the candidates are cut to hand size minus two. A hand of 5
                    // with 4 candidates keeps 3; a hand of 1 keeps 0 and then fails the check
                    // below.
                    info.cardsFromHand = info.cardsFromHand.subList(0, Math.max(0, Math.min(hand.size() - 2, info.cardsFromHand.size())));
                    if (hand.size() - info.cardsFromHand.size() < 2) {
                        // we don't have two cards left in hand
                        return null;
                    }
                }
                // a frozen discard pile needs at least two naturals matching the discard, counting those from hand and
                // those placed on the meld this turn
                Iterable<Card> usableNaturalsInHand =
                        Iterables.filter(info.cardsFromHand, Predicates.compose(Predicates.equalTo(discardRank), CanastaGame.effectiveRank));
                Iterable<Card> usedNaturalsFromHand;
                if (info.meldPile == null) {
                    usedNaturalsFromHand = Collections.<Card>emptyList();
                } else {
                    usedNaturalsFromHand = Iterables.filter(info.meldPile, MorePredicates.containedIn(meldCardsPlacedThisTurn));
                }
                // The naturals counted are the hand candidates of the discard's rank plus every
                // card of the chosen meld that was placed this turn.
                if (discardPile.isFrozen(game.getPartnership(player).get()) && Iterables.size(usableNaturalsInHand) + Iterables.size(usedNaturalsFromHand) < 2) {
                    info = null;
                } else {
                    // The face value sums the player's existing melds, the candidate hand cards
                    // and the discard, and must reach the discard pile's threshold. For example,
                    // melds of 30 plus candidates of 20 plus a discard of 10 exactly meet a
                    // threshold of 60.
                    int threshold = game.getTable().getDiscard().requiredMeldThreshold(player);
                    int faceValue = 0;
                    for (TablePileView view : game.getTable().getMeldPiles(player)) {
                        faceValue += CanastaGame.score(view, true);
                    }
                    faceValue += MoreIterables.reduce(Iterables.transform(info.cardsFromHand, CanastaGame.score), BiFunctions.sumInt, 0);
                    if (faceValue + CanastaGame.score.apply(discard) < threshold) {
                        info = null;
                    } else if (info.meldPile == null) {
                        if (!CanastaGame.isValidMeld(Iterables.concat(info.cardsFromHand, Collections.singletonList(discard)), true)) {
                            info = null;
                        }
                    } else if (!CanastaGame.isValidMeld(Iterables.concat(info.cardsFromHand, Collections.singletonList(discard), info.meldPile), true)) {
                        info = null;
                    }
                }
            }
        }
        return info;
    }

    /**
     * Taking is possible whenever evaluateDiscard finds a plan.
     */
    private boolean canPickupDiscard() {
        return evaluateDiscard() != null;

    }

    /**
     * Carries out evaluateDiscard's plan. A new meld pile is created when no meld of the rank
     * exists, each candidate is moved singly to the end of that pile, and last the top discard
     * card is moved there. Each card's index is looked up again because every move shifts the
     * hand. Returns whether anything was moved.
     */
    private boolean aiCheckIfShouldPickUpDiscard() throws OperationRejectedException {
        boolean picked = false;
        PickupInfo info = evaluateDiscard();
        if (info != null) {
            DiscardPile discardPile = game.getTable().getDiscard();
            Player player = game.getCurrentPlayer();
            final Hand hand = player.getHand();
            if (info.meldPile == null) {
                // no suitable pile on table, create a new one
                info.meldPile = (PileView) game.getTable().getOrCreateEmptyMeldPile(player, true).first;
            }
            for (Card card : info.cardsFromHand) {
                int idx = hand.getView().indexOf(card);
                CardOperation op = new CardTransferOperation(hand.expressionFor(idx,idx+1), info.meldPile, info.meldPile.size(), false, true);
                game.getOperationProcessor().performOperation(player.getId(), game, op);
            }
            // This move takes the discard pile's top card to another pile, which is the case
            // onPileChangedEvent answers by collecting the rest of the discard pile into the hand.
            CardOperation op = new CardTransferOperation(discardPile.expressionFor(discardPile.top(), discardPile.size()), info.meldPile, info.meldPile.size(), false, true);
            game.getOperationProcessor().performOperation(player.getId(), game, op);
            picked = true;
        }
        return picked;
    }

    /**
     * Scheduled with a delay to end the hand when no further play is possible. It is Serializable
     * and always passes false for going out.
     */
    private static class ChangeToGameEndState implements RunnableOperation, Serializable {
        private static final long serialVersionUID = 1;

        private final CanastaGame game;

        public ChangeToGameEndState(CanastaGame game) {
            this.game = game;
        }

        @Override
        public void run() throws OperationRejectedException {
            game.setState(new GameEndState(game, false));
        }
    }

    /**
     * Result of evaluating how the top discard card could be used, including the meld it would go to.
     */
    private class PickupInfo {
        /**
         * Hand cards to move onto the meld, after any cut made to keep two cards in hand.
         */
        private List<Card> cardsFromHand;
        /**
         * Existing meld to extend, or null when a new meld is needed.
         */
        PileView meldPile;
        /**
         * Read only while choosing meldPile inside evaluateDiscard.
         */
        ImmutableListMultimap<Integer,? extends TablePileView> meldsByRank;
    }
}
