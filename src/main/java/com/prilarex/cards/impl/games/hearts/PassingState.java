/*
 * Runs the card-passing phase of a Hearts deal: on entry it picks the pass direction from the deal
 * count and player parity, gives each active player a Pass pile and marks them all to act. Cards
 * passed to a player land in that player's own Pass pile, so passers move cards into the target's
 * pile. Pile-change events clear a passer's turn and move to PlayState once every Pass pile holds
 * three cards. On exit each player takes their Pass pile into their hand and the pile is removed,
 * while a deal with no direction skips straight to PlayState.
 */
package com.prilarex.cards.impl.games.hearts;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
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
import com.prilarex.cards.api.games.CardExpression;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.PileAddOperation;
import com.prilarex.cards.api.games.PileRemoveOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.SimpleTablePile;
import com.prilarex.cards.impl.AcesHighRankComparator;
import com.prilarex.cards.impl.SuitAndRankComparator;
import com.prilarex.cards.impl.TableView;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.impl.games.PlayerRelativePosition;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.utils.MorePredicates;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

class PassingState extends AbstractGameState<HeartsGame>
{
    private static final long serialVersionUID = 1L;
    /**
     * Pass directions cycled by deal number when the count of active players is odd; the null
     * entry marks a deal with no passing.
     */
    private static final PlayerRelativePosition[] passingOrderOddPlayers = {PlayerRelativePosition.LEFT,
                                                                           PlayerRelativePosition.RIGHT,
                                                                           null};
    /**
     * Directions for an even player count, which adds a pass across the table before the no-pass
     * deal.
     */
    private static final PlayerRelativePosition[] passingOrderEvenPlayers = {PlayerRelativePosition.LEFT,
                                                                            PlayerRelativePosition.RIGHT,
                                                                            PlayerRelativePosition.OPPOSITE,
                                                                            null};
    private static final Logger log = Logger.getLogger(PassingState.class.getName());
    private final HeartsGame game;

    public PassingState(HeartsGame game)
    {
        this.game = game;
    }

    /**
     * Indexes the matching array with dealsPlayed modulo its length; with four players deal 6
     * gives index 2, OPPOSITE, and deal 7 gives null, while with three players deal 7 gives index
     * 1, RIGHT.
     */
    public PlayerRelativePosition getRelativePos() {
        int deal = game.getContext().getDealsPlayed();
        return Iterables.size(game.getActivePlayers()) %  2 == 0 ?
                passingOrderEvenPlayers[deal % passingOrderEvenPlayers.length] :
                passingOrderOddPlayers[deal % passingOrderOddPlayers.length];
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player)
    {
        // Passing is done by moving cards between piles, so no listed actions are offered.
        return Collections.emptyList();
    }

    @Override
    public String getWhatNext(Player player)
    {
        PlayerRelativePosition pos = getRelativePos();
        // The message carries the target player's id and the direction descriptor for this deal.
        return Resources.getString("Hearts.passThreeCards",
                pos.playerRelativeTo(game, player).getId(),
                pos.getDescriptor());
    }

    @Subscribe
    public void onPileChangedEvent(PileChangedEvent event) {
        boolean stillWaiting = false;
        for (Player player : game.getActivePlayers()) {
            // A move out of this player's hand counts as their pass; the size checked is the
            // destination's, which is the receiving player's Pass pile, and reaching three cards
            // clears the passer's turn.
            if (event.getSrcId().equals(player.getHand().getId())) {
                Pile dest = game.getTable().getPile(event.getDestId());
                if (dest.size() == 3) {
                    player.setMyTurn(game, false);
                }
            }
            // Every player's Pass pile is checked on each event, so the phase ends only when all
            // of them hold at least three cards, whichever move raised the event.
            Pile passPile = Iterables.find(game.getTable().getPilesForPlayer(player), Names.withName(
                    "Pass"));
            if (passPile.size() < 3) {
                stillWaiting = true;
            }
        }
        if (!stillWaiting) {
            // A rejected transition is only logged, leaving the game in this state.
            try {
                game.setState(new PlayState(game));
            }
            catch (OperationRejectedException ex) {
                Logger.getLogger(PassingState.class.getName()).log(Level.WARNING, "Unable to advance game state.",
                        ex);
            }
        }
    }

    private void doAIPassing(Player player) throws OperationRejectedException
    {
        // Three separate transfers; the hand is re-read and regrouped each time because the
        // previous transfer removed a card, so the chosen suit can change between cards.
        for (int i = 0; i < 3; i++) {
            List<PlayingCard> cards = Lists.newArrayList(Iterables.filter(player.getHand().getView(), PlayingCard.class));
            Collections.sort(cards, SuitAndRankComparator.ACES_HIGH_RANK_COMPARATOR);
            // Multimaps.index keeps the sorted order within each suit's list, which is why the
            // last entry of a suit is taken as its highest card.
            ImmutableListMultimap<Suit, PlayingCard> handBySuit = Multimaps.index(cards, Cards.getSuit);
            Suit worstSuit = computeWorstSuit(handBySuit);
            // Give away the highest card in the worst suit
            List<PlayingCard> cardsInWorstSuit = handBySuit.get(worstSuit);
            Card worstCard = cardsInWorstSuit.get(cardsInWorstSuit.size() - 1);
            final PlayerRelativePosition relativePos = getRelativePos();
            Player targetPlayer = relativePos
                    .playerRelativeTo(game, player);
            // The card goes into the receiving player's Pass pile, not the passer's.
            Pile passPile = Iterables.find(game.getTable().getPilesForPlayer(targetPlayer),
                    Names.withName("Pass"));
            // The position is looked up in the unsorted hand view because the transfer expression
            // addresses cards by index range; idx to idx+1 selects just that card.
            int idx = player.getHand().getView().indexOf(worstCard);
            CardExpression expr = player.getHand().expressionFor(idx, idx+1);
            game.getOperationProcessor().performOperation(
                    player.getId(), game, new CardTransferOperation(
                    expr, passPile, 0, false, true));
        }
    }

