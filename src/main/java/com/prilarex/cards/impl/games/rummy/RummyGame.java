/*
 * Runs a Rummy game for two to six players on top of the shared game framework. Starting builds
 * the table, resets match totals, picks a random dealer, enters the ready-to-deal state and gives
 * every player an empty meld pile. Player actions come from the current state, plus a sort action
 * and, under cheat mode, a Win action. They are refreshed whenever a pile event touches any hand.
 * At match end each active player receives achievements, and the framework's result handling runs
 * after a delay.
 */
package com.prilarex.cards.impl.games.rummy;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.CardActions;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.api.games.GameMessageProviders;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.PlayerAchievementChangeOperation;
import com.prilarex.cards.api.games.settings.SettingInfo;
import com.prilarex.cards.impl.CheatMode;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.SimpleActionInfo;
import com.prilarex.cards.impl.games.AbstractGame;
import com.prilarex.cards.impl.games.SortHandAction;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.AchievementDTO;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.utils.empty.Emptyables;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Rummy game class
 */
class RummyGame extends AbstractGame<RummyGame> {
    /**
     * Passed to schedule in winLoseOrDrawMatch to postpone the framework's match-result handling.
     */
    public static final int VICTORY_ANNOUNCE_DELAY_MS = 4000;

    private static final long serialVersionUID = 1L;

    /** Id of current dealer */
    private UUID dealerId;

    /** Table */
    private RummyTable table;
    /**
     * Transient, so it is not serialized; both post-deserialize hooks build a fresh one bound to
     * an event bus.
     */
    private transient HandScorer handScorer = new HandScorer(getEventBus(), this);

    /**
     * Construct a new game
     *
     * @param context context for the game
     */
    RummyGame(GameContext context) {
        super(context);
    }


    @Override
    public void postDeserializeTable(DeserializationContext context) throws PostDeserializationException {
        table.postDeserialize(context);
        handScorer = new HandScorer(getEventBus(), this);
    }

    @Override
    public void postDeserialize(DeserializationContext context) throws PostDeserializationException {
        super.postDeserialize(context);
        // Only replaces a scorer that already exists, and binds it to the bus from the
        // deserialization context rather than to getEventBus().
        if (handScorer != null) {
            handScorer = new HandScorer(context.getEventBus(), this);
        }
        // Re-register for piles changed events
        getEventBus().register(this);
    }

    @Override
    public boolean canStart() {
        int size = getContext().getPlayers().size();
        // Same bounds as the provider's minimum and maximum players: 2 to 6 inclusive.
        return size > 1 && size <= 6;
    }

    @Override
    public String getName() {
        return "Rummy";
    }

    @Override
    public RummyTable getTable() {
        return table;
    }

    @Override
    public CardAction createAction(Player player, Map<String, List<String>> params) {
        CardAction action;
        // Maps the action name in the request parameters to a new action; any unknown name throws
        // IllegalArgumentException.
        switch (CardActions.getName(params)) {
            case "Deal":
                int cardsToDeal = numberOfCardsToDeal();
                action = new DealAction(this, player, cardsToDeal);
                break;
            case "Collect Cards":
                // Collecting is done on behalf of the stored dealer, not the requesting player.
                action = new CollectCards(getPlayer(getDealerId()));
                break;
            case "Sort":
                action = new SortHandAction(player.getId());
                break;
            case "Win":
                // Builds the Win action whatever cheat mode says; cheat mode only decides whether
                // getActionsImpl offers it.
                action = new WinAction(player.getId());
                break;
            default:
                throw new IllegalArgumentException();
        }
        return action;
    }

    @Override
    public CardAction getPileAction(Pile pile, Player player) {
        // Only the discard pile supplies a pile action; every other pile yields null.
        return pile instanceof DiscardPile ? ((DiscardPile) pile).getAction(player) : null;
    }

    @Override
    public URI getObjective(Map<String, Object> jspAttributesOut) {
        jspAttributesOut.put("matchType", getContext().getMatchType());
        jspAttributesOut.put("target", getContext().getMatchThreshold());
        return GameMessageProviders.redirectUriFromMessage("rummy/Objective.jsp");
    }

