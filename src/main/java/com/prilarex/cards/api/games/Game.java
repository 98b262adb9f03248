/*
 * Holds the shared state of one card game (named settings, partnerships and a per-game event bus
 * and idle executor) and the common logic that concrete games build on through the abstract
 * methods. A GameContext supplies the players, executor and asset stores; init builds the
 * transient helpers from it both at construction and in postDeserialize. Player requests become
 * CardActions that run against this game, and ids are resolved to tables, players, partnerships,
 * piles or hands through getTarget. Changing a setting with putSetting validates it, stores it,
 * runs its change hook and posts a GameSettingChangedMessage; changing the deck rebuilds every
 * visible card from a fresh pack.
 */
package com.prilarex.cards.api.games;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Deck;
import com.prilarex.cards.api.DeckSpecification;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.api.Persistable;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.events.PlayerBroadcastMessageEvent;
import com.prilarex.cards.api.games.settings.SettingInfo;
import com.prilarex.cards.assets.cardbacks.CardBackStore;
import com.prilarex.cards.assets.decks.DeckStore;
import com.prilarex.cards.impl.TableView;
import com.prilarex.cards.impl.games.AbstractGame;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.AssetDTO;
import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.cards.rest.api.CardOrientation;
import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.cards.rest.api.LayoutInfoDTO;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.rest.api.PartnerDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.cards.rest.api.actions.ActionDTO;
import com.prilarex.cards.websocket.api.GameSettingChangedMessage;
import com.prilarex.utils.EventBuses;
import com.prilarex.utils.Pair;
import com.prilarex.utils.executors.LoggingRunnable;
import com.prilarex.utils.executors.PriorityExecutor;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.state.Context;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationProcessor;
import com.prilarex.utils.state.OperationRejectedException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.net.URI;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores the state of a game, and controls transitions between different state types within the
 * game.
 */
public abstract class Game implements Persistable, GameMessageProvider, Context<OperationTarget> {
    protected static final Logger log = Logger.getLogger(AbstractGame.class.getName());

    /** Priority level for event bus work. */
    public static final int PRIORITY_EVENTBUS = 0;

    /** Default priority level for tasks submitted to the idle executor. */
    public static final int PRIORITY_IDLE = 10;

    /** Priority level for serializing a game state. */
    public static final int PRIORITY_SERIALIZATION = 20;
    public static final String ACTION_PARAM_NAME = "name";
    public static final String PILE_DISCARD = "Discard";
    public static final String PILE_HAND = "Hand";
    public static final String PILE_STOCK = "Stock";
    public static final String PILE_TRICK = "Trick";
    /**
     * Shared pile that getPileOrHand returns for the dealer id when no table pile or hand matches.
     */
    public static final Pile DEALER_PILE = new DealerPile();

    private static final long serialVersionUID = 1L;

    /**
     * The transient fields are not serialized and are rebuilt by init from the context after
     * deserialization.
     */
    private transient GameContext context;

    private transient OperationProcessor<OperationTarget, Game> operationProcessor;

    private transient DeckSettingInfo deckSettingInfo;

    private transient EventBus eventBus;

    private transient PriorityExecutor idleExecutor;

    /**
     * Partnerships keyed by their name, so adding a second partnership with the same name replaces
     * the first.
     */
    private HashMap<String, Partnership> partnerships;

    /**
     * Explicitly set setting values keyed by setting name; a missing entry means getSetting falls
     * back to the SettingInfo default.
     */
    private HashMap<String, Serializable> settings;

    protected Game(final GameContext context) {
        init(context);
    }

    /**
     * The null checks keep the serialized settings and partnerships when called from
     * postDeserialize, while a freshly constructed game gets empty maps. The event bus is created
     * on the idle executor, so its work shares that executor's priority queue.
     */
    private void init(final GameContext context) {
        if (settings == null) settings = Maps.newHashMap();
        if (partnerships == null) partnerships = Maps.newHashMap();
        this.context = context;
        operationProcessor = new OperationProcessor<OperationTarget, Game>();
        idleExecutor = new PriorityExecutor(context.getExecutor());
        eventBus = context.createEventBus(idleExecutor);
    }

    public static EventBus defaultEventBus(final Executor executor) {
        return new AsyncEventBus(executor, EventBuses.subscriberExceptionHandler);
    }

