/*
 * Scores the dealer's hand and the crib, then waits for every human participant to acknowledge a
 * score summary before either ending the game or clearing the round for the next deal. The work
 * passes along a chain of instances. The first, created with no pending scores, computes them in
 * enter. Each scheduled successor carries the scores not yet applied, and its doAIActions applies
 * and announces one of them. Once the list is empty, enter builds the acknowledgement set,
 * getMessages offers the summary to those players, and performMessageAction removes each one as
 * they acknowledge until none remain.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.events.GameChangedEvent;
import com.prilarex.cards.api.events.PlayerBroadcastMessageEvent;
import com.prilarex.cards.api.games.CardRemoveOperation;
import com.prilarex.cards.api.games.GameMessageProvider;
import com.prilarex.cards.api.games.GameMessageProviders;
import com.prilarex.cards.api.games.PileRemoveOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.impl.games.PlayerRelativePosition;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.utils.BiFunctions;
import com.prilarex.utils.MoreIterables;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ShowDealerState extends AbstractGameState<CribbageGame> implements GameMessageProvider {
    private static final long serialVersionUID = 1L;
    /**
     * Id of the score summary message; getMessage and performMessageAction act only on this id.
     */
    static final UUID MESSAGE_SCORE = UUID.fromString("8ae6f0f9-70e4-47f1-921d-ea0fd910f146");
    /**
     * Not serialized; enter sets it each time the state is entered, and scoreCrib, getMessage and
     * performMessageAction read it, so they rely on enter having run first.
     */
    @SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED")
    private transient CribbageGame game;
    /**
     * Ids of human participants who have not yet acknowledged the summary; null until all scores
     * are applied, and not transient, so it is kept when the state is serialized.
     */
    private HashSet<UUID> pendingAcknowledgeMents;
    /**
     * Whether applying scores raised a WinException; read only once everyone has acknowledged, to
     * choose between winGame and the next deal.
     */
    private final boolean won;
    /**
     * Scores still to be applied one at a time: null means not yet computed, empty means all are
     * applied, which is when acknowledgements begin.
     */
    private final List<CombinationScorer.ScoreInfo> pendingScores;

    /**
     * Starting instance: no scores computed yet, so enter will compute them.
     */
    public ShowDealerState() {
        this(null, false);
    }

    /**
     * The list is copied, so later changes to the caller's list, including subList views passed by
     * doAIActions, don't reach this instance.
     */
    public ShowDealerState(List<CombinationScorer.ScoreInfo> pendingScores, boolean won) {
        this.won = won;
        this.pendingScores = pendingScores == null ? null : Lists.newArrayList(pendingScores);
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        return Collections.emptyList();
    }

    /**
     * On the first instance this computes the scores. With highlighting on, it hands the list to a
     * successor after a delay of 3000 so doAIActions can reveal it step by step. Otherwise it adds
     * every score at once and gives the successor an empty list after 1000, together with whether
     * any addition raised WinException. An instance with scores still pending does nothing here.
     */
    @Override
    protected void enter(CribbageGame game) throws OperationRejectedException {
        super.enter(game);
        this.game = game;
        // Read before anything else, so if enter runs again on an instance whose acknowledgement
        // set already exists, that set and any acknowledgements already removed from it are kept.
        boolean firstRun = pendingAcknowledgeMents == null;
        Player dealer = game.getPlayer(game.getDealerId());
        if (pendingScores == null) {
            List<CombinationScorer.ScoreInfo> scores = Lists.newArrayList();
            scores.addAll(game.scorePlayerHand(dealer));
            // handle crib
            Iterables.addAll(scores, scoreCrib());
            boolean showScoring = game.getSetting(CribbageGame.SETTING_SCORING_HIGHLIGHT);
            if (showScoring) {
                // The successor starts with won false because no score has been applied yet.
                game.asyncSetState(new ShowDealerState(scores, false), 3000);
            } else {
                boolean win = false;
                // The loop continues past a WinException, so the remaining entries are still
                // passed to increaseScore; the flag only records that one occurred.
                for (CombinationScorer.ScoreInfo si: scores) {
                    try {
                        game.increaseScore(dealer, si.score);
                    } catch (WinException e) {
                        win = true;
                    }
                }
                game.asyncSetState(new ShowDealerState(Collections.emptyList(), win), 1000);
            }
        } else if (pendingScores.isEmpty() && firstRun) {
            // Only non-AI participants must acknowledge, so getMessages never offers the summary
            // to AI players.
            pendingAcknowledgeMents = Sets.newHashSet(Iterables.transform(Iterables.filter(game.getContext().getParticipants(), Predicates.not(Player.isAIPlayer)), Uuids.getId));
        }
    }

    /**
     * Applies the first pending score to the dealer and broadcasts it, with its cards highlighted
     * across the turn-up pile, the dealer's show pile and the crib. It then schedules a successor
     * holding the rest of the list after 3000. With three scores pending, the successors hold two,
     * then one, then none, and the last one builds the acknowledgement set in enter. Does nothing
     * when the list is null or empty.
     */
    @Override
    protected void doAIActions(CribbageGame game) throws OperationException {
        super.doAIActions(game);
        // Release one pending score
        if (pendingScores != null && !pendingScores.isEmpty()) {
            Player dealer = game.getPlayer(game.getDealerId());
            boolean win = false;
            CombinationScorer.ScoreInfo si = pendingScores.get(0);
            try {
                game.increaseScore(dealer, si.score);
            } catch (WinException e) {
                win = true;
            }
            // The message key is built from the rule name, with the dealer's name and the points
            // as its arguments.
            String messageText = Resources.getString("Cribbage.score." + si.rule.getName(), dealer.getName(), si.score);
            PlayerBroadcastMessageEvent msg = new PlayerBroadcastMessageEvent(null, messageText, CribbageGame.highlightExpressions(si.cards, Arrays.asList(game.getDiscard(), game.getShowPile(dealer).get(), game.getCrib().get())));
            game.broadcastMessage(msg);
            // The successor's won flag reflects only the score applied in this step; the
            // constructor copies the subList view.
            game.asyncSetState(new ShowDealerState(pendingScores.subList(1, pendingScores.size()), win), 3000);
        }
    }

    @Override
    public String getWhatNext(Player player) {
        return Resources.getString("Generic.waitingForOtherPlayersToReadDialog");
    }

    /**
     * Scores the crib together with the turn-up card, which is the top of the discard pile, then
     * lets the game evaluate achievements for the dealer from the result.
     */
    private Iterable<CombinationScorer.ScoreInfo> scoreCrib() {
        final PlayingCard turnUp = (PlayingCard) game.getDiscard().getTopCard();
        // The cast through Iterable<?> only changes the static element type; nothing here checks
        // the crib's elements.
        Optional<PlayingCard> oneForHisNob = CribbageGame.oneForHisNob(turnUp, (Iterable<PlayingCard>)(Iterable<?>) game.getCrib().get());
        List<CombinationScorer.ScoreInfo> scores = CombinationScorer.scoreInfo(MoreIterables.prepend(game.getCrib().get(), game.getDiscard().getTopCard()), false);
        // His nob, when found among the crib cards for this turn-up, adds one point for that
        // single card.
        if (oneForHisNob.isPresent()) {
            scores.add(new CombinationScorer.ScoreInfo(CombinationScorer.Rule.ONE_FOR_HIS_NOB, 1, Collections.singletonList(oneForHisNob.get())));
        }
        // Groups the crib's playing cards plus the turn-up by suit. A single suit key means all of
        // them share one suit, so the crib flush scores 5 only when the turn-up matches as well.
        // For example, four hearts in the crib with a spade turn-up give two keys and no flush.
        ImmutableListMultimap<Suit, PlayingCard> cardsBySuit = Multimaps.index(MoreIterables.prepend(Iterables.filter(game.getCrib().get(), PlayingCard.class), turnUp), Cards.getSuit);
        if (cardsBySuit.keySet().size() == 1) {
            scores.add(new CombinationScorer.ScoreInfo(CombinationScorer.Rule.FLUSH, 5, cardsBySuit.values()));
        }
        Player dealer = game.getPlayer(game.getDealerId());
        // This runs on every call to scoreCrib, including each getMessage call for the summary.
        game.evaluateScoringAchievements(dealer, scores);
        return scores;
    }

    /**
     * Builds the summary from per-rule subtotals for the dealer's hand and for the crib, both
     * recomputed from the current piles. Every rule appears in both maps in enum order, with 0
     * where it scored nothing, because the loops walk Rule.values() into insertion-ordered maps.
     * Returns null for any other message id.
     */
    @Override
    public GameMessageDTO getMessage(UUID messageId, Player player, boolean mediaTypeHtml) {
        GameMessageDTO dto;
        if (MESSAGE_SCORE.equals(messageId)) {
            dto = new GameMessageDTO();
            dto.setId(messageId);
            Player dealer = game.getPlayer(game.getDealerId());
            HashMap<String, Object> attributes = Maps.newHashMap();
            Map<CombinationScorer.Rule, Integer> scoresByRule = Maps.newLinkedHashMap();
            List<CombinationScorer.ScoreInfo> scores = game.scorePlayerHand(dealer);
            ImmutableListMultimap<CombinationScorer.Rule, CombinationScorer.ScoreInfo> scoreInfosByRule = Multimaps.index(scores, CombinationScorer.ScoreInfo.getRule);
            for (CombinationScorer.Rule rule: CombinationScorer.Rule.values()) {
                List<CombinationScorer.ScoreInfo> scoresForRule = scoreInfosByRule.get(rule);
                // Sums the scores of this rule's entries starting from 0, so a rule with no
                // entries gives 0.
                int subTotalForRule = MoreIterables.reduce(Iterables.transform(scoresForRule, CombinationScorer.ScoreInfo.getScore), BiFunctions.sumInt, 0);
                scoresByRule.put(rule, subTotalForRule);
            }
            attributes.put("player", dealer);
            attributes.put("handScores", scoresByRule);
            Iterable<CombinationScorer.ScoreInfo> cribScores = scoreCrib();
            ImmutableListMultimap<CombinationScorer.Rule, CombinationScorer.ScoreInfo> cribScoresByRule = Multimaps.index(cribScores, CombinationScorer.ScoreInfo.getRule);
            Map<CombinationScorer.Rule, Integer> cribSubtotalsByRule = Maps.newLinkedHashMap();
            for (CombinationScorer.Rule rule: CombinationScorer.Rule.values()) {
                cribSubtotalsByRule.put(rule, MoreIterables.reduce(Iterables.transform(cribScoresByRule.get(rule), CombinationScorer.ScoreInfo.getScore), BiFunctions.sumInt, 0));
            }
            attributes.put("cribScores", cribSubtotalsByRule);
            dto.jspRedirect(GameMessageProviders.redirectUriFromMessage("cribbage/ShowDealerScores.jsp"), attributes);
        } else {
            dto = null;
        }
        return dto;
    }

    @Override
    public List<UUID> getMessages(Player player) {
        // The message is offered only after every score is applied and only to a player still in
        // the acknowledgement set, so it stops being offered to a player once they acknowledge.
        return pendingScores != null && pendingScores.isEmpty() && player != null && pendingAcknowledgeMents != null && pendingAcknowledgeMents.contains(player.getId()) ? Collections.singletonList(MESSAGE_SCORE) : Collections.emptyList();
    }

    /**
     * Action 1 acknowledges the summary, and other actions are ignored. When the last human
     * acknowledges, a recorded win goes to the dealer; otherwise the round's piles are cleared and
     * the deal passes on.
     */
    @Override
    public void performMessageAction(UUID playerId, UUID messageId, Map<String, String[]> parameters) throws OperationRejectedException {
        if (MESSAGE_SCORE.equals(messageId)) {
            switch (GameMessageProviders.getAction(parameters)) {
                case 1:
                    // Removing an id that is absent changes nothing, but the change event is still
                    // posted.
                    pendingAcknowledgeMents.remove(playerId);
                    game.getEventBus().post(new GameChangedEvent());
                    if (pendingAcknowledgeMents.isEmpty()) {
                        if (won) {
                            game.winGame(game.getDealerId());
                        } else {
                            Player dealer = game.getPlayer(game.getDealerId());
                            for (Player p: game.getActivePlayers()) {
                                // Each show pile is emptied, removing cards from index 0 up to its
                                // size, before the pile itself is removed from the table.
                                game.getOperationProcessor().performOperation(null, game, new CardRemoveOperation(game.getShowPile(p).get(), 0, ((DelegatingPile) game.getShowPile(p).get()).size()));
                                game.getOperationProcessor().performOperation(null, game, new PileRemoveOperation(game.getTable(), game.getShowPile(p).get(), p.getId()));
                            }
                            game.getOperationProcessor().performOperation(null, game, new CardRemoveOperation(game.getCrib().get(), 0, ((DelegatingPile) game.getCrib().get()).size()));
                            game.getOperationProcessor().performOperation(null, game, new PileRemoveOperation(game.getTable(), game.getCrib().get(), game.getDealerId()));
                            // The discard pile is emptied but stays on the table.
                            game.getOperationProcessor().performOperation(null, game, new CardRemoveOperation(game.getDiscard(), 0, game.getDiscard().size()));
                            // The next dealer is the player to the current dealer's left.
                            game.setDealerId(PlayerRelativePosition.LEFT.playerRelativeTo(game, dealer).getId());
                            game.setState(new ReadyToDealState());
                        }
                    }
                    break;
            }
        }
    }
}
