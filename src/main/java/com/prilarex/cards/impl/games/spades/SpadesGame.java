/*
 * Runs a four-player Spades game: setup, action dispatch, and trick bookkeeping on a shared table.
 * startImpl must run first because it creates the table that the pile helpers read. It also fixes
 * the N-S and E-W partnerships, picks a random dealer, adds a single "Trick" pile, enters the
 * ready-to-deal state, and gives AI players the simple strategy. Each won trick becomes its own
 * face-down pile named "Winning" plus an index, owned by the winner. Trick counts and the
 * spades-broken check are derived by scanning those piles.
 */
package com.prilarex.cards.impl.games.spades;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.CardActions;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.api.games.GameMessageProviders;
import com.prilarex.cards.api.games.MutablePlayer;
import com.prilarex.cards.api.games.Partnership;
import com.prilarex.cards.api.games.PileAddOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.SimpleTablePile;
import com.prilarex.cards.impl.AcesHighRankComparator;
import com.prilarex.cards.impl.CheatMode;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.SimpleActionInfo;
import com.prilarex.cards.impl.SuitAndRankComparator;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.TableView;
import com.prilarex.cards.impl.games.AbstractGame;
import com.prilarex.cards.impl.games.Partners;
import com.prilarex.cards.impl.games.ShowHandsAction;
import com.prilarex.cards.impl.games.SortHandAction;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.rest.api.PartnerDTO;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.utils.geometry.Points;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.state.OperationRejectedException;

import java.net.URI;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Standard game of spades. 4 players in fixed partnerships.
 */
class SpadesGame extends AbstractGame<SpadesGame> {
    private static final String WINNING_PILE = "Winning";
    private static final long serialVersionUID = 1L;
    /**
     * Tests the face-up form of the card, so face-down cards in winning piles still count as
     * spades.
     */
    static final Predicate<Card> isTrump = new Predicate<Card>() {
        @Override
        public boolean apply(Card c) {
            Card card = Cards.faceUp(c);
            return card instanceof PlayingCard && ((PlayingCard) card).getSuit() == Suit.SPADES;
        }
    };

    /**
     * Matches by name prefix, so every pile made by collectWinningTrick ("Winning0", "Winning1",
     * ...) counts.
     */
    static final Predicate<Pile> isWinningPile = new Predicate<Pile>() {
        @Override
        public boolean apply(Pile input) {
            return input.getName().startsWith(WINNING_PILE);
        }
    };

    private UUID dealerId;
    private TableView table;

    public SpadesGame(GameContext context) {
        super(context);
    }

    /**
     * Suit rank: spades above the lead suit, the lead suit above all others, and all other suits
     * tied. With hearts led, spades > hearts > clubs = diamonds. Suits are then combined with
     * aces-high rank order.
     */
    static final Comparator<Card> trickComparator(Suit leadSuit) {
        Comparator<Suit> suitComparator = new Comparator<Suit>() {
            @Override
            public int compare(Suit o1, Suit o2) {
                int i = 1;
                if ((o1 == Suit.SPADES) != (o2 == Suit.SPADES)) {
                    i = o1==Suit.SPADES ? 1 : -1;
                } else {
                    if ((o1 == leadSuit) != (o2 == leadSuit)) {
                        i = o1==leadSuit ? 1 : -1;
                    } else {
                        i = 0;
                    }
                }
                return i;
            }
        };
        return new SuitAndRankComparator(suitComparator, AcesHighRankComparator.instance);
    }

    @Override
    public boolean canStart() {
        return getContext().getPlayers().size() == 4;
    }

    @Override
    public String getName() {
        return "Spades";
    }

    @Override
    public TableView getTable() {
        return table;
    }

    @Override
    public CardAction createAction(Player player, Map<String, List<String>> params) {
        switch (CardActions.getName(params)) {
            case "Deal":
                // Only the current dealer gets a Deal action; anyone else gets null.
                if (Objects.equal(player.getId(), dealerId)) {
                    return new DealAction();
                } else {
                    return null;
                }
            case "Sort":
                return new SortHandAction(player.getId(), new SuitAndRankComparator(Ordering.<Suit>natural(), AcesHighRankComparator.instance));
            case "Collect Cards":
                return new CollectCardsAction(player.getId());
            case "Reveal":
                // When cheating is off, this case falls through to the Win case, which also fails
                // its check, and reaches default, returning null.
                if (CheatMode.isCheatingEnabled()) {
                    return new ShowHandsAction();
                }
            case WinAction.NAME:
                if (CheatMode.isCheatingEnabled()) {
                    // Assumes the game is in PlayingState; any other state makes this cast fail.
                    return new WinAction(player.getId(), ((PlayingState) getState()).getBidsByPlayer());
                }
            default:
                return null;
        }
    }

    @Override
    public CardAction getPileAction(Pile pile, Player player) {
        return null;
    }

    @Override
    public UUID getDealerId() {
        return dealerId;
    }

    void setDealerId(UUID dealerId) {
        this.dealerId = dealerId;
    }

    @Override
    protected void postDeserializeTable(DeserializationContext context) throws PostDeserializationException {
        table.postDeserialize(context);
    }

