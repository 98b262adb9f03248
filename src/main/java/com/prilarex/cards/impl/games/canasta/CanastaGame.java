/*
 * Runs a four-player Canasta game in two partnerships on top of AbstractGame. startImpl builds the
 * table and the two partnerships, picks a random dealer and schedules the first deal. Static
 * predicates and functions classify cards (wild cards, red and black threes) and piles (potential
 * melds, valid melds, natural and mixed canastas) and give each card a point value. The score
 * methods combine these into a ScoreInfo per partnership. Pile and setting changes arrive over the
 * event bus and recompute the "_HAND" running score stats, while an UndoStack listens to the
 * operation processor so moves can be undone.
 */
package com.prilarex.cards.impl.games.canasta;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.CardActions;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Joker;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.api.games.GameMessageProviders;
import com.prilarex.cards.api.games.Partnership;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.settings.SettingInfo;
import com.prilarex.cards.impl.AcesHighRankComparator;
import com.prilarex.cards.impl.CheatMode;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.RankThenSuitComparator;
import com.prilarex.cards.impl.SimpleActionInfo;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.AbstractGame;
import com.prilarex.cards.impl.games.HasUndo;
import com.prilarex.cards.impl.games.Partners;
import com.prilarex.cards.impl.games.ResettableGame;
import com.prilarex.cards.impl.games.ShowHandsAction;
import com.prilarex.cards.impl.games.SortHandAction;
import com.prilarex.cards.impl.games.UndoAction;
import com.prilarex.cards.impl.games.UndoStack;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.Colour;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.rest.api.PartnerDTO;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.cards.websocket.api.GameSettingChangedMessage;
import com.prilarex.utils.BiFunctions;
import com.prilarex.utils.MoreIterables;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements HasUndo through undoStack, and ResettableGame through resetGame, which keeps the
 * players but zeroes the match totals.
 */
public class CanastaGame extends AbstractGame<CanastaGame> implements HasUndo, ResettableGame {

    private static final long serialVersionUID = 1L;
    
    /** Name of the bonus pile, which holds the red threes */
    public static final String PILE_BONUS = "Bonus";
    
    static final String STAT_SCORE_CARDS_IN_HAND = "Cards In Hand";
    static final String STAT_MELD_CARDS_PLAYED = "Cards Melded Or Laid Off";
    static final String STAT_SCORE_MELD_FACE_VALUE = "Melds";
    static final String STAT_SCORE_MIXED_CANASTAS = "Mixed Canastas";
    static final String STAT_SCORE_NATURAL_CANASTAS = "Natural Canastas";
    static final String STAT_SCORE_HAND_TOTAL = "Hand Total";
    static final String STAT_SCORE_GOING_OUT = "Going Out";
    static final String STAT_SCORE_RED_THREES = "Red Threes";

    static final Card THREE_OF_HEARTS = Cards.cardFor(Suit.HEARTS, Rank.THREE);
    static final Card THREE_OF_DIAMONDS = Cards.cardFor(Suit.DIAMONDS, Rank.THREE);
    static final Card THREE_OF_SPADES = Cards.cardFor(Suit.SPADES, Rank.THREE);
    static final Card THREE_OF_CLUBS = Cards.cardFor(Suit.CLUBS, Rank.THREE);
    /**
     * Matches by equality with the two red three constants, so it agrees with the static
     * isRedThree(Card) method below; isBlackThree does the same for spades and clubs.
     */
    public static final Predicate<Card> isRedThree = Predicates.or(Predicates.equalTo(THREE_OF_DIAMONDS), Predicates.equalTo(THREE_OF_HEARTS));
    public static final Predicate<Card> isBlackThree = Predicates.or(Predicates.equalTo(THREE_OF_SPADES), Predicates.equalTo(THREE_OF_CLUBS));
    public static final Predicate<Card> isWild = new Predicate<Card>() { @Override public boolean apply(Card input) { return isWildCard(input); }};
    /**
     * Maps a playing card to the ordinal of its Rank and any other card, such as a joker, to -1;
     * meldRanks groups cards by this value.
     */
    public static final Function<Card,Integer> effectiveRank = new Function<Card, Integer>() {
        @Override public Integer apply(Card card) { return card instanceof PlayingCard ? ((PlayingCard)card).getRank().ordinal() : -1; }
    };

