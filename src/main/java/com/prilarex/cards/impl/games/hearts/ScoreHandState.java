/*
 * Settles a finished hand and decides whether the match is over. On entry each active player's
 * "_HAND" points are moved into "MATCH_TOTAL"; a player with 26 hand points instead adds 0 while
 * every other active player adds 26. The match then ends for a single-hand match, when a
 * fixed-deals match reaches its deal count, or when the highest total reaches the threshold. At
 * that point the lowest totals win, achievements and scoreboard stats are recorded, and every
 * player wins or loses. Meanwhile only the dealer may collect cards, and finished players get a
 * victory message that can restart the game.
 */
package com.prilarex.cards.impl.games.hearts;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.games.GameMessageProvider;
import com.prilarex.cards.api.games.GameMessageProviders;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.PlayerAchievementChangeOperation;
import com.prilarex.cards.impl.SimpleActionInfo;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.AchievementDTO;
import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.cards.rest.api.StatDTO;
import com.prilarex.utils.BiFunctions;
import com.prilarex.utils.MoreIterables;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

class ScoreHandState extends AbstractGameState<HeartsGame> implements GameMessageProvider {
    private static final long serialVersionUID = 1L;

    /**
     * Kept from construction because getActions, getWhatNext and performMessageAction receive no
     * game argument.
     */
    private final HeartsGame game;

    /**
     * Reads a player's running match total; used with reduce below to find the highest total.
     */
    private static final Function<Player, Integer> getScore = new Function<Player, Integer> () {
        @Override
        public Integer apply(Player input) {
            return input.getStat("MATCH_TOTAL");
        }
    };

    public ScoreHandState(HeartsGame game) {
        this.game = game;
    }

    @Override
    protected void enter(HeartsGame game) throws OperationRejectedException {
        super.enter(game);
        Player moonShooter = null;
        // The shooter is any active player whose hand score is exactly 26; if several matched, the
        // last one in active-player order would be kept.
        for (Player player : game.getActivePlayers()) {
            if (player.getStat("_HAND") == 26)
                moonShooter = player;
        }
        if (moonShooter == null) {
            for (Player player : game.getActivePlayers()) {
                int handScore = player.getStat("_HAND");
                // if nobody shot the moon, clean sheet earned by 0-scoring players.
                if (handScore == 0) {
                    player.addAchievement(game, "040_CLEAN_SHEET");
                }
                // Adding the negated current value zeroes "_HAND" for the next hand, e.g. a hand
                // score of 7 is reduced by 7 to 0 while 7 is added to the match total.
                player.increaseStat(null, game, "_HAND", -handScore);
                player.increaseStat(null, game, "MATCH_TOTAL", handScore);
            }
        } else {
            game.broadcastMessage(Resources.getString("Hearts.playerXShootsTheMoon", moonShooter.getName()));
            moonShooter.addAchievement(game, "020_SHOOT_THE_MOON");
            moonShooter.addAchievement(game, "040_CLEAN_SHEET");
            for (Player player : game.getActivePlayers()) {
                int handScore = player.getStat("_HAND");
                // With four players the shooter adds 0 and each of the other three adds 26.
                int i = player == moonShooter ? 0 : 26;
                player.increaseStat(null, game, "_HAND", -handScore);
                player.increaseStat(null, game, "MATCH_TOTAL", i);
            }
        }
        List<Player> winners = Lists.newArrayList();
        int minScore = Integer.MAX_VALUE;
        // The seed of 0 makes the maximum 0 when there are no active players. Totals are updated
        // above, so this maximum includes the current hand. A fixed-deals match counts this hand
        // instead, which is not yet in the deals played.
        int maxScore = MoreIterables.reduce(Iterables.transform(game.getActivePlayers(), getScore), BiFunctions.maxInt, 0);
        // Example: with a threshold of 100, totals of 40 and 101 end the match. With fixed deals
        // and a threshold of 4, dealsPlayed of 3 gives 3 + 1 >= 4, so this fourth hand ends it.
        if (game.getContext().getMatchType() == MatchType.SINGLE_HAND || (game.getContext().getMatchType() == MatchType.FIXED_DEALS
                ? game.getContext().getDealsPlayed() + 1 : maxScore) >= game.getContext().getMatchThreshold()) {
            // Counts non-AI active players; the friends achievement is given only when at least
            // two humans played.
            int nHumans = Iterables.size(Iterables.filter(game.getActivePlayers(), com.google.common.base.Predicates.not(Player.isAIPlayer)));
            for (Player player : game.getActivePlayers()) {
                int score = player.getStat("MATCH_TOTAL");
                // The first player always sets minScore because any int is below MAX_VALUE. A
                // strictly lower score restarts the winner list and an equal score joins it, so
                // totals of 30, 25 and 25 give two winners.
                if (score < minScore) {
                    winners.clear();
                    minScore = score;
                }

                if (score == minScore) {
                    winners.add(player);
                }
                // A rejected achievement is only logged, so the remaining players are still
                // processed and the match still ends.
                try {
                    game.getOperationProcessor().performOperation(null, game, new PlayerAchievementChangeOperation(player,
                            AchievementDTO.qualifiedName(game.getName(), "001_PLAY_HEARTS")));
                    if (nHumans > 1) {
                        game.getOperationProcessor().performOperation(null, game, new PlayerAchievementChangeOperation(player,
                                AchievementDTO.qualifiedName(game.getName(), "010_HEARTS_WITH_FRIENDS")));
                    }
                } catch (OperationRejectedException ex) {
                    Logger.getLogger(ScoreHandState.class.getName()).log(Level.WARNING, "Unable to award achievement", ex);
                }
            }
            // Covers every player in the context, not only active ones. The scoreboard stat name
            // carries the hand count: 1 for a single hand, the threshold for fixed deals, and none
            // for points-threshold matches.
            for (Player player :  game.getContext().getPlayers()) {
                if (game.getContext().getMatchType() == MatchType.SINGLE_HAND) {
                    player.setStat(null, game, StatDTO.nameForScoreboard(HeartsGameProvider.SCOREBOARD_LOWEST_IN_N_HANDS.getName(), 1),
                            player.getStat("MATCH_TOTAL"));
                } else if (game.getContext().getMatchType() == MatchType.FIXED_DEALS) {
                    player.setStat(null, game, StatDTO.nameForScoreboard(HeartsGameProvider.SCOREBOARD_LOWEST_IN_N_HANDS.getName(),
                            game.getContext().getMatchThreshold()),
                            player.getStat("MATCH_TOTAL"));
                }
                if (winners.contains(player)) {
                    player.win(game);
                } else {
                    player.lose(game);
                }
            }
            // endGame is called only for participants that are still active.
            for (Player player : game.getContext().getParticipants()) {
                if (Player.isActive.apply(player)) {
                    player.endGame(game);
                }
            }
        }
        // Runs after the end check, whether or not the match ended, which is why the fixed-deals
        // test above adds one.
        game.getContext().incrementDealsPlayed();
    }

