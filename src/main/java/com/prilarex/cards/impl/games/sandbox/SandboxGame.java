/*
 * Runs a free-form card table where players lay out and move cards themselves; most requests
 * become card actions handled by the current game state. A game can be built from an XML template:
 * the template's settings are applied at creation, and its piles are laid onto the table when the
 * game starts. saveTemplate writes the settings and piles back out in the same XML form. Event-bus
 * handlers refresh each player's available actions after any pile or game change, and tidy trick
 * piles. Packs are built from the chosen deck type, the joker count and an optional XML exclusion
 * list, while nested setting classes keep the player limits and side-by-side mode consistent.
 */
package com.prilarex.cards.impl.games.sandbox;

import com.google.common.base.Charsets;
import com.google.common.base.Functions;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.CardActions;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Deck;
import com.prilarex.cards.api.DeckSpecification;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Jokers;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.XmlBindProviderFactory;
import com.prilarex.cards.api.events.GameChangedEvent;
import com.prilarex.cards.api.events.PileAddRemoveEvent;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.events.PilePropertyChangeEvent;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.api.games.GameMessageProviders;
import com.prilarex.cards.api.games.GameProvider;
import com.prilarex.cards.api.games.OfferDelegate;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.settings.SettingInfo;
import com.prilarex.cards.impl.AcesLowRankComparator;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.SimpleActionInfo;
import com.prilarex.cards.impl.SuitAndRankComparator;
import com.prilarex.cards.impl.TableView;
import com.prilarex.cards.impl.games.AbstractGame;
import com.prilarex.cards.impl.games.HasUndo;
import com.prilarex.cards.impl.games.SortHandAction;
import com.prilarex.cards.impl.games.UndoStack;
import com.prilarex.cards.impl.games.sandbox.templatedto.GameTemplateDTO;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.CardOrientation;
import com.prilarex.cards.rest.api.DeckCustomisationDTO;
import com.prilarex.cards.rest.api.GameSettingDTO;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.cards.rest.api.actions.ActionDTO;
import com.prilarex.cards.rest.api.actions.DealActionDTO;
import com.prilarex.utils.Comparators;
import com.prilarex.utils.Pair;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.serviceregistry.ServiceRegistry;
import com.prilarex.utils.state.OperationRejectedException;
import com.prilarex.xml.bind.api.XmlBindException;
import com.prilarex.xml.bind.api.XmlBindProvider;
import com.prilarex.xml.bind.api.XmlMarshaller;
import com.prilarex.xml.bind.api.XmlUnmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.Writer;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

public class SandboxGame extends AbstractGame<SandboxGame> implements HasUndo {
    public static final SimpleActionInfo ACTION_SAVE_TEMPLATE = new SimpleActionInfo("Save", true, "save", 100);
    public static final String ACTION_PARAM_CANCEL = "cancel";
    public static final String ACTION_PARAM_TEMPLATE_NAME = "templateName";
    /**
     * Default value of the templateName setting declared in getSettingInfos.
     */
    static final String DEFAULT_TEMPLATE_NAME = "Unnamed Template";

    private static final long serialVersionUID = 1L;
    /**
     * Both createFromTemplate and saveTemplate initialise the XML binder with these packages, so
     * reading and writing bind the same DTO classes.
     */
    private static final List<String> TEMPLATE_DTO_PACKAGES = Arrays.asList("com.prilarex.cards.impl.games.sandbox.templatedto", "com.prilarex.cards.rest.api");

    /**
     * Chosen in startImpl; later changes go through setDealerId(UUID, boolean) as a
     * DealerChangeOperation.
     */
    private UUID dealerId;
    /**
     * Transient, so it is null after deserialization until getDeckTypeSetting rebuilds it.
     */
    private transient DeckTypeSetting deckTypeSetting;
    /**
     * Null until startImpl runs, which is why createPack() checks it.
     */
    private SandboxTableView table;
    /**
     * Registered as an operation-processor listener in the constructor and again in
     * postDeserialize, so it sees every operation performed through the processor.
     */
    private final UndoStack undoStack = new UndoStack(this);
    /**
     * Null for a plain sandbox; when set, the game counts as a template game and takes its name
     * and provider from it.
     */
    private final SandboxTemplateGameProvider templateProvider;
    /**
     * Held only between createFromTemplate and startImpl, which lays it onto the table and then
     * drops it.
     */
    private transient GameTemplateDTO templateData;