    @Override
    protected void startImpl() throws OperationRejectedException {
        table = new TableView(getEventBus());
        addPartnership(new Partnership("N-S"));
        addPartnership(new Partnership("E-W"));
        // Determine dealer, dealer deals

        int playerIdx = getContext().getRandom().randomNumber(Iterables.size(getActivePlayers()));
        dealerId = Iterables.get(getActivePlayers(), playerIdx).getId();

        SimpleTablePileView trickPile = new SimpleTablePileView(getEventBus(), "Trick", null, PileView.Policy.FACE_UP);
        trickPile.setOrientation(PileOrientation.STACK);
        // Untidy keeps each played card's rotation in the trick pile.
        trickPile.setUntidy(true);
        table.addPile(trickPile);

        setState(new ReadyToDealState());
        refreshPlayerActions();

        for (Player p: getContext().getPlayers()) {
            if (p.isAIPlayer()) {
                // Only AI players that are MutablePlayer can receive a strategy; others are left
                // unchanged.
                if (p instanceof MutablePlayer) {
                    ((MutablePlayer) p).setStrategy(new SimpleSpadesStrategy());
                }
            }
        }

        for (Partnership partnership: getPartnerships()) {
            // Each partnership's HUD2_VALUE stat starts at 0.
            partnership.setStat(null, this, "HUD2_VALUE", 0);
        }
    }

    @Override
    protected List<? extends CardActionInfo> getActionsImpl(Player player) {
        List<CardActionInfo> actions = Lists.newArrayList(getState().getActions(player));
        // Sorting is offered only to human players holding cards; Reveal is added for everyone
        // while cheating is enabled.
        if (!player.getHand().isEmpty() && !player.isAIPlayer()) {
            actions.add(ACTION_SORT_HAND);
        }
        if (CheatMode.isCheatingEnabled()) {
            actions.add(new SimpleActionInfo("Reveal", true, null, 1000));
        }
        return actions;
    }

    @Override
    public List<PartnerDTO> getPartners() {
        return Partners.getNESWPartners(getContext().getPlayers());
    }

    SimpleTablePileView getTrickPile() {
        return (SimpleTablePileView) getTable().getPile("Trick");
    }

    Iterable<? extends TablePile> getWinningPiles(Player p) {
        return Iterables.filter(getTable().getPilesForPlayer(p), isWinningPile);
    }

    int tricksWon(Player player) {
        // Each collected trick is a separate winning pile, so the number of such piles equals the
        // tricks won.
        return Iterables.size(Iterables.filter(getTable().getPilesForPlayer(player), isWinningPile));
    }

    /**
     * Spades count as broken if any winning pile or the current trick holds a spade.
     */
    boolean isSpadesBroken() {
        // A player has won a trick on which trump was played,
        // or there is trump in the trick pile
        for (Player p: getActivePlayers()) {
            for (TablePile tp: getWinningPiles(p)) {
                if (Iterables.tryFind(tp.getView(), isTrump).isPresent()) return true;
            }
        }
        return Iterables.tryFind(getTrickPile(), isTrump).isPresent();
    }

    void collectWinningTrick(Player winner) throws OperationRejectedException {
        int i = 0;
        // Finds the lowest index not yet used for this winner, e.g. Winning0 and Winning1 existing
        // gives Winning2.
        while (Iterables.tryFind(getTable().getPilesForPlayer(winner), Names.withName(WINNING_PILE + i)).isPresent()) {
            ++i;
        }
        String pileName = WINNING_PILE + i;
        TablePile backingPile = new SimpleTablePile(getEventBus(), pileName, winner);
        TablePileView winningPile = new TablePileView(backingPile, PileView.Policy.FACE_DOWN);
        winningPile.setOrientation(PileOrientation.STACK);
        // Each new pile is offset half a unit further along x, so successive tricks fan out.
        winningPile.setPos(Points.newPoint2D(i * 0.5f, 0f));
        TablePileView trickPile = getTable().getPile("Trick");
        // The pile must be added to the table before the trick's cards can be moved into it.
        getOperationProcessor().performOperation(null, this, new PileAddOperation(table, winningPile, winner.getId(), true));
        // Moves every card currently in the trick pile, from index 0 to its size, into the new
        // winning pile.
        getOperationProcessor().performOperation(null, this, new CardTransferOperation(trickPile.expressionFor(0, trickPile.size()), winningPile, 0, false, true));
    }

    @Override
    public URI getObjective(Map<String, Object> jspAttributesOut) {
        return GameMessageProviders.redirectUriFromMessage("spades/Objective.jsp");
    }

    @Override
    public int validateMatchThreshold(MatchType matchType, int threshold) {
        // Clamps the threshold to between 100 and 2000; 50 becomes 100 and 3000 becomes 2000.
        return Math.max(100, Math.min(threshold, 2000));
    }

    @Override
    public int getDefaultMatchThreshold(MatchType matchType) {
        return 500;
    }

    @Override
    public boolean canSave() {
        // Saving is allowed only when at most one player is human.
        return Iterables.size(Iterables.filter(getContext().getPlayers(),
                Predicates.not(Player.isAIPlayer))) <= 1;
    }
}
