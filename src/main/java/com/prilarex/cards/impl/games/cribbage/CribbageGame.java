/*
 * Runs a two-player cribbage match. Setup builds the table, moves a shuffled 52-card pack into the
 * cut pile, makes the first player the dealer and enters CutState. After that, actions come from
 * the current state, and the state classes call back into the helpers here. Those helpers find or
 * create per-player play, show and crib piles, score hands and add points. The shared "HUD2_VALUE"
 * stat holds each player's score. It drives the board pegs, the win check that throws
 * WinException, the achievements and the final-score message.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.CardActions;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.CardAddOperation;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.api.games.GameMessageProviders;
import com.prilarex.cards.api.games.PileAddOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.SimpleTablePile;
import com.prilarex.cards.api.games.settings.SettingInfo;
import com.prilarex.cards.impl.FiftyTwoCardDeck;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.StandardDeckOrder;
import com.prilarex.cards.impl.SuitAndRankComparator;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.TableView;
import com.prilarex.cards.impl.games.AbstractGame;
import com.prilarex.cards.impl.games.PlayerRelativePosition;
import com.prilarex.cards.impl.games.SortHandAction;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.CardExpressionDTO;
import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.StatDTO;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.utils.MoreIterables;
import com.prilarex.utils.geometry.Points;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CribbageGame extends AbstractGame<CribbageGame>
{

    /**
     * Set by startImpl to the first player, and changed through setDealerId. getCrib and
     * createCribPile read it to decide whose crib pile is meant.
     */
    private UUID dealerId;
    private TableView table;
    static final String PILE_CRIB = "Crib";
    static final String PILE_PLAY = "Play";
    static final String PILE_SHOW = "Show";
    private static final long serialVersionUID = 1L;
    private CribbageBoard cribbageBoard;
    static final UUID CRIBBAGE_BOARD_ID = UUID.fromString("0160d639-6415-42b6-8776-453cfaf442ca");
    static final UUID CRIBBAGE_PEG_RED1_ID = UUID.fromString("1e088c4a-127a-4831-9690-53876f4a4734");
    static final UUID CRIBBAGE_PEG_RED2_ID = UUID.fromString("5359e687-4750-452d-8958-f8583c85ef6d");
    static final UUID CRIBBAGE_PEG_BLUE1_ID = UUID.fromString("f21c1246-00b2-4021-aad0-2f40e9c536b6");
    static final UUID CRIBBAGE_PEG_BLUE2_ID = UUID.fromString("05069398-671b-47c4-9556-df4e1e3db5e6");
    static final UUID DISCARD_ID = UUID.fromString("81c5039d-829a-40d6-94f2-51ce6d87e07b");
    static final UUID CUT_ID = UUID.fromString("2721afde-718f-4841-a5b5-4dbffa7b3b17");
    static final UUID PLAY_ID = UUID.fromString("ad820c38-2b52-4e67-9b2d-8b3c9095a3ad");
    /**
     * Searches only the given cards, not the turn-up itself, for a jack in the turn-up's suit.
     * Absent means no jack of that suit is there.
     */
    static Optional<PlayingCard> oneForHisNob(PlayingCard turnUp, Iterable<PlayingCard> cards)
    {
    	Suit turnUpSuit = turnUp.getSuit();
    	return Iterables.tryFind(cards, Predicates.and(Cards.withRank(Rank.JACK), Cards.withSuit(turnUpSuit)));
    }

    /**
     * Builds a one-card expression for each card, using the first pile in list order whose view
     * contains it. The end index is exclusive, so a card at index 2 gives start 2 and end 3. A
     * card found in no pile adds nothing, so the result can be shorter than the input.
     */
    static List<CardExpressionDTO> highlightExpressions(List<PlayingCard> cards, List<? extends Pile> piles) {
        List<CardExpressionDTO> result = Lists.newArrayList();
        for (PlayingCard card : cards) {
            for (Pile p : piles) {
                int i = p.getView().indexOf(card);
                if (i != -1) {
                    CardExpressionDTO expr = new CardExpressionDTO();
                    expr.setSourceCardStartIndex(i);
                    expr.setSourceCardEndIndex(i+1);
                    expr.setSourcePileId(p.getId());
                    result.add(expr);
                    break;
                }
            }
        }
        return result;
    }
    /**
     * A rank ordered before TEN scores its ordinal plus one, so ordinal 4 gives 5. TEN and every
     * rank after it score 10. Anything that is not a PlayingCard scores 0.
     */
    static final Function<Card, Integer> cardScore = new Function<Card,Integer>() {
        @Override
        public Integer apply(final Card c)
        {
            final Integer score;
            if (c instanceof PlayingCard) {
                Rank rank = ((PlayingCard) c).getRank();
                score = rank.ordinal() < Rank.TEN.ordinal() ? rank.ordinal()+1 : 10;
            } else {
                score = 0;
            }
            return score;
        }
    };

    public CribbageGame(GameContext context)
    {
        super(context);
    }

    @Override
    protected void postDeserializeTable(DeserializationContext context) throws PostDeserializationException
    {
        table.postDeserialize(context);
    }

    @Override
    public boolean canStart()
    {
        // Requires exactly two players, matching the provider's minimum and maximum.
        return getContext().getPlayers().size() == 2;
    }

    @Override
    public boolean canSave()
    {
        // Counts players who are not AI. Saving is allowed only when at most one human is in the
        // game.
        return Iterables.size(Iterables.filter(getContext().getPlayers(), Predicates.not(Player.isAIPlayer))) <= 1;
    }

    @Override
    protected void startImpl() throws OperationRejectedException
    {
        // initialize new game
        table = new TableView(getEventBus());
        TablePile pile = new SimpleTablePile(getEventBus(), "Cut", null, CUT_ID);
        CutPile cutPile = new CutPile(pile, PileView.Policy.EITHER);
        cutPile.setPos(Points.newPoint2D(600,0));
        table.addPile(cutPile);
        Pack<PlayingCard> pack = new FiftyTwoCardDeck().createPack(new StandardDeckOrder());
        pack.shuffle();
        // Moves the whole shuffled pack into the cut pile through the operation processor, so the
        // move goes through the same processing as in-game card moves.
        getOperationProcessor().performOperation(null, this, new CardAddOperation(cutPile, 0, pack.remove(0, pack.size()), true, true));
        TablePileView discard = new DelegatingPile(new SimpleTablePile(getEventBus(), "Discard", null, DISCARD_ID));
        discard.setPos(Points.newPoint2D());
        table.addPile(discard);
        TablePile playPile = new SimpleTablePile(getEventBus(), PILE_PLAY, null, PLAY_ID);
        TablePileView playView = new TablePileView(playPile, PileView.Policy.FACE_UP);
        table.addPile(playView);
        // The dealer must be chosen before the loop below, because each participant's turn flag is
        // set by comparing against it.
        dealerId = getContext().getPlayers().iterator().next().getId();
        for (Player p : getContext().getParticipants()) {
            p.setMyTurn(this, dealerId.equals(p.getId()));
            p.setStat(null, this, StatDTO.privateName("HUD1_VALUE"), 0);
            // Every participant's running count starts at 0 with a limit of 31. Only non-table
            // participants get the "HUD2_VALUE" score stat, which increaseScore and the
            // final-score message read.
            p.setStat(null, this, StatDTO.privateName("HUD1_THRESHOLD"), 31);
            if (!Player.isTable.apply(p)) {
                p.setStat(null, this, "HUD2_VALUE", 0);
            }
        }
        setState(new CutState());
        // Created after the piles and state, and needed before any increaseScore call, because
        // pegging reads this field.
        cribbageBoard = new CribbageBoard(this);
        table.addGameObject(cribbageBoard.getBoard());
    }

    @Override
    public String getName() {
        return CribbageGameProvider.NAME;
    }

    @Override
    public TableView getTable()
    {
        return table;
    }

    @Override
    protected List<? extends CardActionInfo> getActionsImpl(final Player player)
    {
        return getState().getActions(player);
    }

    @Override
    public CardAction createAction(final Player player, final Map<String, List<String>> params)
    {
        CardAction action;
        switch (CardActions.getName(params)) {
            case "Deal":
                action = new DealAction();
                break;
            case "Sort":
                action = new SortHandAction(player.getId(), SuitAndRankComparator.ACES_LOW_RANK_COMPARATOR);
                break;
            // Accepted only while the state is PlayState. Otherwise control falls through to
            // default and throws IllegalArgumentException, just like an unknown action name.
            case "Go":
                if (getState() instanceof PlayState) {
                    action = new GoAction((PlayState)getState());
                    break;
                }
            default:
                throw new IllegalArgumentException();
        }
        return action;
    }

    @Override
    public CardAction getPileAction(final Pile pile, final Player player)
    {
        return null;
    }

    @Override
    public UUID getDealerId()
    {
        return dealerId;
    }

    public void setDealerId(UUID playerId) {
        dealerId = playerId;
    }

    DelegatingPile getDiscard()
    {
        return (DelegatingPile)getTable().getPile("Discard");
    }

    Optional<DelegatingPile> getCrib() {
        // Searches only piles belonging to the current dealer, so it finds nothing after the
        // dealer changes unless a crib was created for the new dealer.
        return Iterables.tryFind(Iterables.filter(getTable().getPilesForPlayer(getPlayer(getDealerId())), DelegatingPile.class), Names.withName(PILE_CRIB));
    }

    Optional<DelegatingPile> getPlayPile(Player p, int index) {
        // The name is "Play" plus the index, for example "Play2". Filtering to DelegatingPile
        // keeps the shared "Play" pile, a plain TablePileView, from matching.
        return Iterables.tryFind(Iterables.filter(getTable().getPilesForPlayer(p), DelegatingPile.class), Names.withName(PILE_PLAY + index));
    }

    Optional<DelegatingPile> getShowPile(Player p) {
        return Iterables.tryFind(Iterables.filter(getTable().getPilesForPlayer(p), DelegatingPile.class), Names.withName(PILE_SHOW));
    }

    DelegatingPile createPlayPile(Player p, int index) throws OperationRejectedException {
        // Each play pile is owned by the player and faces east with a preferred size of 4. It is
        // added to the table through the operation processor under that player's id.
        SimpleTablePile playPile = new SimpleTablePile(getEventBus(), PILE_PLAY + index, p);
        DelegatingPile playPileView = new DelegatingPile(playPile, PileView.Policy.EITHER);
        playPileView.setOrientation(PileOrientation.EAST);
        playPileView.setPreferredSize(4);
        getOperationProcessor().performOperation(null, this, new PileAddOperation(getTable(), playPileView, p.getId(), true));
        return playPileView;
    }

    DelegatingPile createCribPile(Player dealer) throws OperationRejectedException {
        TablePile crib = new SimpleTablePile(getEventBus(), PILE_CRIB, dealer);
        DelegatingPile cribView = new DelegatingPile(crib, PileView.Policy.FACE_DOWN);
        cribView.setPreferredSize(4);
        cribView.setOrientation(PileOrientation.EAST);
        // The pile is owned by the dealer argument, but it is registered under the dealerId field,
        // so both should name the same player.
        getOperationProcessor().performOperation(null, this, new PileAddOperation(getTable(), cribView, dealerId, true));
        return cribView;
    }

    DelegatingPile createShowPile(Player p) throws OperationRejectedException {
        SimpleTablePile showPile = new SimpleTablePile(getEventBus(), PILE_SHOW, p);
        DelegatingPile showPileView = new DelegatingPile(showPile, PileView.Policy.FACE_UP);
        showPileView.setOrientation(PileOrientation.EAST);
        showPileView.setPreferredSize(4);
        getOperationProcessor().performOperation(null, this, new PileAddOperation(getTable(), showPileView, p.getId(), true));
        return showPileView;
    }

    /**
     * Adds the points to "HUD2_VALUE" first, then moves the pegs, then checks for a win. A failed
     * peg update is only logged, so the score and the win check still go ahead. With a threshold
     * of 121, a player on 118 who gains 4 reaches 122, and WinException carries their id.
     */
    void increaseScore(Player p, int amount) throws WinException {
        p.increaseStat(null, this, "HUD2_VALUE", amount);
        try {
            // The first player in getPlayers order always uses the blue pegs, and the other player
            // uses red.
            if (getContext().getPlayers().iterator().next().equals(p)) {
                cribbageBoard.setBlueScore(null, this, p.getStat("HUD2_VALUE"));
            } else {
                cribbageBoard.setRedScore(null, this, p.getStat("HUD2_VALUE"));
            }
        } catch (OperationRejectedException ex) {
            Logger.getLogger(CribbageGame.class.getName()).log(Level.WARNING, "Unable to update cribbage pegs", ex);
        }
        if (p.getStat("HUD2_VALUE") >= getContext().getMatchThreshold()) {
            throw new WinException(p.getId());
        }
    }

    void winGame(UUID winner) throws OperationRejectedException
    {
        for (Player player : getContext().getPlayers()) {
            player.addAchievement(this, CribbageGameProvider.ACHIEVEMENT_PLAY_CRIBBAGE);
        }
        Player winPlayer = getPlayer(winner);
        // With two players, the player to the winner's left is the other player.
        Player losePlayer = PlayerRelativePosition.LEFT.playerRelativeTo(this, winPlayer);
        // Lurch is granted only under the default 121 target, when the loser has at most 90. A
        // loser on 90 triggers it, but one on 91 does not.
        if (getContext().getMatchThreshold() == getDefaultMatchThreshold(MatchType.POINTS_TARGET)
                && losePlayer.getStat("HUD2_VALUE") <= 90)
        {
            winPlayer.addAchievement(this, CribbageGameProvider.ACHIEVEMENT_LURCH);
        }
        winLoseOrDrawMatch(getPlayer(winner));
    }

    /**
     * The turn-up is read as the top card of the discard pile, and the player's show pile must
     * already exist, since Optional.get throws when it is absent. Nob and flush are added here on
     * top of CombinationScorer's results. This relies on the list returned by scoreInfo accepting
     * additions.
     */
    List<CombinationScorer.ScoreInfo> scorePlayerHand(Player p) {
        PlayingCard turnUp = (PlayingCard)getDiscard().getTopCard();
        DelegatingPile hand = getShowPile(p).get();
        List<CombinationScorer.ScoreInfo> scores = CombinationScorer.scoreInfo(MoreIterables.prepend(hand, turnUp), false);
        Optional<PlayingCard> oneForHisNob = oneForHisNob(turnUp, (Iterable<PlayingCard>)(Iterable<?>)hand);
        if (oneForHisNob.isPresent()) {
            scores.add(new CombinationScorer.ScoreInfo(CombinationScorer.Rule.ONE_FOR_HIS_NOB, 1, Collections.singletonList(oneForHisNob.get())));
        }

        List<PlayingCard> cardsInHand = (List<PlayingCard>)(List<?>)hand.getView();
        // Groups the hand's cards by suit. A single key means every hand card shares one suit. An
        // empty hand has no keys and so never counts as a flush.
        ImmutableListMultimap<Suit, ?> handBySuit = Multimaps.index(cardsInHand, Cards.getSuit);
        if (handBySuit.keySet().size() == 1) {
            // A flush that the turn-up also matches scores 5 and lists all five cards. Otherwise
            // only the hand's four cards score 4.
            if (turnUp.getSuit().equals(handBySuit.keySet().iterator().next())) {
                scores.add(new CombinationScorer.ScoreInfo(CombinationScorer.Rule.FLUSH, 5, MoreIterables.prepend(cardsInHand, turnUp)));
            } else {
                scores.add(new CombinationScorer.ScoreInfo(CombinationScorer.Rule.FLUSH, 4, cardsInHand));
            }
        }

        evaluateScoringAchievements(p, scores);
        return scores;
    }

    /**
     * Looks at each score entry on its own, so one hand can earn several achievements. A RUN entry
     * earns one only when it scores exactly 4 or 5. Any FLUSH score other than 5 earns the
     * four-card flush achievement.
     */
    void evaluateScoringAchievements(Player p, List<CombinationScorer.ScoreInfo> scores) {
        for (CombinationScorer.ScoreInfo score : scores) {
            if (score.getRule() == CombinationScorer.Rule.ONE_FOR_HIS_NOB) {
                p.addAchievement(this, CribbageGameProvider.ACHIEVEMENT_ONE_FOR_HIS_NOB);
            }
            if (score.getRule() == CombinationScorer.Rule.RUN) {
                if (score.getScore() == 4) {
                    p.addAchievement(this, CribbageGameProvider.ACHIEVEMENT_RUN_OF_FOUR);
                } else if (score.getScore() == 5) {
                    p.addAchievement(this, CribbageGameProvider.ACHIEVEMENT_RUN_OF_FIVE);
                }
            }
            if (score.getRule() == CombinationScorer.Rule.FOUR_OF_A_KIND) {
                p.addAchievement(this, CribbageGameProvider.ACHIEVEMENT_FOUR_OF_A_KIND);
            }
            if (score.getRule() == CombinationScorer.Rule.FLUSH) {
                if (score.getScore() == 5) {
                    p.addAchievement(this, CribbageGameProvider.ACHIEVEMENT_FLUSH_OF_FIVE);
                } else {
                    p.addAchievement(this, CribbageGameProvider.ACHIEVEMENT_FLUSH_OF_FOUR);
                }
            }
        }
    }

    @Override
    public URI getObjective(Map<String, Object> jspAttributesOut)
    {
        return GameMessageProviders.redirectUriFromMessage("cribbage/Objective.jsp");
    }
    @Override
    public int getDefaultMatchThreshold(MatchType matchType)
    {
        // The points target defaults to 121. Other match types use the inherited default.
        return matchType == MatchType.POINTS_TARGET ? 121 : super.getDefaultMatchThreshold(matchType);
    }

    @Override
    public GameMessageDTO getMessage(final UUID messageId, final Player player, boolean mediaTypeHtml)
    {
        GameMessageDTO dto;
        // The victory message chooses its title and text from the asking player's state. It shows
        // every player's score in player order, kept by the linked map. Every other message id is
        // handled by the superclass.
        if (GameMessageDTO.VICTORY_MESSAGE_ID.equals(messageId)) {
            dto = new GameMessageDTO();
            dto.setId(messageId);
            Map<String, Object> attributes = Maps.newHashMap();
            switch (player.getState()) {
                case WON:
                    attributes.put("title", Resources.getString("Generic.victoryWinTitle"));
                    attributes.put("message", Resources.getString("Generic.victoryWinMessage"));
                    break;
                case LOST:
                    attributes.put("title", Resources.getString("Generic.victoryLoseTitle"));
                    attributes.put("message", Resources.getString("Generic.victoryLoseMessage"));
                    break;
                case DRAWN:
                    attributes.put("title", Resources.getString("Generic.victoryDrawTitle"));
                    attributes.put("message", Resources.getString("Generic.victoryDrawMessage"));
                    break;
                default:
                    attributes.put("title", Resources.getString("Generic.victoryDefaultTitle"));
                    attributes.put("message", Resources.getString("Generic.victoryDefaultMessage"));
            }
            Map<String, Integer> scores = Maps.newLinkedHashMap();
            for (Player p : getContext().getPlayers()) {
                scores.put(p.getName(), p.getStat("HUD2_VALUE"));
            }
            attributes.put("playersToScores", scores);
            dto.jspRedirect(GameMessageProviders.redirectUriFromMessage("cribbage/FinalScores.jsp"), attributes);
        } else {
            dto = super.getMessage(messageId, player, mediaTypeHtml);
        }
        return dto;
    }

    @Override
    public List<UUID> getMessages(final Player player)
    {
        final List<UUID> messages;
        if (player == null) {
            messages = super.getMessages(null);
        } else {
            // Once a player has won, lost, drawn or ended, the victory message id comes before the
            // inherited messages.
            switch (player.getState()) {
                case WON:
                case LOST:
                case DRAWN:
                case ENDED:
                    messages = ImmutableList.<UUID>builder().add(GameMessageDTO.VICTORY_MESSAGE_ID).addAll(super.getMessages(player)).build();
                    break;
                default:
                    messages = super.getMessages(player);
            }
        }
        return messages;
    }

    static final SettingInfo<Boolean> SETTING_AUTO_GO = new SettingInfo<Boolean>(
            "autoGo", Resources.getString("Cribbage.setting.autoGo.label"),
            Resources.getString("Cribbage.setting.autoGo.description"),
            Boolean.class, false, null, true, false);

    static final SettingInfo<Boolean> SETTING_SCORING_HIGHLIGHT = new SettingInfo<Boolean>(
            "scoringHighlight", Resources.getString("Cribbage.setting.scoringHighlight.label"),
            Resources.getString("Cribbage.setting.scoringHighlight.description"),
            Boolean.class, true, null, true, false);

    @Override
    public List<SettingInfo<? extends Serializable>> getSettingInfos() {
        // The two cribbage settings come after the inherited settings in the returned list.
        return ImmutableList.<SettingInfo<? extends Serializable>>builder().addAll(super.getSettingInfos()).add(SETTING_AUTO_GO, SETTING_SCORING_HIGHLIGHT).build();
    }
}