    /**
     * Wires the undo stack and the event handlers; postDeserialize repeats both registrations for
     * a restored game.
     */
    public SandboxGame(GameContext context, SandboxTemplateGameProvider templateProvider) {
        super(context);
        this.templateProvider = templateProvider;
        getOperationProcessor().addListener(undoStack);
        getEventBus().register(this);
    }

    /**
     * Must be called before start, because the table is only populated from the stored template
     * inside startImpl. Uses the first XmlBindProvider that ServiceLoader finds; iterator().next()
     * throws NoSuchElementException if none is installed.
     */
    public static SandboxGame createFromTemplate(SandboxTemplateGameProvider provider, GameContext context, InputStream templateStream) throws XmlBindException, IOException, ParserConfigurationException, ClassNotFoundException {
        SandboxGame game = new SandboxGame(context, provider);
        XmlBindProvider xmlBind = ServiceLoader.load(XmlBindProvider.class).iterator().next();
        xmlBind.init(Thread.currentThread().getContextClassLoader(), TEMPLATE_DTO_PACKAGES);
        XmlUnmarshaller unmarshaller = xmlBind.createUnmarshaller();
        GameTemplateDTO template = (GameTemplateDTO) unmarshaller.unmarshal(templateStream);
        // Guava's uniqueIndex throws IllegalArgumentException if two setting infos share a key.
        Map<String, SettingInfo<? extends Serializable>> settingInfos = Maps.uniqueIndex(game.getSettingInfos(), Names.getName);
        for (GameSettingDTO setting: template.getSettings()) {
            String name = setting.getName();
            SettingInfo<? extends Serializable> info = settingInfos.get(name);
            // Template settings whose name matches no setting info of this game are skipped
            // silently.
            if (info != null) {
                Serializable value = info.fromDTO(setting);
                game.putSetting(name, value, false);
            }
        }
        game.templateData = template;
        return game;
    }

    @Override
    public void postDeserialize(DeserializationContext context) throws PostDeserializationException {
        super.postDeserialize(context);
        table.postDeserialize(context);
        getOperationProcessor().addListener(undoStack);
        getEventBus().register(this);
    }

    @Subscribe
    public void onPileAddRemoveEvent(PileAddRemoveEvent event) {
        refreshPlayerActions();
    }

    @Subscribe
    public void onPileChangeEvent(PileChangedEvent event) {
        refreshPlayerActions();
        UUID destId = event.getDestId();
        if (destId != null) {
            OperationTarget target = getTarget(destId);
            if (target instanceof SandboxTablePile) {
                SandboxTablePile tablePile = (SandboxTablePile) target;
                if (tablePile.isTrickPile()) {
                    try {
                        SandboxTablePile.tidyTrickPile(tablePile, this, -40, destId);
                    } catch (OperationRejectedException e) {
                        Logger.getLogger(SandboxGame.class.getName()).log(Level.WARNING, "Unable to tidy trick pile", e);
                    }
                }
            }
        }
    }

    @Subscribe
    public void onPilePropertyChangedEvent(PilePropertyChangeEvent event) {
        refreshPlayerActions();
    }

    @Subscribe
    public void onGameChangedEvent(GameChangedEvent event) {
        refreshPlayerActions();
    }

    @Override
    public boolean canStart() {
        int minPlayers = getSetting("min_players");
        int maxPlayers = getSetting("max_players");
        int nPlayers = getContext().getPlayers().size();
        return nPlayers >= minPlayers && nPlayers <= maxPlayers;
    }

    @Override
    public String getName() {
        return templateProvider == null ? SandboxGameProvider.NAME : templateProvider.getName();
    }

    @Override
    public TableView getTable() {
        return table;
    }

