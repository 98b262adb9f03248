/*
 * Base for card games that move through a chain of game states. Entering a state tells the event
 * bus, refreshes player actions and schedules that state's AI actions after a delay. State changes
 * can be queued with asyncSetState, and a newer queued change cancels an older one still waiting.
 * At the end of a deal, winGame records per-player deal stats and either keeps the match going or
 * settles it as a win, loss or draw for each player. It also wraps state help text in HTML with a
 * bundled stylesheet, forwards message handling to states that provide messages, and answers
 * partnership queries from getPartners.
 */
package com.prilarex.cards.impl.games;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteStreams;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.events.GameChangedEvent;
import com.prilarex.cards.api.events.PlayerBroadcastMessageEvent;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.api.games.GameMessageProvider;
import com.prilarex.cards.api.games.GameProvider;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.PlayerTurnChangeOperation;
import com.prilarex.cards.api.games.settings.SettingInfo;
import com.prilarex.cards.impl.SimpleActionInfo;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.rest.api.PartnerDTO;
import com.prilarex.utils.StandardCharsets;
import com.prilarex.utils.id.HasId;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractGame<T extends AbstractGame<T>> extends Game
{
    public static final String ACTION_NAME_COLLECT_CARDS = "Collect Cards";
    public static final String ACTION_NAME_DEAL = "Deal";
    public static final String ACTION_NAME_RESTART = "Restart";
    public static final String ACTION_NAME_UNDO = "Undo";
    public static final String ACTION_NAME_SHUFFLE = "Shuffle";
    public static final String ACTION_NAME_SORT_HAND = "Sort";
    public static final String ACTION_NAME_TURN_OVER = "Turn Over";
    public static final int OPERATION_INTERVAL_MS = 60;
    /**
     * The delay setState passes to setStateImpl before the new state's AI actions run.
     */
    public static final int AI_PLAYER_DELAY_MS = 1000;

    public static final int AI_PLAYER_LONG_DELAY_MS = 3000;
    private static final long serialVersionUID = 1L;
    public static final SimpleActionInfo ACTION_SORT_HAND = new SimpleActionInfo(ACTION_NAME_SORT_HAND, true, "sort", 1);
    public static final SimpleActionInfo ACTION_DEAL = new SimpleActionInfo(ACTION_NAME_DEAL, true, "deal", 1);
    public static final SimpleActionInfo ACTION_RESTART = new SimpleActionInfo(ACTION_NAME_RESTART, true, "restart", 2);
    public static final SimpleActionInfo ACTION_COLLECT_CARDS = new SimpleActionInfo(ACTION_NAME_COLLECT_CARDS, true, "restart", 2);
    public static final SettingInfo<Boolean> SETTING_ENABLE_SCORING = new SettingInfo<Boolean>("enable_scoring", Resources.getString("Setting.scoring.label"), Resources.getString("Setting.scoring.description"), Boolean.class, false, null, true, false);
    public static final SettingInfo<Boolean> SETTING_COUNT_MOVES = new SettingInfo<Boolean>("count_moves", Resources.getString("Setting.countMoves.label"), Resources.getString("Setting.countMoves.description"), Boolean.class, false, null, true, false);
    public static final SimpleActionInfo ACTION_UNDO = new SimpleActionInfo(ACTION_NAME_UNDO, true, "undo", 4);
    /**
     * Saved with the game and restored in postDeserialize. pendingState is transient, so a queued
     * change does not survive serialization.
     */
    private AbstractGameState<T> currentState;
    private transient AbstractGameState<T> pendingState;

    public AbstractGame(GameContext context)
    {
        super(context);
    }

    public void winGame(Player victor) throws OperationRejectedException
    {
        // The returned flag marks whether this was the last deal of the match.
        boolean lastDeal = getContext().incrementDealsPlayed();
        onPlayerWonDeal(victor);
        // A single-hand match skips the deal stats and settles the match at once with the given
        // victor; a null victor means a draw.
        if (getContext().getMatchType() != MatchType.SINGLE_HAND) {
            if (victor != null) {
                victor.increaseStat(null, this, "DEALS_WON", 1);
                for (Player player: getContext().getPlayers()) {
                    if (player != victor) {
                        player.increaseStat(null, this, "DEALS_LOST", 1);
                    }
                }
                String message = Resources.getString("Game.playerXHasWonTheHand", victor.getName());
                PlayerBroadcastMessageEvent event = new PlayerBroadcastMessageEvent(null, message);
                getEventBus().post(event);
            }
            else {
                for (Player player: getContext().getPlayers()) {
                    player.increaseStat(null, this, "DEALS_DRAWN", 1);
                }
            }
            // Operator precedence groups this as lastDeal || (POINTS_TARGET && (...)). Under
            // POINTS_TARGET with a threshold of 100, a victor whose MATCH_TOTAL is 100 or more
            // ends the match and 99 does not; a drawn deal also ends it. In every other case
            // enableReset runs and the match goes on.
            if (lastDeal || getContext().getMatchType() == MatchType.POINTS_TARGET
                    && (victor == null || !(getContext().getMatchThreshold() > victor.getStat("MATCH_TOTAL")))) {
                // The match winner is recomputed as the player with the highest MATCH_TOTAL. Only
                // a strictly greater score replaces the current pick, so ties go to the first
                // player met; totals of 40, 55 and 55 pick the second player. With at least one
                // player this yields a non-null victor, even after a drawn deal.
                int maxScore = Integer.MIN_VALUE;
                for (Player p : getContext().getPlayers()) {
                    int score = p.getStat("MATCH_TOTAL");
                    if (score > maxScore) {
                        victor = p;
                    }
                    maxScore = Math.max(maxScore, score);
                }
            }
            else {
                enableReset();
                return;
            }
        }
        winLoseOrDrawMatch(victor);
    }

    /**
     * Every player other than the victor loses, and a null victor makes every player draw.
     * Afterwards each active participant gets endGame, whether or not they played.
     */
    protected void winLoseOrDrawMatch(Player victor)
    {
        if (victor != null) {
            victor.win(this);
            for (Player player: getContext().getPlayers()) {
                if (player != victor) {
                    player.lose(this);
                }
            }
        }
        else {
            for (Player player: getContext().getPlayers()) {
                player.draw(this);
            }
        }
        for (Player nonPlayer: getContext().getParticipants()) {
            if (Player.isActive.apply(nonPlayer)) {
                nonPlayer.endGame(this);
            }
        }
    }

    public void postDeserialize(DeserializationContext context) throws PostDeserializationException
    {
        // The order is fixed: base game state first, then the table through the subclass hook,
        // then the current state if there is one.
        super.postDeserialize(context);
        postDeserializeTable(context);
        if (currentState != null) {
            currentState.postDeserialize(context);
        }
    }

    protected abstract void postDeserializeTable(DeserializationContext context) throws PostDeserializationException;

    public int validateMatchThreshold(MatchType matchType, int threshold)
    {
        // FIXED_DEALS clamps the threshold to 2..20 and every other type to 20..500. Examples:
        // FIXED_DEALS with 1 gives 2 and with 30 gives 20; another type with 10 gives 20 and with
        // 600 gives 500.
        return matchType == MatchType.FIXED_DEALS ? Math.min(Math.max(2, threshold), 20) : Math.min(Math.max(20, threshold), 500);
    }

    public void asyncSetState(final AbstractGameState<T> newState, final int doAiDelayMs)
    {
        // Marking newState as pending before queueing lets setStateImpl tell which queued change
        // is newest. If asyncSetState(A) and then asyncSetState(B) are called before the idle task
        // runs, A's task sees B pending and returns, and only B is applied.
        pendingState = newState;
        submitIdle(new Runnable() {

            @Override
            public void run()
            {
                try {
                    setStateImpl(newState, doAiDelayMs);
                }
                catch (OperationRejectedException ex) {
                    // A rejected change is logged as a warning and not passed on to the idle
                    // executor.
                    Logger.getLogger(AbstractGame.class.getName()).log(Level.WARNING, "Unable to change game state", ex);
                }
            }

            @Override
            public String toString()
            {
                return "Change game state to " + newState.getClass().getName();
            }
        });
    }

    public void setStateImpl(AbstractGameState<T> newState, int doAiDelayMs) throws OperationRejectedException
    {
        // A direct call also stops here while a different state is pending, so setState is dropped
        // while an asyncSetState is outstanding.
        if (pendingState != null && pendingState != newState) {
            log.info("State change cancelled.");
            return;
        }
        pendingState = null;
        log.log(Level.INFO, "Changing state from {0} to {1}", new Object[]{currentState, newState});
        // exit runs while currentState still points at the old state, and enter runs after it
        // points at the new one. Only then are listeners told, actions refreshed and AI actions
        // scheduled.
        if (currentState != null) {
            ((AbstractGameState) currentState).exit(this);
        }
        this.currentState = newState;
        ((AbstractGameState) newState).enter(this);
        getEventBus().post(new GameChangedEvent());
        refreshPlayerActions();
        schedule(new DoAIActions(newState, this), doAiDelayMs);
    }

    public void setState(AbstractGameState<T> newState) throws OperationRejectedException
    {
        // A state of the same class as the current one is ignored, even when it is a different
        // instance.
        if (currentState == null || !newState.getClass().equals(currentState.getClass())) {
            setStateImpl(newState, AI_PLAYER_DELAY_MS);
        }
    }

    public AbstractGameState<T> getState()
    {
        return currentState;
    }

    @Override
    public boolean setDealerId(UUID playerId, boolean dryRun) throws OperationException
    {
        return false;
    }

    /**
     * Called by winGame when the match continues after a deal; does nothing here.
     */
    protected void enableReset() throws OperationRejectedException
    {
    }

    /**
     * Called by winGame at the end of every deal, before any stats are recorded, with null for a
     * drawn deal; does nothing here.
     */
    protected void onPlayerWonDeal(Player winner)
    {
    }

    public String getWhatNext(Player player)
    {
        AbstractGameState<T> state = getState();
        // Null before any state has been set.
        return state == null ? null : htmlAndStylify(state.getWhatNext(player));
    }

    public GameMessageDTO getMessage(UUID messageId, Player player, boolean mediaTypeHtml)
    {
        // Message queries go to the current state only when it implements GameMessageProvider;
        // otherwise the result is null, an empty list or no action.
        return getState() instanceof GameMessageProvider ? ((GameMessageProvider) getState()).getMessage(messageId, player, mediaTypeHtml) : null;
    }

    public List<UUID> getMessages(Player player)
    {
        return getState() instanceof GameMessageProvider ? ((GameMessageProvider) getState()).getMessages(player) : Collections.<UUID>emptyList();
    }

    @Override
    public void performMessageAction(UUID playerId, UUID messageId, Map<String, String[]> params) throws OperationRejectedException
    {
        if (getState() instanceof GameMessageProvider) {
            ((GameMessageProvider) getState()).performMessageAction(playerId, messageId, params);
        }
    }

    public static String htmlAndStylify(String html)
    {
        final String css;
        // The stylesheet is read from the class path next to AbstractGame on every call; an
        // IOException becomes an unchecked RuntimeException.
        try (InputStream cssStream = AbstractGame.class.getResourceAsStream("help.css")) {
            css = new String(ByteStreams.toByteArray(cssStream),
                    StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            throw new RuntimeException("Couldn't find the CSS");
        }
        return "<html><head><style>" + css + "</style></head><body>" + html + "</body></html>";
    }

    public static String htmlify(String html)
    {
        return "<html><body>" + html + "</body></html>";
    }

    public List<SettingInfo<? extends Serializable>> getSettingInfos()
    {
        // Matches any HasId whose id equals the context's owner id; it is passed to the background
        // setting.
        Predicate<HasId> isOwner = Predicates.compose(Predicates.equalTo(getContext().getOwnerId()), Uuids.getId);
        // Returns three settings in a fixed order. The background setting offers the names of the
        // backgrounds in the context's store and has a fixed default name.
        return Arrays.<SettingInfo<? extends Serializable>>asList(
                new CardBackSettingInfo(),
                new SettingInfo<String>("background",
                        Resources.getString("Generic.setting.background.label"),
                        Resources.getString("Generic.setting.background.description"),
                        String.class,
                        "beize",
                        ImmutableSet.copyOf(Iterables.transform(getContext().getBackgroundStore().getBackgrounds(), Names.getName)), true, false, isOwner, 0),
                getDeckSettingInfo()
        );
    }

    public CardAction createPileAction(Pile pile, Player player, String actionName)
    {
        // Returns the pile's default action only when its name equals actionName exactly;
        // otherwise, or when there is no default, it returns null.
        CardAction defaultAction = getPileAction(pile, player);
        if (defaultAction == null || !defaultAction.getName().equals(actionName)) {
            defaultAction = null;
        }
        return defaultAction;
    }

    public Iterable<Player> getOtherPartnerPlayers(Player player)
    {
        Iterable<Player> others;
        Optional<String> partnership = getPartnership(player);
        if (!partnership.isPresent()) {
            others = Collections.<Player>emptyList();
        }
        else {
            // find the other members of the player's partnership:
            Iterable<PartnerDTO> partners = Iterables.filter(getPartners(), Predicates.and(Names.withName(partnership.get()), Predicates.not(Predicates.compose(Predicates.equalTo(player.getId()), PartnerDTO.getPlayerId))));
            // Each partner with the player's partnership name, other than the player, is resolved
            // through getPlayer in the order getPartners lists them.
            ImmutableList.Builder<Player> players = ImmutableList.builder();
            for (PartnerDTO partner: partners) {
                players.add(getPlayer(partner.getPlayerId()));
            }
            others = players.build();
        }
        return others;
    }

    @Override
    public List<PartnerDTO> getPartners()
    {
        // With this empty list, getPartner and getPartnership return absent and
        // getOtherPartnerPlayers returns an empty list unless this method is overridden.
        return Collections.emptyList();
    }

    public Optional<PartnerDTO> getPartner(Player player)
    {
        return Iterables.tryFind(getPartners(), Predicates.compose(Predicates.equalTo(player.getId()), PartnerDTO.getPlayerId));
    }

    public Optional<String> getPartnership(Player p)
    {
        Optional<PartnerDTO> partnership = Iterables.tryFind(getPartners(), Predicates.compose(Predicates.equalTo(p.getId()), PartnerDTO.getPlayerId));
        return partnership.transform(Names.getName);
    }

    public int getFlags()
    {
        // 0 for a single-hand match and 1 for any other match type.
        return getContext().getMatchType() == MatchType.SINGLE_HAND ? 0 : 1;
    }

    public GameProvider getProvider()
    {
        // A new loader is built on every call using the game class's loader. Iterables.find throws
        // NoSuchElementException when no provider has this game's name.
        ServiceLoader<GameProvider> loader = ServiceLoader.load(GameProvider.class, getClass().getClassLoader());
        GameProvider provider = Iterables.find(loader, Names.withName(getName()));
        return provider;
    }

    @Override
    public boolean canSave()
    {
        // Saving is allowed only for a game whose provider's minimum is one player and that has
        // exactly one player.
        return getProvider().getMinPlayers() == 1 && Iterables.size(getContext().getPlayers()) == 1;
    }

    /**
     * Exactly the active player whose id matches gets the turn, and all others are cleared. An
     * unknown id clears every turn. The players' actions are refreshed once the change is told.
     */
    public void setCurrentTurn(UUID playerId)
    {
        getEventBus().register(new PlayerTurnChangeOperation.ActionRefresher(this));
        for (Player p: getActivePlayers()) {
            p.setMyTurn(this, p.getId().equals(playerId));
        }
    }

    /**
     * Runs the AI actions of the state it was created with, not whatever getState returns when it
     * runs. An OperationException is logged at SEVERE and goes no further.
     */
    private static class DoAIActions<T extends AbstractGame<?>> implements Serializable, Runnable
    {
        private static final long serialVersionUID = 1L;
        private final AbstractGameState<T> newState;
        private final T game;

        public DoAIActions(AbstractGameState<T> newState, T game)
        {
            this.newState = newState;
            this.game = game;
        }

        public void run()
        {
            try {
                newState.doAIActions(game);
            }
            catch (OperationException ex) {
                log.log(Level.SEVERE, "Unable to perform operation.", ex);
            }
        }
    }
}