    /**
     * A canasta is a valid meld of at least seven cards; goingOut is passed as true, so the extra
     * rank restriction on ordinary melds is not applied here.
     */
    static final Predicate<Pile> isCanasta = new Predicate<Pile>() {
        @Override
        public boolean apply(Pile pile) {
            return (pile.size() >= 7 && isValidMeld(pile.getView(), true));
        }
    };

    /**
     * Same test as isCanasta, but for a plain card iterable rather than a Pile.
     */
    static final Predicate<Iterable<Card>> isCanastaList = new Predicate<Iterable<Card>>() {
        @Override
        public boolean apply(Iterable<Card> pile) {
            return (Iterables.size(pile) >= 7 && isValidMeld(pile, true));
        }
    };

    /**
     * Returns the rank ordinal of the first natural card (a playing card that is not wild), or -1
     * when every card is wild or the input is empty; it relies on a meld holding a single rank, so
     * on a mixed-rank pile the answer depends on card order.
     */
    static final Function<Iterable<? extends Card>, Integer> meldRank = new Function<Iterable<? extends Card>, Integer>() {
        @Override
        public Integer apply(Iterable<? extends Card> input) {
            for (Card c : input) {
                if (!isWildCard(c)&&(c instanceof PlayingCard)) {
                    return ((PlayingCard)c).getRank().ordinal();
                }
            }
            return -1;
        }
    };

    public static boolean isRedThree(Card card) {
        return THREE_OF_DIAMONDS.equals(card) || THREE_OF_HEARTS.equals(card);
    }

    /**
     * Jokers and every two count as wild; the three-wild limit and the natural/mixed canasta split
     * both depend on this test.
     */
    public static boolean isWildCard(Card card) {
        return card instanceof Joker || (card instanceof PlayingCard && ((PlayingCard)card).getRank() == Rank.TWO);
    }


    /**
     * Created in startImpl, so it is null before the game starts.
     */
    private CanastaTable table;

    /**
     * Drawn at random in startImpl; read by the Deal action and by DeferredDeal.
     */
    private UUID dealerId;

    /**
     * Registered as an operation-processor listener in the constructor and again in
     * postDeserialize.
     */
    protected final UndoStack undoStack = new UndoStack(this);
    /**
     * Transient cache: null after deserialization and rebuilt on the next getSettingInfos call.
     */
    private transient List<SettingInfo<? extends Serializable>> settingInfos;

    /**
     * Adapts the static check to a Pile predicate; score(PileView, boolean) uses the goingOut=true
     * form.
     */
    public static final Predicate<Pile> isValidMeld(final boolean goingOut) {
        return new Predicate<Pile>() {
            @Override
            public boolean apply(Pile pile) {
                return isValidMeld(pile.getView(), goingOut);
            }
        };
    }

    public CanastaGame(GameContext context) {
        super(context);
        getOperationProcessor().addListener(undoStack);
        getEventBus().register(this);
    }

    @Override
    public void postDeserialize(DeserializationContext context) throws PostDeserializationException {
        super.postDeserialize(context);
        // Registration is repeated here, as in the constructor, so that a restored game again
        // receives operation callbacks and @Subscribe events.
        getOperationProcessor().addListener(undoStack);
        getEventBus().register(this);
    }

    @Override
    protected void postDeserializeTable(DeserializationContext context) throws PostDeserializationException {
        // The table restores its own state; the game only delegates.
        table.postDeserialize(context);
    }

    /**
     * Example: five kings and two jokers form a seven-card valid meld containing a wild, so it is
     * mixed; seven kings form a natural canasta.
     */
    static boolean isMixedCanasta(Pile pile) {
        return isCanasta.apply(pile) && Iterables.tryFind(pile.getView(), isWild).isPresent();
    }