    @Override
    protected void doAIActions(HeartsGame game) throws OperationException {
        // The AI dealer acts only when no player in the context is inactive, so after a finished
        // match it waits until the restart has reactivated everyone.
        if (!Iterables.tryFind(game.getContext().getPlayers(), Predicates.not(Player.isActive)).isPresent()) {
            Player dealer = game.getPlayer(game.getDealerId());
            if (dealer.isAIPlayer()) {
                game.execute(dealer.getId(), game.createAction(dealer, "Collect Cards"));
            }
        }
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        // Only the dealer, while still PLAYING, gets the single collect-cards action; everyone
        // else gets an empty list.
        return player.getState() == PlayerState.PLAYING && player.getId().equals(game.getDealerId())
                ? Arrays.asList(new SimpleActionInfo[]{HeartsGame.ACTION_COLLECT_CARDS})
                : Collections.<CardActionInfo>emptyList();
    }

    @Override
    public String getWhatNext(Player player) {
        String whatNext;
        if (player.getState() == PlayerState.PLAYING) {
            if (player.getId().equals(game.getDealerId())) {
                whatNext = Resources.getString("Hearts.yourTurnToCollect");
            } else {
                Player dealer = game.getPlayer(game.getDealerId());
                whatNext = Resources.getString("Hearts.playerXTurnToRedeal", dealer.getName());
            }
        } else {
            // Players no longer PLAYING get no prompt; they see the victory message instead.
            whatNext = null;
        }
        return whatNext;
    }

    @Override
    public GameMessageDTO getMessage(UUID messageId, Player player, final boolean mediaTypeHtml) {
        GameMessageDTO dto;
        if(GameMessageDTO.VICTORY_MESSAGE_ID.equals(messageId) && player != null && player.getState() != PlayerState.PLAYING) {
            dto = new GameMessageDTO();
            dto.setId(GameMessageDTO.VICTORY_MESSAGE_ID);
            // The player's state is passed to the page along with the redirect.
            dto.jspRedirect(GameMessageProviders.redirectUriFromMessage("Victory.jsp"),
                    ImmutableMap.<String, Object>of("playerState", player.getState()));
        } else {
            dto = null;
        }
        return dto;
    }

    @Override
    public List<UUID> getMessages(Player player) {
        // Uses the same condition as getMessage, so only finished players list the victory
        // message.
        return player != null && player.getState() != PlayerState.PLAYING ? Collections.singletonList(GameMessageDTO.VICTORY_MESSAGE_ID) : Collections.<UUID>emptyList();
    }

    @Override
    public void performMessageAction(UUID playerId, UUID messageId, Map<String, String[]> parameters) throws OperationRejectedException {
        if (GameMessageDTO.VICTORY_MESSAGE_ID.equals(messageId)) {
            // Action 1 is the only one handled; any other value leaves the game unchanged.
            if (GameMessageProviders.getAction(parameters) == 1) {
                game.getPlayer(playerId).resetState(game);
                game.getContext().resetGame();
                // restart once every human player is active again
                if (!Iterables.tryFind(game.getContext().getPlayers(),
                        Predicates.not(Predicates.or(Player.isAIPlayer, Player.isActive))).isPresent()) {
                    // AI players are reset only once no human is still inactive, so the AI players
                    // rejoin together with the last human.
                    for (Player p : Iterables.filter(game.getContext().getPlayers(), Player.isAIPlayer)) {
                        p.resetState(game);
                    }
                    try {
                        // Refreshing actions before doAIActions lets an AI dealer collect at once.
                        // A failure is logged and leaves the game waiting.
                        game.refreshPlayerActions();
                        doAIActions(game);
                    } catch (OperationException ex) {
                        Logger.getLogger(ScoreHandState.class.getName()).log(Level.WARNING, "Unable to resetart game", ex);
                    }
                }
            }
        }
    }
}