    @Override
    public CardAction createAction(Player player, ActionDTO action) {
        CardAction cardAction;
        if (action instanceof DealActionDTO) {
            DealActionDTO dealAction = (DealActionDTO) action;
            Map<String, List<String>> params = ImmutableMap.of(
                    "name", Collections.singletonList(dealAction.getName()),
                    "cardsToDeal", Collections.singletonList(String.valueOf(dealAction.getCardsToDeal())));
            cardAction = createAction(player, params);
        } else {
            cardAction = super.createAction(player, action);
        }
        return cardAction;
    }

    @Override
    public CardAction createAction(Player player, Map<String, List<String>> params) {
        CardAction action;
        switch(CardActions.getName(params)) {
            case "Sort":
                String deckName = (String) getSetting("deck_type");
                Deck<Card> deck = getContext().getDeckStore().getDeck(deckName).get();
                action = new SortHandAction(player.getId(), deck.getDefaultSortOrder());
                break;
            default:
                action = getState().createAction(player, params);
        }
        return action;
    }

    @Override
    public SandboxGameState getState() {
        return (SandboxGameState) super.getState();
    }

    @Override
    public CardAction getPileAction(Pile pile, Player player) {
        return null;
    }

    @Override
    public CardAction createPileAction(Pile pile, Player player, String name) {
        PileOrientation orientation;
        switch (name) {
            case "orientation/north":
                orientation = PileOrientation.NORTH;
                break;
            case "orientation/east":
                orientation = PileOrientation.EAST;
                break;
            case "orientation/south":
                orientation = PileOrientation.SOUTH;
                break;
            case "orientation/west":
                orientation = PileOrientation.WEST;
                break;
            case "orientation/stack":
                orientation = PileOrientation.STACK;
                break;
            case "orientation/trick":
                return new TrickPileAction(pile.getId());
            case "delete":
                return new DeletePileAction(pile.getId());
            case "cardorientation_landscape":
                return new CardOrientationAction(CardOrientation.HORIZONTAL, pile.getId());
            case "cardorientation_portrait":
                return new CardOrientationAction(CardOrientation.VERTICAL, pile.getId());
            case "cardorientation_untidy":
                return new CardOrientationAction(null, pile.getId());
            case "policy/either":
                return new PilePolicyAction(player.getId(), pile.getId(), PileView.Policy.EITHER);
            case "policy/face_down":
                return new PilePolicyAction(player.getId(), pile.getId(), PileView.Policy.FACE_DOWN);
            case "policy/face_up":
                return new PilePolicyAction(player.getId(), pile.getId(), PileView.Policy.FACE_UP);
            default:
                return null;
        }
        return new ChangePileOrientationAction(pile.getId(), name, orientation);
    }

    @Override
    public URI getObjective(Map<String, Object> jspAttributesOut) {
        return GameMessageProviders.redirectUriFromMessage("sandbox/Objective.jsp");
    }

    @Override
    public UUID getDealerId() {
        return dealerId;
    }

    @Override
    public boolean setDealerId(UUID playerId, boolean dryRun) throws OperationRejectedException {
        boolean changed;
        if (!Objects.equal(playerId, dealerId)) {
            if (!dryRun) {
                getOperationProcessor().performOperation(dealerId, this, new DealerChangeOperation(dealerId, playerId));
            }
            changed = true;
        } else {
            changed = false;
        }
        return changed;
    }

    @Override
    public int getFlags() {
        return super.getFlags() | 1;
    }

