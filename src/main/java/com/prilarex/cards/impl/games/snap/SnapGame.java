/*
 * Runs a game of Snap: startImpl builds the table's piles, shuffles one pack and deals it
 * round-robin into each player's face-down pile, then hands the first turn to the second listed
 * player. Turns move through nextTurn, which SnapPile calls whenever a card is transferred onto a
 * snap pile; nextTurn first lets checkIfPlayerHasLost knock out a player with an empty pile and
 * end the game when one active player remains. The current turn lives in a SnapState that only
 * setState replaces, and every pile or game change re-posts player actions through the event bus
 * subscriptions.
 */
package com.prilarex.cards.impl.games.snap;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.CardActions;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.events.GameChangedEvent;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.api.games.GameMessageProviders;
import com.prilarex.cards.api.games.GameProvider;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.PlayerAchievementChangeOperation;
import com.prilarex.cards.api.games.settings.SettingInfo;
import com.prilarex.cards.impl.CheatMode;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.SimpleActionInfo;
import com.prilarex.cards.impl.StandardDeckOrder;
import com.prilarex.cards.impl.games.AbstractGame;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.AchievementDTO;
import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.cards.rest.api.PartnerDTO;
import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.cards.websocket.api.ServerHintMessage;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SnapGame extends Game {
    public static final String NAME = "Snap";
    public static final String PILE_PILE = "Pile";
    public static final String POOL_PILE = "Pool";
    public static final String SNAP_PILE = "Snap";

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(SnapGame.class.getName());
    /**
     * Replaced only through setState, which keeps each player's turn flag in step with this value;
     * null until startImpl runs.
     */
    private SnapState currentState;
    /**
     * Created in startImpl, so it is null before the game starts.
     */
    private SnapTable table;


    public SnapGame(GameContext context) {
        super(context);
    }

    @Override
    public void postDeserialize(DeserializationContext context) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean canStart() {
        // At least two players are needed; startImpl depends on this when it reads players.get(1).
        return getContext().getPlayers().size() > 1;
    }

    @Override
    public void startImpl() {
        logger.info("Initializing");

        table = new SnapTable(this);
        Pack<PlayingCard> pack = createPack(1, new StandardDeckOrder());
        pack.shuffle();

        int index = 0;

        List<? extends Player> players = getContext().getPlayers();
        // The piles must exist before dealing, because getPlayerPile looks them up by player.
        table.createPiles(players);


        // Registration comes before dealing so the pile change events the deal produces already
        // reach onPileChanged.
        getEventBus().register(this);
        getEventBus().post(new ServerHintMessage(ServerHintMessage.Hint.DEAL));

        // Cards go out one per player in list order, so with 3 players the cards reach players 0,
        // 1, 2, 0, 1, ... and the earlier players get one extra card when the pack does not divide
        // evenly.
        while (!pack.isEmpty()) {
            int nextIndex = index + 1;
            Player p = players.get(index % players.size());
            Pile pile = table.getPlayerPile(p);
            // Adding at index size() places each dealt card on top of that player's pile.
            pile.add(pile.size(), pack.deal());
            index = nextIndex;
        }
        // The player after the first listed one starts; getDealerId names the last listed player
        // as dealer.
        setState(new SnapState(players.get(1)));
        logger.info("Initialized");
    }

    @Override
    public UUID getDealerId() {
        List<? extends Player> players = getContext().getPlayers();
        // The last player in the list counts as dealer; an empty player list gives null.
        return players.isEmpty() ? null : players.get(players.size()-1).getId();
    }

    @Override
    public boolean setDealerId(UUID playerId, boolean dryRun) {
        // The dealer cannot be reassigned, so every request, dry run or not, reports failure.
        return false;
    }

    @Override
    public SnapTable getTable() {
        return table;
    }

    @Override
    protected void onQuit(Player player)
    {
        // If the quitting player holds the turn, nextTurn both checks for a winner and passes the
        // turn on; otherwise only the one-player-left win check is needed.
        if (getState().getCurrentPlayer().equals(player))
        {
            nextTurn();
        }
        else
        {
            List<Player> activePlayers = activePlayers();
            if (activePlayers.size() == 1)
            {
                activePlayers.get(0).win(this);
            }
        }
    }

    void nextTurn() {
        // Captured before the loop so the search can stop once it wraps back round to this player.
        Player currentPlayer = getState().getCurrentPlayer();
        checkIfPlayerHasLost(currentPlayer);
        List<? extends Player> players = getContext().getPlayers();
        Player nextPlayer = getState().getCurrentPlayer();
        // Steps forward in list order, wrapping with the modulo, and skips anyone not PLAYING;
        // e.g. with A, B, C, current A and B out, it tries B, then stops at C.
        do {
            int nextIndex = players.indexOf(nextPlayer) + 1;
            nextPlayer = players.get(nextIndex % players.size());
        } while (nextPlayer.getState() != PlayerState.PLAYING && nextPlayer != currentPlayer);
        // When the loop came back to the current player, no one else is playing and the turn is
        // left unchanged.
        if (nextPlayer != currentPlayer) {
            setState(new SnapState(nextPlayer));
        }
    }

    void checkIfPlayerHasLost(Player playerToCheck) {
        // A player whose face-down pile is empty has nothing left to turn over and loses.
        if (getTable().getPlayerPile(playerToCheck).isEmpty()) {
            playerToCheck.lose(this);
        }
        List<Player> activePlayers = activePlayers();
        // With one active player left, that player wins, every listed player receives the play
        // achievement, and any participants still active have their game ended.
        if (activePlayers.size() == 1) {
            activePlayers.get(0).win(this);
            for (Player p : getContext().getPlayers()) {
                CardOperation op = new PlayerAchievementChangeOperation(
                        p,
                        AchievementDTO.qualifiedName(
                                getName(),
                                SnapGameProvider.ACHIEVEMENT_PLAY_SNAP
                        )
                );
                try {
                    // A rejected award is logged and skipped, so one failure does not stop the
                    // rest or the end of the game.
                    getOperationProcessor().performOperation(null, this, op);
                } catch (OperationRejectedException ex) {
                    log.log(Level.WARNING, "Unable to award achievement", ex);
                }
            };
            for (Player p : getContext().getParticipants()) {
                if (Player.isActive.apply(p))
                {
                    p.endGame(this);
                }
            }
        }
    }

    @Override
    public List<CardActionInfo> getActionsImpl(Player player) {
        List<CardActionInfo> actions;
        // The table pseudo-player gets no actions; every other player is offered "Snap!", enabled
        // only when canSnap allows it.
        if (Player.isTable.apply(player)) {
            actions = Collections.emptyList();
        } else {
            actions = Collections.singletonList(new SimpleActionInfo("Snap!", canSnap(player), "snap", 1));
        }
        if (CheatMode.isCheatingEnabled())
        {
            // The list is copied first because the empty and singleton lists are immutable and add
            // would throw.
            actions = Lists.newArrayList(actions);
            actions.add(new SimpleActionInfo("FF >>", true, null, 100));
        }
        return actions;
    }

    @Override
    public CardAction createAction(Player player, Map<String, List<String>> params) {
        CardAction action;
        // The names here must match the labels offered by getActionsImpl; any other name throws
        // IllegalArgumentException.
        switch(CardActions.getName(params)) {
            case "Snap!":
                action = new SnapAction(player);
                break;
            case "FF >>":
                action = new FastForwardAction();
                break;
            default:
                throw new IllegalArgumentException("Invalid action " + CardActions.getName(params));
        }
        return action;
    }

    /**
     * Snapping needs at least two non-empty piles among all snap piles plus the pool; e.g. one
     * non-empty snap pile and an empty pool gives 1, so it is disabled.
     */
    private boolean canSnap(Player player) {
        boolean result = true;
        int nonEmptyPiles = 0;
        for (Player p : getContext().getPlayers()) {
            PileView pile = getTable().getSnapPile(p);
            if (!pile.isEmpty()) {
                nonEmptyPiles++;
            }
        }
        if (!getTable().getPoolPile().isEmpty()) {
            nonEmptyPiles++;
        }
        if (nonEmptyPiles <= 1 ) {
            result = false;
        }
        return result;
    }

    @Override
    public CardAction getPileAction(Pile pile, Player player) {
        PileView pileView = table.getPile(pile.getId());
        // Only PilePile views supply an action; clicks on any other pile get null.
        return pileView instanceof PilePile ? ((PilePile)pileView).getAction(player) : null;
    }

    @Override
    public CardAction createPileAction(Pile pile, Player player, String actionName) {
        CardAction action = getPileAction(pile, player);
        // The action is returned only if its name matches the requested one, so a stale or
        // mismatched request gets null.
        if (action == null || !action.getName().equals(actionName)) {
            action = null;
        }
        return action;
    }

    /**
     * Any pile change can alter canSnap and the pile actions, so the actions are rebuilt.
     */
    @Subscribe
    public void onPileChanged(PileChangedEvent e) {
        refreshPlayerActions();
    }

    @Subscribe
    public void onGameStateChanged(GameChangedEvent e) {
        refreshPlayerActions();
    }

    public SnapState getState() {
        return currentState;
    }

    protected void setState(SnapState newState)
    {
        SnapState oldState = currentState;
        // States compare by current player only, so a new state for the same player does nothing:
        // no turn flags change and no event is posted.
        if(!Objects.equal(newState, oldState))
        {
            if(oldState != null)
            {
                // The old player's turn flag is cleared before the new player's is set, so at most
                // one player is marked as having the turn.
                oldState.getCurrentPlayer().setMyTurn(this, false);
            }
            currentState = newState;
            newState.getCurrentPlayer().setMyTurn(this, true);
            // This event reaches onGameStateChanged, which refreshes every player's actions for
            // the new turn.
            getEventBus().post(new GameChangedEvent());
        }
    }

    @Override
    public URI getObjective(Map<String, Object> jspAttributesOut)
    {
        return GameMessageProviders.redirectUriFromMessage("snap/Objective.jsp");
    }

    @Override
    public String getWhatNext(Player player)
    {
        String text = Resources.getString("Snap.youCan");
        // Only the player whose turn it is is told to turn over a card; the snap hint is added for
        // everyone.
        if(player.equals(getState().getCurrentPlayer()))
        {
            text = text + Resources.getString("Snap.turnOverACard");
        }
        text = text + AbstractGame.htmlAndStylify(Resources.getString("Snap.snap"));
        text = AbstractGame.htmlAndStylify(text);
        return text;
    }

    @Override
    public List<SettingInfo<? extends Serializable>> getSettingInfos()
    {
        // The background setting defaults to "beize", takes its choices from the names in the
        // background store, and its predicate accepts an id only when it equals the game owner's
        // id.
        return Arrays.asList(new CardBackSettingInfo(),
                             new SettingInfo<>("background",
                                                Resources.getString("Generic.setting.background.label"),
                                                Resources.getString("Generic.setting.background.description"),
                                                String.class,
                                                "beize",
                                                ImmutableSet.copyOf(Iterables.transform(getContext().getBackgroundStore().getBackgrounds(), Names.getName)),
                                                true,
                                                false,
                                                Predicates.compose(Predicates.equalTo(getContext().getOwnerId()), Uuids.getId),
                                                0),
                             getDeckSettingInfo());
    }

    @Override
    public List<PartnerDTO> getPartners()
    {
        return Collections.emptyList();
    }

    @Override
    public List<UUID> getMessages(Player player)
    {
        // Players in any finished state (won, lost, drawn or ended) get the victory message; a
        // null or still-playing player gets none.
        if(player != null)
        {
            switch(player.getState())
            {
                case WON:
                case LOST:
                case DRAWN:
                case ENDED:
                    return Collections.singletonList(GameMessageDTO.VICTORY_MESSAGE_ID);
            }
        }
        return Collections.emptyList();
    }

    @Override
    public GameMessageDTO getMessage(UUID messageId, Player player, boolean mediaTypeHtml)
    {
        // The victory message is built here only for a finished player; any other id or player
        // state goes to the superclass.
        if(GameMessageDTO.VICTORY_MESSAGE_ID.equals(messageId))
        {
            if(player != null)
            {
                switch(player.getState())
                {
                    case WON:
                    case LOST:
                    case DRAWN:
                    case ENDED:
                        GameMessageDTO msg = new GameMessageDTO();
                        msg.setId(messageId);
                        msg.jspRedirect(GameMessageProviders.redirectUriFromMessage("Victory.jsp"),
                                        ImmutableMap.of("playerState", player.getState()));
                        return msg;
                }
            }
        }
        return super.getMessage(messageId, player, mediaTypeHtml);
    }

    @Override
    public void performMessageAction(UUID playerId, UUID messageId, Map<String, String[]> params)
    {
    }

    @Override
    public int getFlags()
    {
        return 0;
    }

    @Override
    public GameProvider getProvider()
    {
        // A new provider is returned on each call.
        return new SnapGameProvider();
    }

    @Override
    public boolean canSave()
    {
        return false;
    }
}
