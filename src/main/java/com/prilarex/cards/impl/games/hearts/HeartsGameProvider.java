/*
 * Registers Hearts with the game framework. It creates HeartsGame instances and reports the values
 * the framework reads before any game exists: a player range of 3 to 4, the feature flags, the
 * supported match types, one scoreboard and the achievement list. Every value here is a constant.
 */
package com.prilarex.cards.impl.games.hearts;

import com.google.common.collect.ImmutableSet;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.impl.games.AbstractGameProvider;
import com.prilarex.cards.rest.api.AchievementDTO;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.rest.api.RankingType;
import com.prilarex.cards.rest.api.ScoreBoardTypeDTO;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class HeartsGameProvider extends AbstractGameProvider {

    public static final String NAME = "Hearts";
    /**
     * Achievement ids, each listed once in getAchievements.
     */
    public static final String ACHIEVEMENT_PLAY_HEARTS        = "001_PLAY_HEARTS";
    public static final String ACHIEVEMENT_HEARTS_WITH_FRIENDS= "010_HEARTS_WITH_FRIENDS";
    public static final String ACHIEVEMENT_SHOOT_THE_MOON     = "020_SHOOT_THE_MOON";
    public static final String ACHIEVEMENT_BLACK_MARIA        = "030_BLACK_MARIA";
    public static final String ACHIEVEMENT_CLEAN_SHEET        = "040_CLEAN_SHEET";

    /**
     * Scoreboard for the lowest total over a number of hands, ranked ascending.
     */
    public static final ScoreBoardTypeDTO SCOREBOARD_LOWEST_IN_N_HANDS =
            new ScoreBoardTypeDTO("HEARTS.LOWEST_TOTAL_IN_N_HANDS", RankingType.ASCENDING, -2);


    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Game createGame(GameContext context) {
        return new HeartsGame(context);
    }

    @Override
    public int getMinPlayers() {
        // Agrees with HeartsGame.canStart, which also needs three players.
        return 3;
    }

    @Override
    public int getMaxPlayers() {
        return 4;
    }

    @Override
    public int getSupportedFeatures() {
        return 1031;
    }

    @Override
    public Set<MatchType> getSupportedMatchTypes() {
        // Only single-hand and points-target matches; HeartsGame sets the points target to 100 by
        // default.
        return ImmutableSet.of(MatchType.SINGLE_HAND, MatchType.POINTS_TARGET);
    }

    @Override
    public List<ScoreBoardTypeDTO> getScoreBoards() {
        return Arrays.asList(SCOREBOARD_LOWEST_IN_N_HANDS);
    }

    @Override
    public List<AchievementDTO> getAchievements() {
        return Arrays.asList(
                achievement(ACHIEVEMENT_PLAY_HEARTS, 0, false),
                achievement(ACHIEVEMENT_HEARTS_WITH_FRIENDS, 0, false),
                achievement(ACHIEVEMENT_SHOOT_THE_MOON, 0, false),
                achievement(ACHIEVEMENT_BLACK_MARIA, 0, false),
                achievement(ACHIEVEMENT_CLEAN_SHEET, 0, false)
        );
    }
}