    @Override
    public List<SettingInfo<? extends Serializable>> getSettingInfos() {
        int flags = isTemplate() ? 4096 : 0;
        return Lists.newArrayList(Iterables.concat(super.getSettingInfos(), Arrays.asList(
                new JokerSetting(getContext().getOwnerId(), flags),
                new SettingInfo<>("decks",
                        Resources.getString("Setting.decks.label"),
                        Resources.getString("Setting.decks.description"),
                        Integer.class,
                        1,
                        Sets.newHashSet(1, 2),
                        false,
                        true,
                        Uuids.withId(getContext().getOwnerId()),
                        flags
                ),
                new SettingInfo<>("templateName",
                        Resources.getString("Setting.templateName.label"),
                        Resources.getString("Setting.templateName.description"),
                        String.class,
                        DEFAULT_TEMPLATE_NAME,
                        (Set<String>) null,
                        true,
                        false,
                        Uuids.withId(getContext().getOwnerId()),
                        0),
                new SettingInfo<>("templateLock",
                        Resources.getString("Setting.templateLock.label"),
                        Resources.getString("Setting.templateLock.description"),
                        Boolean.class,
                        false,
                        (Set<Boolean>)null,
                        true,
                        false,
                        Uuids.withId(getContext().getOwnerId()),
                        0),
                new SideBySideModeSettingInfo(getContext().getOwnerId(), flags),
                new MinPlayersSettingInfo(getContext().getOwnerId(), flags),
                new MaxPlayersSettingInfo(getContext().getOwnerId(), flags),
                getDeckTypeSetting(),
                new SettingInfo<>("deckExclusions",
                        Resources.getString("Setting.deckExclusions.label"),
                        Resources.getString("Setting.deckExclusions.description"),
                        String.class,
                        null,
                        (Set<String>)null,
                        true,
                        true,
                        Uuids.withId(getContext().getOwnerId()),
                        flags | 0x180
                ))));
    }

    /**
     * Created once per instance; because the field is transient, a deserialized game builds a new
     * one here.
     */
    SettingInfo<String> getDeckTypeSetting() {
        if (deckTypeSetting == null) {
            deckTypeSetting = new DeckTypeSetting(this);
        }
        return deckTypeSetting;
    }

    @Override
    protected DeckSettingInfo getDeckSettingInfo() {
        return new DeckSettingInfo(getSetting(getDeckTypeSetting()));
    }

    @Override
    public DeckSpecification currentDeckSpecification() {
        Pack<Card> pack = createPack(1, null);
        return new DeckSpecification() {
            @Override
            public Multiset<Card> getCards() {
                return ImmutableMultiset.copyOf(pack);
            }
        };
    }

    @Override
    public UndoStack getUndoStack() {
        return undoStack;
    }

    @Override
    public GameProvider getProvider() {
        return templateProvider == null ? new SandboxGameProvider() : templateProvider;
    }

    /**
     * Assigns directly, with no change check and no operation, unlike the public two-argument
     * overload.
     */
    void setDealerId(UUID dealerId) {
        this.dealerId = dealerId;
    }

    @Override
    protected void postDeserializeTable(DeserializationContext context) throws PostDeserializationException {
        table.postDeserialize(context);
    }

    @Override
    protected void startImpl() throws OperationRejectedException {
        table = new SandboxTableView(getEventBus(), this);
        UUID ownerId = getContext().getOwnerId();
        if(getPlayer(ownerId) != null) {
            dealerId = ownerId;
        } else {
            dealerId = getContext().getPlayers().iterator().next().getId();
        }
        setState(new ReadyToDealState(dealerId));
        // Each hand accepts every offered card.
        for (Player player : getContext().getPlayers()) {
            player.getHand().setOfferDelegate(OfferDelegate.ALWAYS_TRUE);
        }
        if (templateData != null) {
            table.restoreFromTemplate(this, templateData);
            // throw this away, as it isn't required once the table has been populated
            templateData = null;
        }
        // A template game shows its provider's name; a plain sandbox clears the name and unlocks
        // the template.
        if (templateProvider != null) {
            putSetting("templateName", getName());
        } else {
            putSetting("templateName", "");
            putSetting("templateLock", false);
        }
    }

    @Override
    protected List<? extends CardActionInfo> getActionsImpl(Player player) {
        List<CardActionInfo> actions = Lists.newArrayList(getState().getActions(player));
        if (!Player.isTable.apply(player)) {
            actions.add(ACTION_SORT_HAND);
        }
        return actions;
    }

