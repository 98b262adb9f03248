/*
 * Hearts game built on AbstractGame. It holds the table view, the dealer id and a transient cheat
 * player, and turns named action requests into action objects. Play moves through state objects,
 * starting at ReadyToDealState when the game starts, and the states call back here for the dealer,
 * the winnings piles and a shared discard pile. The class also sets the values the match framework
 * asks for: at least three players to start, a 100-point default target, penalty scoring and a
 * limit of one human player for saving.
 */
package com.prilarex.cards.impl.games.hearts;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.CardActions;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.api.games.GameMessageProviders;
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
import com.prilarex.cards.impl.games.SortHandAction;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.utils.Comparators;
import com.prilarex.utils.geometry.Points;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.state.OperationRejectedException;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HeartsGame extends AbstractGame<HeartsGame> {
    public static final String PILE_PASS = "Pass";
    public static final String PILE_WINNINGS = "Winnings";

    /**
     * True for every heart and for the queen of spades, which are the cards that carry penalty
     * points.
     */
    static final Predicate<Card> isPenaltyCard = new Predicate<Card>() {
        @Override
        public boolean apply(Card input) {
            return Cards.withSuit(Suit.HEARTS).apply(input) || Cards.cardFor(Suit.SPADES, Rank.QUEEN).equals(input);
        }
    };
    private static final long serialVersionUID = 1L;
    /**
     * Id of the player who deals next. DealingState moves it on when it exits.
     */
    private UUID dealerId;
    /**
     * Null until startImpl creates it, so getTable returns null before the game starts.
     */
    private TableView table;
    /**
     * Marked transient, so Java serialization does not keep it and it reads back as null.
     */
    private transient Player cheat;

    public HeartsGame(GameContext context) {
        super(context);
    }

    void createDiscardPileIfNeeded() {
        // The lookup by name means repeated calls add at most one discard pile.
        if (getTable().getPile("Discard") == null) {
            TablePileView discardPile = new TablePileView(new SimpleTablePile(getEventBus(), "Discard", null),
                    PileView.Policy.FACE_DOWN);
            discardPile.setPos(Points.newPoint2D());
            // The pile is face down at the origin with room for a full 52-card pack. A failed add
            // is only logged, and the method returns without a pile.
            discardPile.setPreferredSize(52);
            try {
                getOperationProcessor().performOperation(null, this, new PileAddOperation(getTable(), discardPile, true));
            } catch (OperationRejectedException ex) {
                Logger.getLogger(ScoreTrickState.class.getName()).log(Level.WARNING, "Unable to create discard pile", ex);
            }
        }
    }

    @Override
    public boolean canStart() {
        // Counts every player in the context, human or AI.
        return getContext().getPlayers().size() >= 3;
    }

    @Override
    public String getName() {
        return "Hearts";
    }

    @Override
    public TableView getTable() {
        return table;
    }

    @Override
    public CardAction createAction(Player player, Map<String, List<String>> params) {
        // Names this switch does not know throw IllegalArgumentException after it, so callers may
        // pass only these four names.
        String actionName = CardActions.getName(params);
        switch (actionName) {
            case "Deal":
                return new DealAction();
            case "Sort":
                // Sorts the hand by suit in enum order, then by rank with aces high.
                return new SortHandAction(player.getId(), new SuitAndRankComparator(Comparators.of(Suit.class), AcesHighRankComparator.instance));
            case "Collect Cards":
                return new CollectCardsAction(player);
            case "Win":
                return new WinAction(this);
        }
        throw new IllegalArgumentException();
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
    protected void postDeserializeTable(DeserializationContext context) {
        // nothing
    }

    @Override
    protected void startImpl() throws OperationRejectedException {
        table = new TableView(getEventBus());
        // The table has to exist before the first state is entered, since the states read and
        // change it.
        setState(new ReadyToDealState(this));
    }

    @Override
    protected List<? extends CardActionInfo> getActionsImpl(Player player) {
        List<CardActionInfo> actions;
        // AI players get no actions. Humans get the current state's actions, a sort action unless
        // they are the table player, and a Win action when cheat mode is on.
        if (player.isAIPlayer()) {
            actions = Collections.emptyList();
        } else {
            actions = Lists.newArrayList();
            actions.addAll(getState().getActions(player));

            if (!player.isAIPlayer() && !Player.isTable.apply(player))
                actions.add(ACTION_SORT_HAND);
            if (CheatMode.isCheatingEnabled()) {
                actions.add(new SimpleActionInfo("Win", true, null, 100));
            }
        }
        return actions;
    }

    @Override
    public URI getObjective(Map<String, Object> jspAttributesOut) {
        // Only points-target and fixed-deal matches also pass their threshold to the objective
        // page as "target".
        jspAttributesOut.put("matchType", getContext().getMatchType());
        switch(getContext().getMatchType()) {
            case POINTS_TARGET:
            case FIXED_DEALS:
                jspAttributesOut.put("target", getContext().getMatchThreshold());
                break;
        }
        return GameMessageProviders.redirectUriFromMessage("hearts/Objective.jsp");
    }

    static int scoreOf(Card card) {
        // Gives 13 for the queen of spades, 1 for each heart and 0 otherwise, so one hand holds 13
        // + 13 = 26 penalty points in all.
        return isPenaltyCard.apply(card) ? Cards.cardFor(Suit.SPADES, Rank.QUEEN).equals(card) ? 13 : 1 : 0;
    }

    TablePileView getOrCreateWinningPile(Player winningPlayer) {
        // Searches only the piles that belong to this player and matches them by the Winnings
        // name.
        TablePileView winningsPile = (TablePileView) Iterables.tryFind(getTable().getPilesForPlayer(winningPlayer), Names.withName(PILE_WINNINGS)).orNull();
        if (winningsPile == null) {
            // If the add below is rejected, the failure is logged and this pile object is still
            // returned.
            winningsPile = new TablePileView(new SimpleTablePile(getEventBus(), PILE_WINNINGS, winningPlayer), PileView.Policy.FACE_UP);
            winningsPile.setOrientation(PileOrientation.EAST);
            winningsPile.setPreferredSize(14);
            try {
                getOperationProcessor().performOperation(null, this, new PileAddOperation(getTable(), winningsPile, winningPlayer.getId(), true));
            } catch (OperationRejectedException ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unable to create winnning pile", ex);
            }
        }
        return winningsPile;
    }

    @Override
    public int getDefaultMatchThreshold(MatchType matchType) {
        int i;
        switch (matchType) {
            case POINTS_TARGET:
                // Points-target matches default to 100; every other type uses the base class
                // default.
                i = 100;
                break;
            default:
                i = super.getDefaultMatchThreshold(matchType);
                break;
        }
        return i;
    }

    @Override
    public boolean canSave() {
        // Saving is allowed only when at most one player is human, e.g. one person playing against
        // AI opponents.
        return Iterables.size(Iterables.filter(getContext().getPlayers(), Predicates.not(Player.isAIPlayer))) <= 1;
    }

    Player getCheat() {
        return cheat;
    }

    void setCheat(Player newCheat) {
        this.cheat = newCheat;
    }
}