    @Subscribe
    public void onPileChangedEvent(PileChangedEvent event) {
        // Either end of the move may be null and is then ignored. A refresh happens when the
        // source or destination id matches any player's hand, so a move between table piles alone
        // does not refresh actions.
        if (((event.getSrcId() != null &&
                Iterables.tryFind(getHands(), Uuids.withId(event.getSrcId())).isPresent()) ||
                (event.getDestId() != null &&
                Iterables.tryFind(getHands(), Uuids.withId(event.getDestId())).isPresent()))) {
            // Hand updated, so refresh player actions
            refreshPlayerActions();
        }
    }

    @Override
    public UUID getDealerId() {
        return dealerId;
    }

    /**
     * Determine the number of cards to deal
     *
     * @return number of cards to deal
     */
    private int numberOfCardsToDeal() {
        // Two players get 10 cards, three or four get 7, and five or six get 6. For 5 players the
        // first test sets 7 and the second overrides it with 6.
        int cardsToDeal = 10;
        if (getContext().getPlayers().size() > 2) {
            cardsToDeal = 7;
        }
        if (getContext().getPlayers().size() > 4) {
            cardsToDeal = 6;
        }
        return cardsToDeal;
    }

    @Override
    protected void startImpl() throws OperationRejectedException {
        // The table must exist before the meld piles below are created, because
        // createEmptyMeldPileIfNeeded reads it through getTable.
        table = new RummyTable(this);

        // Reset the match totals
        if (getContext().getMatchType() != MatchType.SINGLE_HAND) {
            // For single-hand matches the stat is left as it is. For other match types each
            // player's MATCH_TOTAL starts at 0, and onPlayerWonDeal adds to it.
            for (Player player : getContext().getPlayers()) {
                player.setStat(null, this, "MATCH_TOTAL", 0);
            }
        }


        List<? extends Player> players = getContext().getPlayers();
        // randomNumber(size) serves as an index into the player list, so the dealer is drawn from
        // all players, AI included.
        int dealerIdx = getContext().getRandom().randomNumber(players.size());
        Player dealer = players.get(dealerIdx);
        dealerId = dealer.getId();

        setState(new ReadyToDealState(dealer));

        // Create empty meld piles
        for (Player player : players) {
            try {
                // A failure here is logged and the remaining players still get their piles; it
                // does not stop the game from starting.
                createEmptyMeldPileIfNeeded(player);
            } catch (OperationRejectedException ex) {
                Logger.getLogger(RummyGame.class.getName()).log(Level.SEVERE, "Unable to create empty meld pile.", ex);
            }
        }

        refreshPlayerActions();

        // From here on, pile events reach onPileChangedEvent.
        getEventBus().register(this);
    }

    @Override
    protected List<? extends CardActionInfo> getActionsImpl(Player player) {
        List<CardActionInfo> actions = Lists.newArrayList();
        if (getState() != null) {
            actions.addAll(getState().getActions(player));
        }
        // Sorting is offered only to humans who hold at least one card.
        if (!player.getHand().isEmpty() && !player.isAIPlayer()) {
            actions.add(ACTION_SORT_HAND);
        }

        if (CheatMode.isCheatingEnabled()) {
            actions.add(new SimpleActionInfo("Win", true, null, 100));
        }

        return actions;
    }

    @Override
    protected void enableReset() throws OperationRejectedException {
        setState(new BetweenHandsState(getPlayer(dealerId)));
    }

    @Override
    protected void onPlayerWonDeal(Player winningPlayer) {
        // Add the sum of the other players' hands to the winning player's
        // match total
        if (winningPlayer != null) {
            // Each other player's _HAND stat is summed onto the winner: with opponents at 12 and
            // 8, the winner's MATCH_TOTAL rises by 20. A null winner adds nothing.
            int scoreToAdd = 0;
            for (Player p : getContext().getPlayers()) {
                if (!p.getId().equals(winningPlayer.getId())) {
                    scoreToAdd += p.getStat("_HAND");
                }
            }
            winningPlayer.increaseStat(null, this, "MATCH_TOTAL", scoreToAdd);
        }
    }