    /**
     * Each setting is written with its current value, then the piles as seen by the owner,
     * marshalled as UTF-8. The writer is flushed but not closed, so the caller still owns the
     * stream.
     */
    void saveTemplate(OutputStream stream) throws XmlBindException, IOException {
        GameTemplateDTO dto = new GameTemplateDTO();
        for (SettingInfo<? extends Serializable> setting: getSettingInfos()) {
            GameSettingDTO settingDto = SettingInfo.<Serializable>toGameSettingDTO(null).apply(setting);
            settingDto.populateSetting(getSetting(setting));
            dto.getSettings().add(settingDto);
        }
        table.addPiles(dto, getPlayer(getContext().getOwnerId()));
        XmlBindProvider xmlBind = ServiceLoader.load(XmlBindProvider.class).iterator().next();
        xmlBind.init(Thread.currentThread().getContextClassLoader(), TEMPLATE_DTO_PACKAGES);
        XmlMarshaller marshaller = xmlBind.createMarshaller();
        Writer writer = new OutputStreamWriter(stream, Charsets.UTF_8);
        marshaller.marshal(dto, writer);
        writer.flush();
    }

    boolean isTemplate() {
        return templateProvider != null;
    }

    @Override
    protected <T extends Card> Pack<T> createPack() {
        ImmutableList.Builder<Card> cards = ImmutableList.builder();
        // The table is null before startImpl.
        if (table != null) {
            for (Pile p: table.getAllPiles()) {
                cards.addAll(Iterables.transform(p.getView(), Cards.faceUp));
            }
        }
        for (Player p: getActivePlayers()) {
            cards.addAll(Iterables.transform(p.getHand().getView(), Cards.faceUp));
        }
        ImmutableListMultimap<Card,Card> index = Multimaps.index(cards.build(), Functions.<Card>identity());
        int maxCount = 0;
        for (Card c: index.keySet()) {
            maxCount = Math.max(maxCount, index.get(c).size());
        }
        Multiset<Card> cardsInPack = HashMultiset.create();
        String deckName = getSetting("deck_type");
        Optional<Deck<Card>> deck = getContext().getDeckStore().getDeck(deckName);
        Iterables.addAll(cardsInPack, deck.get().getCards());
        return createPack(maxCount,
                new SuitAndRankComparator(Comparators.of(Suit.class), AcesLowRankComparator.instance),
                createSpec(cardsInPack));
    }

    /**
     * Wraps the multiset without copying it, so later changes to it are visible through the
     * specification.
     */
    private DeckSpecification createSpec(final Multiset<Card> cards) {
        return new DeckSpecification() {
            @Override
            public Multiset<Card> getCards() {
                return cards;
            }
        };
    }

    @Override
    public <T extends Card> Pack<T> createPack(int nDecks, Comparator<? super T> sortOrder) {
        Multiset<Card> cards = HashMultiset.create();
        String deckName = getSetting("deck_type");
        Deck<Card> deck = getContext().getDeckStore().getDeck(deckName).get();
        Iterables.addAll(cards, deck.getCards());
        int nJokers = getSetting("jokers");
        if (nJokers == 1) {
            cards.remove(Jokers.BLACK());
        } else if (nJokers == 0) {
            cards.remove(Jokers.RED());
            cards.remove(Jokers.BLACK());
        }
        String xml = getSetting("deckExclusions");
        // Unreadable exclusion XML is logged and ignored, and the pack is still built without
        // those exclusions.
        if (!Strings.isNullOrEmpty(xml)) {
            // try to load XML
            ServiceRegistry serviceRegistry = getContext().getServiceRegistry();
            XmlBindProviderFactory providerFactory = serviceRegistry.getService(XmlBindProviderFactory.class);
            XmlBindProvider xmlProvider = providerFactory.get();
            try {
                xmlProvider.init(DeckCustomisationDTO.class.getClassLoader(), Arrays.asList(DeckCustomisationDTO.class.getPackage().getName()));
                XmlUnmarshaller unmarshaller = xmlProvider.createUnmarshaller();
                DeckCustomisationDTO dto = (DeckCustomisationDTO) unmarshaller.unmarshal(new StringReader(xml));
                cards.removeAll(Lists.transform(dto.getExcludedCards(), Cards.fromCardDTO));
            } catch (IOException | XmlBindException | ParserConfigurationException | ClassNotFoundException e) {
                Logger.getLogger(ReadyToDealState.class.getName()).log(Level.WARNING, "Unable to read XML setting", e);
            }
        }
        DeckSpecification spec = createSpec(cards);
        return createPack(nDecks, deck.getDefaultSortOrder(), spec);
    }