    @Override
    public GameMessageDTO getMessage(final UUID messageId, final Player player, final boolean mediaTypeHtml) {
        return null;
    }

    @Override
    public void postDeserialize(final DeserializationContext context) throws PostDeserializationException {
        // The transient helpers must exist before players re-enter, since they receive this game's
        // event bus through the context set on the next line.
        init(context.getGameContext());
        context.setEventBus(eventBus);
        // The players come back before the table and the state, whose re-entry may set the turn.
        for (Player player : context.getGameContext().getParticipants())
            player.postDeserialize(context);
    }

    /**
     * Every participant is marked as playing in this game before the subclass's startImpl runs, so
     * startImpl sees them already in play.
     */
    public final void start() throws OperationRejectedException {
        for (final Player p : getContext().getParticipants()) {
            p.setPlaying(this);
        }
        startImpl();
    }

    public String getWhatNext(final Player player) {
        return null;
    }

    public URI getObjective(final Map<String, Object> jspAttributesOut) {
        return null;
    }

    /**
     * Returns the operation processor containing the current operation on the game.
     */
    public OperationProcessor<OperationTarget, Game> getOperationProcessor() {
        return operationProcessor;
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    public GameContext getContext() {
        return context;
    }

    /**
     * Requests the game to carry out a given action. The action itself is encapsulated by an object
     * carrying the logic to perform the action, and the result of a given action is carried over to the
     * action response.
     *
     * @throws OperationRejectedException
     */
    public ActionResponse execute(final UUID principalId, final CardAction action) throws OperationRejectedException {
        // The action object holds the logic; the game only passes itself and the requesting
        // principal id to it.
        return action.execute(principalId, this);
    }

    public final List<? extends CardActionInfo> getActions(final Player player) {
        // AI players are never offered actions; others get the list last stored on them by
        // refreshPlayerActions.
        return player.isAIPlayer() ? Collections.<CardActionInfo>emptyList() : player.getActions();
    }

    /**
     * Builds a new list of players whose state is exactly PLAYING, unlike getActivePlayers, which
     * uses the Player.isActive predicate.
     */
    protected final List<Player> activePlayers() {
        final List<Player> playersLeft = Lists.newArrayList();
        for (final Player p : getContext().getPlayers()) {
            if (p.getState() == PlayerState.PLAYING) {
                playersLeft.add(p);
            }
        }
        return playersLeft;
    }

    /**
     * Recomputes each active participant's action list through the subclass's getActionsImpl and
     * stores it on the player.
     */
    public final void refreshPlayerActions() {
        for (final Player p : Iterables.filter(getContext().getParticipants(), Player.isActive)) {
            final List<? extends CardActionInfo> newActions = getActionsImpl(p);
            p.setActions(this, newActions);
        }
    }

    public CardAction createAction(final Player player, final ActionDTO action) {
        return createAction(player, action.getName());
    }

    public final CardAction createAction(final Player player, final String actionName) {
        // Wraps a single action name as the one-element list under the "name" key, so every
        // overload ends in the map-based createAction.
        return createAction(player, ImmutableMap.of(ACTION_PARAM_NAME, (List<String>)Collections.singletonList(actionName)));
    }

    abstract public CardAction createAction(Player player, final Map<String, List<String>> actions);
    abstract public CardAction createPileAction(Pile pile, Player player, String actionName);
    abstract public String getName();
    abstract protected List<? extends CardActionInfo> getActionsImpl(Player player);
    abstract public boolean canStart();
    abstract public boolean canSave();
    abstract public GameProvider getProvider();
    abstract public TableView getTable();
    abstract public List<PartnerDTO> getPartners();
    abstract public UUID getDealerId();
    abstract public boolean setDealerId(final UUID dealerId, boolean dryRun) throws OperationException;
    abstract public int getFlags();
    abstract protected void startImpl() throws OperationRejectedException;
    abstract public List<SettingInfo<? extends Serializable>> getSettingInfos();

    public Iterable<Partnership> getPartnerships() {
        return partnerships.values();
    }

    /**
     * Returns a lazy view: it filters getPartners by the partnership's name and maps each entry to
     * a player with getPlayer, which yields null for an id not among the context's players.
     */
    public final Iterable<Player> getPlayers(final Partnership partnership) {
        final Function<PartnerDTO, Player> partnerToPlayer = new Function<PartnerDTO, Player>() {
            @Override
            public Player apply(final PartnerDTO f) {
                assert f != null;
                return getPlayer(f.getPlayerId());
            }
        };
        return Iterables.transform(Iterables.filter(getPartners(), Names.<PartnerDTO>withName(partnership.getName())), partnerToPlayer);
    }

    public Partnership getPartnership(final String name) {
        return partnerships.get(name);
    }

    protected void addPartnership(final Partnership p) {
        partnerships.put(p.getName(), p);
    }

    protected void removePartnership(final Partnership p) {
        partnerships.remove(p.getName());
    }

    public void broadcastMessage(final String message) {
        eventBus.post(new PlayerBroadcastMessageEvent(null, message));
    }

    public void broadcastMessage(final PlayerBroadcastMessageEvent msg) {
        eventBus.post(msg);
    }

    public void sendMessage(final Player sourcePlayer, final String message) {
        eventBus.post(new PlayerBroadcastMessageEvent(sourcePlayer, message));
    }

    /**
     * A playing player announces the quit, is marked quit and triggers the onQuit hook; if that
     * player is the owner, they also leave the context. A player in any state other than PLAYING
     * or QUIT just leaves, and an already quit player causes nothing.
     */
    public void quit(final Player player) throws OperationException {
        if (player.getState() == PlayerState.PLAYING) {
            sendMessage(player, Resources.getString("Game.quitMessage"));
            player.quit(this);
            onQuit(player);
            if (player.getId().equals(context.getOwnerId())) {
                getContext().leave(player);
            }
        } else if (player.getState() != PlayerState.QUIT) {
            getContext().leave(player);
        }

    }

    /**
     * Hook called after a playing player quits; it does nothing by default.
     */
    protected void onQuit(final Player player) {

    }

    abstract public CardAction getPileAction(Pile pile, Player player);

    /**
     * Builds a converter for piles on the table; the cards are copied into a new list because
     * Lists.transform is only a view. The pile action name is null when the game offers no action
     * for that pile and player.
     */
    public Function<TablePile, PileDTO> toTablePileDTO(final Player player) {
        return new Function<TablePile, PileDTO>() {
                @Override
                public PileDTO apply(final TablePile p) {
                    assert p != null;
                    List<CardDTO> cards = Lists.newArrayList(Lists.transform(
                            p.getView(),
                            Cards.toCardDTO()));
                    CardAction pileAction = getPileAction(p, player);
                    final PileDTO pileDTO = new PileDTO(
                            p.getId(),
                            p.getSeqNo().toString(),
                            p.getName(),
                            cards,
                            pileAction == null ? null : pileAction.getName(),
                            p.getOrientation(),
                            p.getCardOrientation()
                    );
                    // Table piles carry their position and preferred size so the client can lay
                    // them out.
                    final LayoutInfoDTO layoutInfoDTO = new LayoutInfoDTO();
                    layoutInfoDTO.setPileX(p.getPos().getX());
                    layoutInfoDTO.setPileY(p.getPos().getY());
                    layoutInfoDTO.setPreferredSize(p.getPreferredSize());
                    pileDTO.setLayoutInfo(layoutInfoDTO);
                    return pileDTO;
                }
            };
    }

    /**
     * Converter for piles that have no table position, such as hands; orientation is fixed at EAST
     * and VERTICAL and no layout info is attached.
     */
    public Function<Pile, PileDTO> toPileDTO(final Player player) {
        return new Function<Pile, PileDTO>() {
            @Override
            public PileDTO apply(final Pile p) {
                assert p != null;
                List<CardDTO> cards = Lists.newArrayList(Lists.transform(
                        p.getView(),
                        Cards.toCardDTO()));
                CardAction pileAction = getPileAction(p, player);
                final PileDTO pileDTO = new PileDTO(
                        p.getId(),
                        p.getSeqNo().toString(),
                        p.getName(),
                        cards,
                        pileAction == null ? null : pileAction.getName(),
                        PileOrientation.EAST,
                        CardOrientation.VERTICAL
                );
                return pileDTO;
            }
        };
    }

    public Iterable<Hand> getHands() {
        return Iterables.transform(context.getPlayers(), Player.getHand);
    }

    /**
     * Looks up the id first among table piles, then among the players' hands, then against the
     * dealer id; it returns null when none match.
     */
    public Pile getPileOrHand(final UUID id) {
        Pile pile = getTable().getPile(id);
        if (pile == null) {
            pile = Iterables.tryFind(getHands(), Uuids.withId(id)).orNull();
            if (pile == null) {
                if (PileDTO.PILE_DEALER.equals(id)) {
                    pile = DEALER_PILE;
                }
            }
        }
        return pile;
    }

    @Override
    public OperationTarget getTarget(final UUID id) {
        OperationTarget table;
        if (id != null) {
            if (getTable() != null && getTable().getId().equals(id)) {
                table = getTable();
            } else {
                table = getParticipant(id);
                if (table == null) {
                    Optional<Partnership> partnership = Iterables.tryFind(getPartnerships(), Uuids.withId(id));
                    if (partnership.isPresent()) {
                        table = partnership.get();
                    } else {
                        // otherwise an object on the table, or a pile or hand
                        final OperationTarget gameObject = getTable().getGameObject(id);
                        table = gameObject == null ? getPileOrHand(id) : gameObject;
                    }
                }
            }
        } else {
            table = null;
        }
        return table;
    }

    public final Player getParticipant(final UUID id) {
        return Iterables.tryFind(getContext().getParticipants(), Uuids.withId(id)).orNull();
    }

    public final Player getPlayer(final UUID id) {
        return Iterables.tryFind(getContext().getPlayers(), Uuids.withId(id)).orNull();
    }

    /**
     * Returns the players of the game that are still active.
     */
    public Iterable<? extends Player> getActivePlayers() {
        return Iterables.filter(getContext().getPlayers(), Player.isActive);
    }

    /**
     * The context's threshold is passed through validateMatchThreshold, which by default returns
     * it unchanged.
     */
    public int getDefaultMatchThreshold(final MatchType matchType) {
        return validateMatchThreshold(matchType, context.getMatchThreshold());
    }

    public int validateMatchThreshold(final MatchType matchType, final int threshold) {
        return threshold;
    }


    /**
     * Adapts a RunnableOperation, whose run can throw OperationException, to a Runnable for the
     * executor; such an exception is logged as a warning and not rethrown. It is Serializable as
     * well.
     */
    private static class RunnableOperationWrapper implements Serializable, Runnable {
        private static final long serialVersionUID = 1L;
        private final RunnableOperation op;

        public RunnableOperationWrapper(final RunnableOperation op) {
            this.op = op;
        }

        @Override
        public void run() {
            try {
                op.run();
            } catch (OperationException e) {
                log.log(Level.WARNING, "Uncaught OperationException during execution.", e);
            }
        }
    }

    /**
     * Iterables.find throws NoSuchElementException when no active player reports that it is their
     * turn.
     */
    public Player getCurrentPlayer() {
        return Iterables.find(getActivePlayers(),
                new Predicate<Player>() {
                    @Override
                    public boolean apply(final Player t) {
                        assert t != null;
                        return t.isMyTurn();
                    }
                });
    }

    @SuppressWarnings("unchecked")
    public <T extends Serializable> T getSetting(final SettingInfo<T> info) {
        Serializable value = settings.get(info.getName());
        return value == null ? info.getDefaultValue() : (T)value;
    }

    @SuppressWarnings("unchecked")
    public <T extends Serializable> T getSetting(final String name) {
        // Iterables.find throws NoSuchElementException when no SettingInfo from getSettingInfos
        // has this name.
        SettingInfo<T> info = (SettingInfo<T>) Iterables.find(getSettingInfos(), Names.<SettingInfo<? extends Serializable>>withName(name));
        return getSetting(info);
    }

    public <T extends Serializable> T putSetting(final String name, final T newValue) {
        return putSetting(name, newValue, true);
    }

    @SuppressFBWarnings ("BC_UNCONFIRMED_CAST")
    public <T extends Serializable> T putSetting(final String name, final T newValue, final boolean enforceChecks) {
        GameSettingChangedMessage msg = new GameSettingChangedMessage();
        msg.setSettingName(name);

        SettingInfo info = Iterables.find(getSettingInfos(), Names.<SettingInfo<? extends Serializable>>withName(name));
        Pair<Boolean, String> allowed;
        if (enforceChecks) {
            allowed = info.valueIsAllowed(this, newValue);
        } else {
            allowed = Pair.<Boolean,String>of(true, null);
        }
        if (allowed.first) {
            // Only Integer, Boolean, enum and String setting types fill a value into the message;
            // for any other type it carries just the name.
            if (Integer.class.equals(info.type)) {
                msg.setIntValue((Integer)newValue);
            } else if (Boolean.class.equals(info.type)) {
                msg.setBooleanValue((Boolean)newValue);
            } else if (Enum.class.isAssignableFrom(info.type)) {
                msg.setStringValue(((Enum<?>)newValue).name());
            } else if (String.class.isAssignableFrom(info.type)) {
                msg.setStringValue((String)newValue);
            }
            // The value is stored before onSettingChanged runs, so the hook and anything it calls
            // read the new value through getSetting.
            Object oldValue = settings.put(name, newValue);
            // Storing an equal value posts no message and skips the change hook. For example,
            // putting "deck" to the name it already holds only returns that same name.
            if (!Objects.equal(oldValue, newValue)) {
                info.onSettingChanged(this, (T)oldValue, newValue);
                getEventBus().post(msg);
            }

            return (T)oldValue;
        } else {
            throw new IllegalArgumentException(allowed.second);
        }
    }

    public boolean isUndoing() {
        return false;
    }

    public void schedule(final Runnable runnable, final int delayMs) {
        // The task is wrapped in LoggingRunnable and runs once after delayMs milliseconds on the
        // context's executor.
        getContext().getExecutor().schedule(new LoggingRunnable(runnable), delayMs, TimeUnit.MILLISECONDS);
    }

    public void schedule(final RunnableOperation runnable, final int delayMs) {
        schedule(new RunnableOperationWrapper(runnable), delayMs);
    }

    public void submit(final Runnable runnable) {
        getContext().getExecutor().submit(new LoggingRunnable(runnable));
    }

    public void submitIdle(final Runnable runnable) {
        // Plain runnables always go to the idle executor at PRIORITY_IDLE.
        idleExecutor.postCommand(new LoggingRunnable(runnable), PRIORITY_IDLE);
    }

    public <T> Future<T> submitIdle(final Callable<T> callable, final int priority) {
        // The FutureTask is posted without LoggingRunnable; any exception from the callable
        // surfaces through Future.get instead.
        RunnableFuture<T> result = new FutureTask<T>(callable);
        idleExecutor.postCommand(result, priority);
        return result;
    }

    /**
     * The returned specification computes its cards on each call from the current table piles and
     * active players' hands, turned face up so that face-down cards compare equal to their face-up
     * forms.
     */
    public DeckSpecification currentDeckSpecification() {
        return new DeckSpecification() {
            @Override
            public Multiset<Card> getCards() {
                // Collecting into a set first means two copies of the same card count only once in
                // the returned multiset.
                final ImmutableSet.Builder<Card> builder = ImmutableSet.builder();
                if (getTable() != null) {
                    for (Pile p: getTable().getAllPiles()) {
                        builder.addAll(Iterables.transform(p.getView(), Cards.faceUp));
                    }
                }
                for (Player p: getActivePlayers()) {
                    builder.addAll(Iterables.transform(p.getHand().getView(), Cards.faceUp));
                }
                return ImmutableMultiset.copyOf(builder.build());
            }
        };
    }

    /**
     * Builds a fresh pack and indexes its cards by themselves, so each old face-up card can be
     * matched to an equal new card, then rewrites every table pile and every active player's hand.
     */
    private void changeDecks(final String deckName) throws OperationRejectedException {
        Pack<Card> pack = createPack();
        ListMultimap<Card, Card> cards = ArrayListMultimap.create();
        for (Card c : pack) {
            cards.put(c, c);
        }
        if (getTable() != null) {
            for (Pile pile : getTable().getAllPiles()) {
                changePile(cards, pile);
            }
        }
        for (Player p : getActivePlayers()) {
            changePile(cards, p.getHand());
        }
    }

    private void changePile(final ListMultimap<Card, Card> cards, final Pile pile) throws OperationRejectedException {
        if (!pile.isEmpty()) {
            // The expression covers the whole pile, from index 0 up to its size, so the operation
            // replaces every card in it.
            CardExpression.Builder exprBuilder = new CardExpression.Builder().withSourcePile(pile).withStartIndex(0).withAfterEndIndex(pile.size());
            List<Card> newCards = Lists.newArrayList();
            for (Card oldCard: pile.getView()) {
                Card oldCardFaceUp = Cards.faceUp(oldCard);
                boolean isFaceUp;
                // Cards.faceUp is taken to return the same instance for a card that is already
                // face up, and that identity test decides whether the replacement must be turned
                // face down.
                if (oldCard == oldCardFaceUp) {
                    isFaceUp = true;
                } else {
                    isFaceUp = false;
                }
                // Each old card consumes one equal card from the new pack. If the pack holds fewer
                // copies than the piles, remove(0) on the empty list throws
                // IndexOutOfBoundsException.
                Card newCardFaceUp = cards.get(oldCardFaceUp).remove(0);
                // The replacement keeps the old card's facing, offset and rotation, so only its
                // asset changes.
                newCards.add((isFaceUp ? newCardFaceUp : Cards.faceDown(newCardFaceUp)).
                        withOffset(oldCard.getOffsetX(), oldCard.getOffsetY()).
                        withRotation(oldCard.getRotation()));
            }
            // The change runs through the operation processor with no principal, and a rejection
            // stops the swap at this pile, leaving earlier piles already changed.
            getOperationProcessor().performOperation(
                    null, this, new CardAssetChangeOperation(exprBuilder.withCards(newCards).build(), pile));
        }
    }

    /**
     * Card backs come from the deck named by the deck setting and are chosen by that deck's form
     * factor; an unknown deck yields an empty list.
     */
    private Iterable<? extends AssetDTO> availableCardBacks() {
        String deckName = getSetting(getDeckSettingInfo());
        DeckStore deckStore = getContext().getDeckStore();
        Optional<Deck<Card>> deck = deckStore.getDeck(deckName);
        List<? extends AssetDTO> cardBacks;
        if (deck.isPresent()) {
            CardBackStore cardBackStore = getContext().getCardBackStore();
            cardBacks = cardBackStore.getCardBacks(deck.get().getFormFactor());
        } else {
            cardBacks = Collections.emptyList();
        }
        return cardBacks;
    }

    /**
     * Created lazily because the field is transient, so a deserialized game gets a new instance on
     * first use.
     */
    protected DeckSettingInfo getDeckSettingInfo() {
        if (deckSettingInfo == null) {
            deckSettingInfo = new DeckSettingInfo();
        }
        return deckSettingInfo;
    }

    protected <T extends Card> Pack<T> createPack() {
        // One deck, no sort order, and the provider's deck specification.
        return createPack(1, null);
    }

    public <T extends Card> Pack<T> createPack(final int nDecks, final Comparator<? super T> sortOrder) {
        return createPack(nDecks, sortOrder, getProvider().getDeckSpecification());
    }

    @SuppressWarnings("unchecked")
    public <T extends Card> Pack<T> createPack(final int nDecks, final Comparator<? super T> sortOrder, final DeckSpecification spec) {
        // The deck named by the setting is used when the store knows it; otherwise the "deck"
        // SettingInfo's default is looked up instead.
        String deckName = getSetting("deck");

        Optional<Deck<Card>> deck = getContext().getDeckStore().getDeck(deckName);
        if (!deck.isPresent()) {
            SettingInfo<String> deckSetting = (SettingInfo<String>) Iterables.find(getSettingInfos(), Names.<SettingInfo<? extends Serializable>>withName("deck"));
            deck = getContext().getDeckStore().getDeck(deckSetting.getDefaultValue());
            assert deck.isPresent();
        }

        Pack<T> pack = deck.get().createPack(nDecks, spec, sortOrder);
        return pack;
    }

    /**
     * Returns true when every participant has reached a terminal state, and also when there are no
     * participants.
     */
    public boolean isGameFinished() {
        // all must be either won, quit, ended, drawn or lost
        boolean finished = true;
        for (final Player p : getContext().getParticipants()) {
            switch (p.getState()) {
                case WON:
                case QUIT:
                case ENDED:
                case DRAWN:
                case LOST:
                    break;
                default:
                    finished = false;
                    break;

            }
            if (!finished) {
                break;
            }
        }
        return finished;
    }

    /* ====================================================================================
     * Inner classes.
     * ==================================================================================== */

    public class DeckSettingInfo extends SettingInfo<String> {

        /**
         * Defines the "deck" setting as a String. Its predicate applies Uuids.getId and compares
         * the result with the context owner's id.
         */
        public DeckSettingInfo(final String defaultValue) {
            super("deck",
                    Resources.getString("Generic.setting.deck.label"),
                    Resources.getString("Generic.setting.deck.description"),
                    String.class,
                    defaultValue,
                    null,
                    true,
                    false,
                    Predicates.compose(Predicates.equalTo(getContext().getOwnerId()), Uuids.getId),
                    640);
        }

        /**
         * Takes its default deck name from the game's provider.
         */
        DeckSettingInfo() {
            this(getProvider().getDefaultDeck());
        }

        @Override
        public Pair<Boolean, String> valueIsAllowed(final Game game, final String newValue) {
            Deck<Card> newDeck = getContext().getDeckStore().getDeck(newValue).orNull();
            if (newDeck == null) {
                return Pair.<Boolean, String>of(false, null);
            } else {
                DeckSpecification spec = getProvider().getDeckSpecification();
                return Pair.<Boolean, String>of(
                    spec.satisfiedBy(newDeck.getSpecification()) &&
                      currentDeckSpecification().satisfiedBy(newDeck.getSpecification()),
                    null);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onSettingChanged(final Game game, final String oldValue, String newValue) {
            // By the time this runs, putSetting has already stored the new deck name, so the card
            // back check below is made against the new deck's card backs.
            super.onSettingChanged(game, oldValue, newValue);
            // do the swap of the cards, but first make sure the card back setting is valid
            SettingInfo<String> cardBackSetting = (SettingInfo<String>) Iterables.find(getSettingInfos(), Names.<SettingInfo<? extends Serializable>>withName("card_back"));
            // If the current card back is not offered for the new deck, the card back setting is
            // reset to its default, and that default is also assigned to newValue before the
            // comparison below.
            if (!cardBackSetting.valueIsAllowed(game, getSetting(cardBackSetting)).first) {
                newValue = cardBackSetting.getDefaultValue();
                game.putSetting("card_back", newValue);
            }
            if (!Objects.equal(oldValue, newValue)) {
                try {
                    changeDecks(newValue);
                } catch (OperationRejectedException ex) {
                    // the setting keeps its new value even though the cards could not be swapped
                    log.log(Level.WARNING, "Unable to complete hand swap", ex);
                }
            }
        }
    }

    public class CardBackSettingInfo extends SettingInfo<String> {

        /**
         * Passes a null default to the base class; the real default is computed by
         * getDefaultValue.
         */
        public CardBackSettingInfo() {
            super("card_back",
                    Resources.getString("Generic.setting.cardBack.label"),
                    Resources.getString("Generic.setting.cardBack.description"),
                    String.class,
                    null,
                    null,
                    true,
                    false,
                    Predicates.compose(Predicates.equalTo(getContext().getOwnerId()), Uuids.getId),
                    0);
        }

        @Override
        public Pair<Boolean, String> valueIsAllowed(final Game game, final String newValue) {
            // A card back is allowed only if its name appears among the card backs for the current
            // deck's form factor.
            return Pair.<Boolean,String>of(
                    Iterables.tryFind(availableCardBacks(), Names.<AssetDTO>withName(newValue)).isPresent(),
                    null);
        }

        @Override
        public String getDefaultValue() {
            // Falls back in order: the current deck's own default card back, then the first card
            // back name for that deck's form factor, then "triangles" when the list is empty.
            String deckName = getSetting("deck");
            Optional<Deck<Card>> deck = getContext().getDeckStore().getDeck(deckName);
            return deck.isPresent() ? deck.get().getDefaultCardBack() : Iterables.getFirst(Iterables.transform(availableCardBacks(), Names.getName), "triangles");
        }
    }

}