    /**
     * Determines whether the given set of cards constitutes a valid Canasta meld. This method will return false if there
     * are too many wild cards, or if there are different rank cards, or if there aren't enough non-wild cards.
     * @param cards a set of cards to evaluate.
     * @param goingOut if true, then the meld (if present) is the player's last meld, thus a meld of threes is
     *                 permitted.
     * @return true if the set represents a valid meld.
     */
    static boolean isValidMeld(Iterable<Card> cards, boolean goingOut) {
        // Example: K, K, joker passes (one wild, one rank, two naturals, three cards); K, joker,
        // joker is potentially valid but fails the two-natural test.
        return isPotentiallyValidMeld(cards, goingOut) &&
                Iterables.size(Iterables.filter(cards, Predicates.not(isWild))) >= 2 &&
                Iterables.size(cards) >= 3;
    }

    /**
     * Determines whether the given set of cards constitutes a potentially valid Canasta meld. "Potentially" because
     * this method will return true for sets of fewer than 3 cards or fewer than 2 non-wild cards - the idea here is
     * that we are permitted to have put down a partial meld but we are not allowed to have too many wild cards in
     * play or cards of different rank.
     * @param cards a set of cards to evaluate.
     * @param goingOut if true, then the meld (if present) is the player's last meld, thus a meld of threes is
     *                 permitted.
     * @return true if the set could ultimately represent a valid meld.
     */
    static boolean isPotentiallyValidMeld(Iterable<Card> cards, boolean goingOut) {
        boolean potentiallyValid = false;
        // More than three wilds can never become valid, so the rank check is skipped and false is
        // returned; e.g. three kings and four jokers fail here.
        if (Iterables.size(Iterables.filter(cards, isWild)) <= 3) {
            Set<Integer> effectiveRanks = meldRanks(cards);
            // Cards of more than one counted rank fail. A set whose only counted rank has ordinal
            // 2 passes only when goingOut is true. A set of jokers alone has no counted rank and
            // passes.
            potentiallyValid = effectiveRanks.size() <= 1 && (goingOut || !effectiveRanks.contains(2));
        }
        return potentiallyValid;
    }

    static Set<Integer> meldRanks(Iterable<Card> cards) {
        // Indexes the cards by effectiveRank and keeps the distinct keys other than -1 and 1. The
        // result is a filtered view of the index's key set, so each rank appears once however many
        // cards share it.
        ImmutableListMultimap<Integer, Card> cardsByRank = Multimaps.index(cards, effectiveRank);
        Set<Integer> effectiveRanks = Sets.filter(cardsByRank.keySet(), Predicates.not(Predicates.<Integer>or(Predicates.equalTo(-1), Predicates.equalTo(1))));
        return effectiveRanks;
    }

    @Override
    public boolean canStart() {
        // Exactly four players, matching the provider's minimum and maximum.
        return this.getContext().getPlayers().size() == 4;
    }

    @Override
    public String getName() {
        return CanastaGameProvider.NAME;
    }

    @Override
    public CanastaTable getTable() {
        return table;
    }

    @Override
    public CardAction createAction(Player player, Map<String, List<String>> params) {
        // Maps the action name from the request parameters to a new action, and an unrecognised
        // name yields null. Deal captures the current dealerId. Sort builds a comparator from
        // natural suit order and AcesHighRankComparator for the caller's hand.
        CardAction action;
        String name = CardActions.getName(params);
        switch (name) {
        case "Deal":
            action = new DealAction(dealerId, this); break;
        case "Sort":
            Comparator<Card> comparator = new RankThenSuitComparator(Ordering.<Suit>natural(), AcesHighRankComparator.instance);
            action = new SortHandAction(player.getId(), comparator); break;
        case "Collect Cards":
            action = new CollectCardsAction(); break;
        case "Undo":
            action = new UndoAction(); break;
        case "Win":
            action = new WinAction(); break;
        case "Reveal":
            action = new ShowHandsAction(); break;
        default:
            action = null;
        }
        return action;
    }

    @Override
    public CardAction getPileAction(Pile pile, Player player) {
        // No pile offers an action of its own in this game.
        return null;
    }

    @Override
    public UUID getDealerId() {
        return dealerId;
    }

    @Override
    public List<PartnerDTO> getPartners() {
        return Partners.getNESWPartners(getContext().getPlayers());
    }