    /**
     * Defaults to 1. Null, values under 1 and values above the current max_players are rejected.
     */
    private static class MinPlayersSettingInfo extends SettingInfo<Integer> {
        public MinPlayersSettingInfo(UUID ownerId, int flags) {
            super("min_players",
                    Resources.getString("Setting.minPlayers.label"),
                    Resources.getString("Setting.minPlayers.description"),
                    Integer.class,
                    1,
                    (Set<Integer>)null,
                    true,
                    true,
                    Uuids.withId(ownerId),
                    flags);
        }

        @Override
        public Pair<Boolean, String> valueIsAllowed(Game game, Integer newValue) {
            if (newValue == null || newValue < 1) {
                return Pair.of(false, null);
            }
            int maxPlayers = game.getSetting("max_players");
            return Pair.of(newValue <= maxPlayers, null);
        }

        @Override
        public void onSettingChanged(Game game, Integer oldValue, Integer newValue) {
            super.onSettingChanged(game, oldValue, newValue);
            int nPlayers = game.getContext().getPlayers().size();
            if (oldValue != null && newValue != null && (oldValue > nPlayers) != (newValue > nPlayers)) {
                game.getEventBus().post(new GameChangedEvent(1));
            }
        }
    }

    /**
     * Defaults to 4. Null, values over 6 and values below the current min_players are rejected.
     */
    private static class MaxPlayersSettingInfo extends SettingInfo<Integer> {
        public MaxPlayersSettingInfo(UUID ownerId, int flags) {
            super("max_players",
                    Resources.getString("Setting.maxPlayers.label"),
                    Resources.getString("Setting.maxPlayers.description"),
                    Integer.class,
                    4,
                    (Set<Integer>)null,
                    true,
                    true,
                    Uuids.withId(ownerId),
                    flags);
        }

        @Override
        public Pair<Boolean, String> valueIsAllowed(Game game, Integer newValue) {
            if (newValue == null || newValue > 6) {
                return Pair.of(false, null);
            }
            int minPlayers = game.getSetting("min_players");
            return Pair.of(newValue >= minPlayers, null);
        }

        @Override
        public void onSettingChanged(Game game, Integer oldValue, Integer newValue) {
            super.onSettingChanged(game, oldValue, newValue);
            int nPlayers = game.getContext().getPlayers().size();
            if (oldValue != null && newValue != null && (oldValue < nPlayers) != (newValue < nPlayers)) {
                game.getEventBus().post(new GameChangedEvent(1));
            }
            // Any maximum above two also forces sideBySide off.
            if (newValue > 2) {
                // can't use side-by-side mode here
                game.putSetting("sideBySide", false);
            }
        }
    }

    /**
     * Turning the mode on is refused with a message when max_players or the current player count
     * exceeds two; turning it off is always allowed.
     */
    private static class SideBySideModeSettingInfo extends SettingInfo<Boolean> {
        public SideBySideModeSettingInfo(UUID ownerId, int flags) {
            super("sideBySide",
                    Resources.getString("Setting.sideBySideMode.label"),
                    Resources.getString("Setting.sideBySideMode.description"),
                    Boolean.class,
                    false,
                    (Set<Boolean>)null,
                    true,
                    false,
                    Uuids.withId(ownerId),
                    flags);
        }

        @Override
        public Pair<Boolean, String> valueIsAllowed(Game game, Boolean newValue) {
            int maxPlayers = game.getSetting("max_players");
            int currentPlayers = game.getContext().getPlayers().size();
            if (newValue && (maxPlayers > 2 || currentPlayers > 2)) {
                return Pair.of(false, Resources.getString("Setting.sideBySideMode.error.tooManyPlayers"));
            }
            return Pair.of(true, null);
        }
    }
}
