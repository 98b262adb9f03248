/*
 * Shows and scores the non-dealer's hand. Once every human participant has acknowledged the
 * summary, it hands over to ShowDealerState, or ends the game with the non-dealer winning. All its
 * work runs in doAIActions across a chain of instances. The first moves every play pile into the
 * show piles, turns the crib face up and scores the hand; each successor applies one pending
 * score; and the instance holding an empty list builds the acknowledgement set. The non-dealer is
 * taken as the player to the dealer's left.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.events.GameChangedEvent;
import com.prilarex.cards.api.events.PlayerBroadcastMessageEvent;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.GameMessageProvider;
import com.prilarex.cards.api.games.GameMessageProviders;
import com.prilarex.cards.api.games.PileRemoveOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.impl.games.PlayerRelativePosition;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.CardExpressionDTO;
import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.utils.BiFunctions;
import com.prilarex.utils.MoreIterables;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ShowNonDealerState extends AbstractGameState<CribbageGame> implements GameMessageProvider {
    private static final long serialVersionUID = 1L;
    static final UUID MESSAGE_SCORE = UUID.fromString("c6a891a8-11f3-4a44-929e-3f7355805404");
    /**
     * Not serialized; set in enter and read by the helper methods and the message methods.
     */
    private transient CribbageGame game;
    /**
     * Ids of humans yet to acknowledge; null until doAIActions runs on an instance whose pending
     * list is empty.
     */
    private HashSet<UUID> pendingAcknowledgeMents;
    /**
     * null means the hand is not yet shown or scored, non-empty means scores are still to be
     * revealed, and empty means all are applied.
     */
    private final List<CombinationScorer.ScoreInfo> pendingScores;
    private final boolean won;

    public ShowNonDealerState() {
        this(null, false);
    }

    /**
     * The list is copied, so the subList views passed in by doAIActions are not shared with the
     * previous instance.
     */
    public ShowNonDealerState(List<CombinationScorer.ScoreInfo> pendingScores, boolean won) {
        this.pendingScores = pendingScores != null ? Lists.newArrayList(pendingScores) : null;
        this.won = won;
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        return Collections.emptyList();
    }

    /**
     * Only stores the game; unlike ShowDealerState, nothing is computed on entry, so progress
     * depends on doAIActions.
     */
    @Override
    protected void enter(CribbageGame game) throws OperationRejectedException {
        super.enter(game);
        this.game = game;
    }

    /**
     * Picks one of three steps from the pending list and the acknowledgement set; an instance with
     * an empty list and an existing set does nothing.
     */
    @Override
    protected void doAIActions(CribbageGame game) throws OperationException {
        super.doAIActions(game);
        if (pendingScores == null) {
            // Transfer play piles of each player to show piles
            for (Player p : game.getActivePlayers()) {
                // A show pile is created only for a player who lacks one.
                if (!game.getShowPile(p).isPresent()) {
                    game.createShowPile(p);
                }
                // Walks play piles by index until one is absent. Each pile's cards are appended at
                // showPile.size(), the end of the show pile, before the emptied play pile is
                // removed from the table.
                for (int i = 0; game.getPlayPile(p, i).isPresent(); i++) {
                    DelegatingPile playPile = game.getPlayPile(p, i).get();
                    DelegatingPile showPile = game.getShowPile(p).get();
                    game.getOperationProcessor().performOperation(null, game, new CardTransferOperation(playPile.expressionFor(0, playPile.size()), showPile, showPile.size(), false, true));
                    game.getOperationProcessor().performOperation(null, game, new PileRemoveOperation(game.getTable(), playPile, p.getId()));
                }
            }
            // The crib is turned face up here, before ShowDealerState scores it.
            game.getCrib().get().setPolicy(null, game, PileView.Policy.FACE_UP, true);
            Player dealer = game.getPlayer(game.getDealerId());
            Player nonDealer = PlayerRelativePosition.LEFT.playerRelativeTo(game, dealer);
            boolean showScoring = game.getSetting(CribbageGame.SETTING_SCORING_HIGHLIGHT);
            if (showScoring) {
                // With highlighting on, the successor receives the whole scored list after a delay
                // of 3000, and its doAIActions then reveals the entries one by one.
                game.asyncSetState(new ShowNonDealerState(game.scorePlayerHand(nonDealer), false), 3000);
            } else {
                // score
                boolean win = false;
                // The loop continues past a WinException, so every entry is still passed to
                // increaseScore.
                for (CombinationScorer.ScoreInfo si: game.scorePlayerHand(nonDealer)) {
                    try {
                        game.increaseScore(nonDealer, si.score);
                    } catch (WinException e) {
                        win = true;
                    }
                }
                game.asyncSetState(new ShowNonDealerState(Collections.emptyList(), win), 1000);
            }
        } else if (!pendingScores.isEmpty()) {
            // Releases the first pending score: adds it to the non-dealer, broadcasts it with its
            // cards highlighted, and schedules the remainder after 3000. With two scores pending,
            // the next instance holds one and the one after it holds none.
            Player nonDealer = getNonDealer();
            CombinationScorer.ScoreInfo si = pendingScores.get(0);
            boolean win = false;
            try {
                game.increaseScore(nonDealer, si.score);
            } catch (WinException e) {
                win = true;
            }
            String messageText = Resources.getString("Cribbage.score." + si.rule.getName(), nonDealer.getName(), si.score);
            PlayerBroadcastMessageEvent msg = new PlayerBroadcastMessageEvent(null, messageText, highlightExpressions(si.cards));
            game.broadcastMessage(msg);
            game.asyncSetState(new ShowNonDealerState(pendingScores.subList(1, pendingScores.size()), win), 3000);
        } else if (pendingAcknowledgeMents == null) {
            // Only human participants are asked to acknowledge; the change event is posted so
            // listeners learn that the summary is now offered.
            pendingAcknowledgeMents = Sets.newHashSet(Iterables.transform(Iterables.filter(game.getContext().getParticipants(), Predicates.not(Player.isAIPlayer)), Uuids.getId));
            game.getEventBus().post(new GameChangedEvent());
        }
    }

    /**
     * The non-dealer is the player to the dealer's left.
     */
    private Player getNonDealer() {
        Player dealer = game.getPlayer(game.getDealerId());
        return PlayerRelativePosition.LEFT.playerRelativeTo(game, dealer);
    }

    private DelegatingPile getShowPile() {
        return game.getShowPile(getNonDealer()).get();
    }

    /**
     * Builds highlight expressions by locating the given cards in the turn-up pile and the
     * non-dealer's show pile.
     */
    private List<CardExpressionDTO> highlightExpressions(List<PlayingCard> cards) {
        return CribbageGame.highlightExpressions(cards, Arrays.asList(game.getDiscard(), getShowPile()));
    }

    @Override
    public String getWhatNext(Player player) {
        return Resources.getString("Generic.waitingForOtherPlayersToReadDialog");
    }

    /**
     * Builds the summary with one subtotal per rule for the non-dealer's hand, recomputed on every
     * call. Every rule appears in enum order, with 0 when it scored nothing. Returns null for
     * other message ids.
     */
    @Override
    public GameMessageDTO getMessage(UUID messageId, Player player, boolean mediaTypeHtml) {
        GameMessageDTO dto;
        if (MESSAGE_SCORE.equals(messageId)) {

            dto = new GameMessageDTO();
            dto.setId(messageId);
            HashMap<String, Object> attributes = Maps.newHashMap();
            Player dealer = game.getPlayer(game.getDealerId());
            Player nonDealer = PlayerRelativePosition.LEFT.playerRelativeTo(game, dealer);
            List<CombinationScorer.ScoreInfo> scores = game.scorePlayerHand(nonDealer);
            ImmutableListMultimap<CombinationScorer.Rule, CombinationScorer.ScoreInfo> scoreInfosByRule = Multimaps.index(scores, CombinationScorer.ScoreInfo.getRule);
            Map<CombinationScorer.Rule, Integer> scoresByRule = Maps.newLinkedHashMap();
            for (CombinationScorer.Rule rule: CombinationScorer.Rule.values()) {
                int subTotalForRule = MoreIterables.reduce(Iterables.transform(scoreInfosByRule.get(rule), CombinationScorer.ScoreInfo.getScore), BiFunctions.sumInt, 0);
                scoresByRule.put(rule, subTotalForRule);
            }
            attributes.put("player", nonDealer);
            attributes.put("scores", scoresByRule);
            dto.jspRedirect(GameMessageProviders.redirectUriFromMessage("cribbage/ShowNonDealerScores.jsp"), attributes);
        } else {
            dto = null;
        }
        return dto;
    }

    @Override
    public List<UUID> getMessages(Player player) {
        // Offered only once every score is applied, and only to a player whose id is still
        // awaited.
        return player != null && pendingScores != null && pendingScores.isEmpty() && pendingAcknowledgeMents != null && pendingAcknowledgeMents.contains(player.getId()) ?
            Collections.singletonList(MESSAGE_SCORE) : Collections.emptyList();
    }

    /**
     * Action 1 acknowledges the summary, and other actions are ignored. When none remain, the
     * non-dealer wins if a WinException was recorded; otherwise a fresh ShowDealerState starts the
     * dealer's show and computes its own scores on entry.
     */
    @Override
    public void performMessageAction(UUID playerId, UUID messageId, Map<String, String[]> parameters) throws OperationRejectedException {
        if (MESSAGE_SCORE.equals(messageId)) {
            switch (GameMessageProviders.getAction(parameters)) {
                case 1:
                    pendingAcknowledgeMents.remove(playerId);
                    game.getEventBus().post(new GameChangedEvent());
                    if (pendingAcknowledgeMents.isEmpty()) {
                        if (won) {
                            Player dealer = game.getPlayer(game.getDealerId());
                            Player nonDealer = PlayerRelativePosition.LEFT.playerRelativeTo(game, dealer);
                            game.winGame(nonDealer.getId());
                        } else {
                            game.setState(new ShowDealerState());
                        }
                    }
                    break;
            }
        }
    }
}