    @Override
    protected void winLoseOrDrawMatch(Player victor) {
        // Counts the humans among active players to decide whether the friends achievement is also
        // due.
        int nHumans = Iterables.size(Iterables.filter(getActivePlayers(), Predicates.not(Player.isAIPlayer)));

        for (Player p: getActivePlayers()) {
            try {
                PlayerAchievementChangeOperation op = new PlayerAchievementChangeOperation(p,
                        AchievementDTO.qualifiedName(getName(), RummyGameProvider.ACHIEVEMENT_PLAY_RUMMY));
                getOperationProcessor().performOperation(null, this, op);
                // With two or more humans, every active player, AI included, also gets the friends
                // achievement. If the first operation is rejected, the friends one is skipped for
                // that player and the loop moves on.
                if (nHumans > 1) {
                    PlayerAchievementChangeOperation friendsOp = new PlayerAchievementChangeOperation(p,
                            AchievementDTO.qualifiedName(getName(), RummyGameProvider.ACHIEVEMENT_RUMMY_WITH_FRIENDS));
                    getOperationProcessor().performOperation(null, this, friendsOp);
                }
            } catch (OperationRejectedException ex) {
                log.log(Level.WARNING, "Unable to award achievement", ex);
            }
        }

        // Call super method after a delay so that the players can see the
        // card that ended the game
        schedule(new WinLoseOrDrawMatch(victor, this), VICTORY_ANNOUNCE_DELAY_MS);
    }

    /**
     * Ensure that there is at least one empty meld pile allocated to the player
     *
     * @param currentPlayer player to check
     * @throws OperationRejectedException if the meld pile cannot be added
     */
    void createEmptyMeldPileIfNeeded(Player currentPlayer) throws OperationRejectedException {
        // Example: a player whose Meld1 and Meld2 both hold cards gets a new pile at index 3; if
        // either pile is empty, nothing is created.
        RummyTable table = getTable();
        Optional<? extends PileView> foundEmpty = Iterables.tryFind(table.getMeldPiles(currentPlayer), Emptyables.isEmpty);
        if (!foundEmpty.isPresent()) {
            table.createMeldPile(currentPlayer, Iterables.size(table.getMeldPiles(currentPlayer)) + 1);
        }
    }

    /**
     * For state implementations - set the dealer ID
     *
     * @param dealerId ID of dealer
     */
    void setDealer(UUID dealerId) {
        this.dealerId = dealerId;
    }

    @Override
    public int getDefaultMatchThreshold(MatchType matchType) {
        int threshold;
        switch (matchType) {
            case POINTS_TARGET:
                // Defaults are 50 points for a points-target match and 5 deals for a fixed-deal
                // match; other types use the superclass default.
                threshold = 50;
                break;
            case FIXED_DEALS:
                threshold = 5;
                break;
            default:
                threshold = super.getDefaultMatchThreshold(matchType);
                break;
        }
        return threshold;
    }

    /**
     * Delegate to super class method, so that the scheduled runnable can call it.
     *
     * @param victor victor
     */
    private void superWinLoseOrDrawMatch(Player victor) {
        // The scheduled runnable cannot call super on the game itself, so this private bridge
        // gives it access to the superclass method.
        super.winLoseOrDrawMatch(victor);
    }

    @Override
    public boolean canSave() {
        // Saving is allowed only when at most one player in the context is human; AI players do
        // not count.
        return Iterables.size(Iterables.filter(getContext().getPlayers(), Predicates.not(Player.isAIPlayer))) <= 1;
    }

    @Override
    public List<SettingInfo<? extends Serializable>> getSettingInfos() {
        // Adds the boolean rummy_shuffle_discards setting to the inherited settings. The turn-over
        // action reads it to choose between an animated shuffle and a direct transfer.
        return ImmutableList.<SettingInfo<? extends Serializable>>builder()
                .addAll(super.getSettingInfos())
                .add(SettingInfo.booleanSetting("rummy_shuffle_discards",
                        Resources.getString("Rummy.setting.shuffleDiscards.label"),
                        Resources.getString("Rummy.setting.shuffleDiscards.description"),
                        true,
                        false, getContext().getOwnerId()))
                .build();
    }

    /**
     * Runnable action to let players know who have won the match
     */
    private static class WinLoseOrDrawMatch implements Serializable, Runnable {
        private static final long serialVersionUID = 1L;
        private final Player victor;
        private final RummyGame game;

        public WinLoseOrDrawMatch(Player victor, RummyGame game) {
            this.victor = victor;
            this.game = game;
        }

        @Override
        public void run() {
            // Runs when the scheduled delay expires, passing on the victor captured at scheduling
            // time.
            game.superWinLoseOrDrawMatch(victor);
        }
    }
}