    /**
     * Treats the ranks not held in a suit as possible opponent plays, and each held card adds the
     * count of those ranks above it minus the count below; the lowest average wins, so the suit
     * whose cards sit highest is chosen. With the thirteen ranks two to ace, a suit held as ace
     * and king averages minus eleven, while a lone two scores twelve.
     */
    private Suit computeWorstSuit(ListMultimap<Suit, PlayingCard> handBySuit)
    {
        Comparator<Rank> cmp = AcesHighRankComparator.instance;
        Suit worstSuit = null;
        float worstAverage = Float.MAX_VALUE;
        for (Suit s: Suit.values()) {
            Set<Rank> possibleOpponentPlays = Sets.newHashSet(Rank.values());
            possibleOpponentPlays.removeAll(Lists.transform(handBySuit.get(s),
                    Cards.getRank));
            int totalScore = 0;
            for (PlayingCard pc: handBySuit.get(s)) {
                int higherPlays = Sets.filter(possibleOpponentPlays, MorePredicates.greaterThan(cmp, pc.getRank())).size();
                int lowerPlays = Sets.filter(possibleOpponentPlays, MorePredicates.lessThan(cmp, pc.getRank())).size();
                totalScore += higherPlays - lowerPlays;
            }
            int divisor = handBySuit.get(s).size();
            float averageScore;
            // An empty suit gets Float.MAX_VALUE, which never beats the starting value under the
            // strict comparison, so a suit the hand lacks is never chosen; for an empty hand the
            // result stays null.
            if (divisor == 0) {
                averageScore = Float.MAX_VALUE;
            }
            else {
                averageScore = (totalScore * 1.0f) / divisor;
            }
            // Strict less-than means a tie keeps the suit that comes first in Suit.values().
            if (averageScore < worstAverage) {
                worstAverage = averageScore;
                worstSuit = s;
            }
        }
        return worstSuit;
    }

    @Override
    protected void enter(HeartsGame game) throws OperationRejectedException
    {
        super.enter(game);
        TableView table = game.getTable();
        // A null direction marks a no-pass deal, which the else branch sends straight to play.
        if (getRelativePos() != null) {
            try {
                for (Player player: game.getActivePlayers()) {
                    player.setMyTurn(game, true);
                    // An existing PassPile named Pass is reused; otherwise one is created for the
                    // player, facing east and sized for three cards, and added to the table
                    // through the operation processor with no acting player.
                    Optional<PassPile> passPile = Iterables.tryFind(Iterables.filter(table.getPilesForPlayer(player), PassPile.class), Names.withName("Pass"));
                    if (!passPile.isPresent()) {
                        final TablePile pile = new SimpleTablePile(game.getEventBus(), "Pass",
                                player);
                        passPile = Optional.of(new PassPile(game, pile));
                        passPile.get().setOrientation(PileOrientation.EAST);
                        passPile.get().setPreferredSize(3);
                        game.getOperationProcessor().performOperation(null, game, new PileAddOperation(table, passPile.get(),
                                player.getId(), true));
                    }
                    // Set on every entry so a reused pile shows the current deal's direction.
                    passPile.get().setRelativePosition(getRelativePos());
                }
                game.broadcastMessage(Resources.getString("Hearts.passThreeCardsBroadcast",
                        getRelativePos().getDescriptor()));
            }
            catch (OperationRejectedException ex) {
                // A rejected setup is logged and the game stays in the passing state.
                log.log(Level.SEVERE, "Unable to set up pass piles", ex);
            }
        } else {
            game.setState(new PlayState(game));
        }
    }

    @Override
    protected void doAIActions(HeartsGame game) throws OperationException
    {
        // Only AI players are moved here; cards from other players arrive through pile moves seen
        // by onPileChangedEvent.
        for (final Player player: Iterables.filter(game.getActivePlayers(), Player.isAIPlayer)) {
            doAIPassing(player);
        }
    }

    @Override
    protected void exit(HeartsGame game) throws OperationRejectedException
    {
        try {
            // Pass piles exist only when this deal had a direction, so the pickup is skipped
            // otherwise.
            if (getRelativePos() != null) {
                for (Player player: game.getActivePlayers()) {
                    PassPile passPile = (PassPile) Iterables.find(game.getTable().getPilesForPlayer(player),
                            Names.withName("Pass"));
                    // Each pile holds the cards passed to its owner, so the whole range from 0 to
                    // size goes into that player's hand before the emptied pile is removed from
                    // the table.
                    game.getOperationProcessor().performOperation(null, game,
                            new CardTransferOperation(
                                    passPile.expressionFor(0, passPile.size()),
                                    player.getHand(), 0, false, true));
                    game.getOperationProcessor().performOperation(null, game,
                            new PileRemoveOperation(game.getTable(), passPile, player.getId()));
                }
            }
        }
        catch (OperationRejectedException ex) {
            // A rejection stops the loop for the remaining players, but super.exit still runs
            // afterwards.
            Logger.getLogger(PassingState.class.getName()).log(Level.WARNING, "Unable to pick up from pass pile",
                    ex);
        }
        super.exit(game);
    }
}