    @Override
    protected void startImpl() throws OperationRejectedException {
        CanastaTable table = new CanastaTable(this, getEventBus());
        this.table = table;
        // The two partnerships are named after the seat pairs; each MATCH_TOTAL starts at zero
        // here and is zeroed again by resetGame.
        addPartnership(new Partnership("N-S"));
        addPartnership(new Partnership("E-W"));
        for (Partnership partnership: getPartnerships()) {
            partnership.setStat("MATCH_TOTAL", 0);
        }
        // The dealer is drawn from the active players only.
        int dealerIdx = getContext().getRandom().randomNumber(Iterables.size(getActivePlayers()));
        dealerId = Iterables.get(getActivePlayers(), dealerIdx).getId();
        // The first deal waits 3000 ms on the context executor; DeferredDeal then moves the game
        // into ReadyToDealState.
        getContext().getExecutor().schedule(new DeferredDeal(this), 3000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void resetGame() {
        // The context is reset first, then the match totals are zeroed so play continues as a
        // fresh match.
        getContext().resetGame();
        for (Partnership partnership: getPartnerships()) {
            partnership.setStat("MATCH_TOTAL", 0);
        }
        // Only in CollectCardsState are the AI players' states reset, actions refreshed and AI
        // moves triggered; an OperationException there is logged and the rest of the reset still
        // stands.
        if (getState() instanceof CollectCardsState) {
            try {
                for (Player p : getContext().getPlayers()) {
                    if (p.isAIPlayer()) {
                        p.resetState(this);
                    }
                }
                refreshPlayerActions();
                ((CollectCardsState)getState()).doAIActionsIfNeeded(this);
            } catch (OperationException ex) {
                Logger.getLogger(CanastaGame.class.getName()).log(Level.WARNING, "Unable to reset game", ex);
            }
        }
    }

    @Override
    protected List<? extends CardActionInfo> getActionsImpl(Player player) {
        // State actions come first, then Sort for a human with a non-empty hand, Undo only when it
        // is the player's turn and the stack allows it for that player, and, in cheat mode, Win
        // and Reveal for every player.
        List<CardActionInfo> actions = Lists.newArrayList();
        if (getState() != null) {
            actions.addAll(getState().getActions(player));
        }
        if (!player.getHand().isEmpty() && !player.isAIPlayer()) {
            actions.add(ACTION_SORT_HAND);
        }
        if (player.isMyTurn() && undoStack.isUndoEnabled(player.getId())) {
            actions.add(ACTION_UNDO);
        }
        if (CheatMode.isCheatingEnabled()) {
            actions.add(new SimpleActionInfo("Win", true, null, 100));
            actions.add(new SimpleActionInfo("Reveal", true, null, 101));
        }
        return actions;
    }

    /**
     * Package-private setter for the dealer later read by getDealerId and the Deal action.
     */
    void setDealer(UUID id) {
        this.dealerId = id;
    }

    /**
     * Runnable handed to the executor by startImpl; it holds the game and moves it into
     * ReadyToDealState with the dealer chosen at start. run cannot throw a checked exception, so a
     * rejected state change is only logged.
     */
    private static class DeferredDeal implements Serializable, Runnable {

        private static final long serialVersionUID = 1L;

        private final CanastaGame game;

        public DeferredDeal(CanastaGame game) {
            this.game = game;
        }

        @Override
        public void run() {
            try {
                game.setState(new ReadyToDealState(game.dealerId, true));
            } catch (OperationRejectedException ex) {
                Logger.getLogger(CanastaGame.class.getName()).log(Level.WARNING, "Unable to start game", ex);
            }
        }
    }

    public static int score(PileView meld, final boolean includePartialMelds) {
        // Sums the card values when partial melds are included or the pile is a valid meld, and
        // returns 0 otherwise; e.g. a lone K, K pile scores 20 with includePartialMelds true and 0
        // with false.
        return includePartialMelds || isValidMeld(true).apply(meld) ? MoreIterables.reduce(Iterables.transform(meld.getView(), score), BiFunctions.sumInt, 0) : 0;
    }

    @Override
    public UndoStack getUndoStack() {
        return undoStack;
    }

    @Subscribe
    public void onPileChanged(PileChangedEvent event) {
        // Each pile change on the bus refreshes the offered actions and the running "_HAND" stats,
        // so the displayed scores follow the table.
        refreshPlayerActions();
        refreshPlayerScores();
    }

    /**
     * For each partnership, the partnership "_HAND" stat is always set without deducting any hand.
     * Player "_HAND" stats are set, with each player's own hand deducted, only while
     * canastaScoringIncludesHand is on, and are cleared otherwise.
     */
    private void refreshPlayerScores() {
        for (Partnership partnership: getPartnerships()) {
            if ((boolean) getSetting("canastaScoringIncludesHand")) {
                for (Player p : getPlayers(partnership)) {
                    p.setStat(null, this, "_HAND", getHandScore(partnership.getName(), p));
                }
            } else {
                for (Player player: getPlayers(partnership)) {
                    player.clearStat(null, this, "_HAND");
                }
            }
            partnership.setStat(null, this, "_HAND", getHandScore(partnership.getName(), null));
        }
    }

    @Subscribe
    public void onGameSettingChanged(GameSettingChangedMessage msg) {
        // Recomputes the scores so a change to either scoring setting shows at once.
        refreshPlayerScores();
    }

    /**
     * Counts only complete melds, since partial ones score 0 with includePartialMelds false.
     */
    int totalMeldFaceValue(Player player) {
        int score = 0;
        for (TablePileView view: getTable().getMeldPiles(player)) {
            score += score(view, false);
        }
        return score;
    }

    @Override
    public URI getObjective(Map<String,Object> jspAttributesOut) {
        return GameMessageProviders.redirectUriFromMessage("canasta/Objective.jsp");
    }

    /**
     * Point value of one card. Example: a meld of K, K, joker scores 10 + 10 + 50 = 70.
     */
    static Function<Card,Integer> score = new Function<Card,Integer>() {
        @Override
        public Integer apply(Card card) {
            Integer points;
            if (card instanceof Joker) {
                points = 50;
            } else if (card instanceof PlayingCard) {
                PlayingCard playingCard = (PlayingCard) card;
                switch (playingCard.getRank()) {
                case ACE:
                    points = 20; break;
                case KING:
                case QUEEN:
                case JACK:
                case TEN:
                case NINE:
                case EIGHT:
                    points = 10; break;
                case SEVEN:
                case SIX:
                case FIVE:
                case FOUR:
                    points = 5; break;
                case THREE:
                    // A red three is worth 100 and a black three 5.
                    points = playingCard.getSuit().getColour() == Colour.RED ? 100 : 5; break;
                case TWO:
                    points = 20; break;
                default:
                    // Any rank not listed above is rejected.
                    throw new IllegalArgumentException();
                }
            } else {
                // A card that is neither a joker nor a playing card is worth nothing.
                points = 0;
            }
            return points;
        }
    };

    /**
     * Partial melds count here. Example: 120 in melds plus one mixed canasta (300) gives 420;
     * passing a player whose hand holds an ace and a five subtracts 25, leaving 395. Red threes
     * are added only when canastaScoringIncludesRedThrees is on.
     */
    private int getHandScore(String partnership, Player player) {
        ScoreInfo scoreInfo = score(partnership, true);
        int score = scoreInfo.meldScore + scoreInfo.mixedCanastaScore + scoreInfo.naturalCanastaScore;
        if ((boolean) getSetting("canastaScoringIncludesRedThrees")) {
            score += scoreInfo.redThreesScore;
        }
        if (player != null) {
            score -= MoreIterables.reduce(Iterables.transform(player.getHand().getView(), CanastaGame.score), BiFunctions.sumInt, 0);
        }
        return score;
    }

    /**
     * Mutable tally filled in by score(String, boolean); meldedRanks holds the rank ordinals of
     * the partnership's valid melds.
     */
    public static class ScoreInfo {
        public int meldScore;
        public int melds;
        public int mixedCanastaScore;
        public int mixedCanastas;
        public boolean naturalAceCanasta;
        public int naturalCanastaScore;
        public int naturalCanastas;
        public int redThrees;
        public int redThreesScore;
        public Set<Integer> meldedRanks = Sets.newHashSet();
    }

    public ScoreInfo score(String partnership, boolean includePartialMelds) {
        ScoreInfo scoreInfo = new ScoreInfo();

        // Each meld pile adds its face value; the counts below consider only complete melds and
        // canastas, whatever includePartialMelds is.
        for (TablePileView meld : getTable().getMeldPiles(partnership)) {
            scoreInfo.meldScore += score(meld, includePartialMelds);

            if (isValidMeld(meld, true)) {
                ++scoreInfo.melds;
                scoreInfo.meldedRanks.add(meldRank.apply(meld));
            }
            // The mixed test runs first, so each canasta is counted once, as either mixed or
            // natural.
            if (isMixedCanasta(meld)) {
                ++scoreInfo.mixedCanastas;
            } else if (isCanasta.apply(meld)) {
                ++scoreInfo.naturalCanastas;
                if (meldRank.apply(meld).intValue() == Rank.ACE.ordinal()) {
                    scoreInfo.naturalAceCanasta = true;
                }
            }
        }
        // Example: one mixed and two natural canastas give 300 + 1000 = 1300 bonus points.
        scoreInfo.mixedCanastaScore = scoreInfo.mixedCanastas * 300;
        scoreInfo.naturalCanastaScore = scoreInfo.naturalCanastas * 500;

        // When there is no bonus pile, the red three fields stay at 0.
        PileView bonusPile = getTable().getBonusPile(partnership, false);
        if (bonusPile != null) {
            scoreInfo.redThrees = bonusPile.size();
            // Red threes are worth 100 each when the partnership has at least one valid meld and
            // -100 otherwise, doubled for all four; e.g. four with melds give 4 × 200 = 800, and
            // two without give -200.
            int redThreeValue = scoreInfo.melds != 0 ? 100 : -100;
            scoreInfo.redThreesScore = scoreInfo.redThrees * ((scoreInfo.redThrees == 4) ? redThreeValue * 2 : redThreeValue);
        }
        return scoreInfo;
    }

    @Override
    public int getDefaultMatchThreshold(MatchType matchType) {
        // Points-target matches default to 5000.
        return matchType == MatchType.POINTS_TARGET ? 5000 : super.getDefaultMatchThreshold(matchType);
    }

    /**
     * The match type is ignored; e.g. 1500 becomes 2000 and 8000 becomes 5000.
     */
    @Override
    public int validateMatchThreshold(MatchType matchType, int threshold) {
        // clamp the threshold to the range 2000-5000
        return Math.max(2000, Math.min(5000, threshold)); 
    }

    @Override
    public boolean isUndoing() {
        return this.undoStack.isUndoing();
    }

    @Override
    public List<SettingInfo<? extends Serializable>> getSettingInfos() {
        // Built on first use: the superclass settings followed by the three Canasta booleans that
        // getSetting reads in the scoring code.
        if (settingInfos == null) {
            settingInfos = Lists.newArrayList(Iterables.
                    concat(super.getSettingInfos(), Arrays.<SettingInfo<? extends Serializable>>asList(
                            SettingInfo.booleanSetting("canastaScoringIncludesRedThrees", Resources.getString("Setting.canastaScoringIncludesRedThrees.label"), Resources.getString("Setting.canastaScoringIncludesRedThrees.description"), false, true),
                            SettingInfo.booleanSetting("canastaScoringIncludesHand", Resources.getString("Setting.canastaScoringIncludesHand.label"), Resources.getString("Setting.canastaScoringIncludesHand.description"), false, true),
                            SettingInfo.booleanSetting("sideBySide", Resources.getString("Setting.sideBySideMode.label"), Resources.getString("Setting.sideBySideMode.description"), false, true))
            ));
        }
        return settingInfos;
    }

    @Override
    public boolean canSave() {
        // Saving is allowed only with at most one human player; e.g. one human and three AI
        // players may save, two humans may not.
        return Iterables.size(Iterables.filter(getContext().getPlayers(), Predicates.not(Player.isAIPlayer))) <= 1;
    }

    @Override
    protected <T extends Card> Pack<T> createPack() {
        return createPack(2, null);
    }

    @Override
    public boolean isGameFinished() {
        // Finished only when every participant has ENDED or QUIT; with no participants it returns
        // true.
        for (Player p : getContext().getParticipants()) {
            switch (p.getState()) {
                case ENDED:
                case QUIT:
                    continue;
                default:
                    return false;
            }
        }
        return true;
    }
}
