/*
 * Registers cribbage with the game framework. It gives the game's name and a constructor that
 * builds a CribbageGame for each context, and it fixes play at exactly two players under a
 * points-target match only. It also lists the achievement ids that CribbageGame grants while
 * scoring hands and finishing matches. The constants are shared with CribbageGame, which refers to
 * NAME and the achievement ids directly.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.google.common.collect.Sets;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.impl.games.AbstractGameProvider;
import com.prilarex.cards.rest.api.AchievementDTO;
import com.prilarex.cards.rest.api.MatchType;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class CribbageGameProvider extends AbstractGameProvider
{
    static final String NAME = "Cribbage";
    public static final String ACHIEVEMENT_ONE_FOR_HIS_NOB = "010_ONE_FOR_HIS_NOB";
    public static final String ACHIEVEMENT_RUN_OF_FOUR = "021_RUN_OF_FOUR";
    public static final String ACHIEVEMENT_RUN_OF_FIVE = "020_RUN_OF_FIVE";
    public static final String ACHIEVEMENT_FOUR_OF_A_KIND = "040_FOUR_OF_A_KIND";
    public static final String ACHIEVEMENT_FLUSH_OF_FIVE = "050_FLUSH_OF_FIVE";
    public static final String ACHIEVEMENT_FLUSH_OF_FOUR = "051_FLUSH_OF_FOUR";
    public static final String ACHIEVEMENT_LURCH = "060_LURCH";
    public static final String ACHIEVEMENT_PLAY_CRIBBAGE = "001_PLAY_CRIBBAGE";

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public Game createGame(final GameContext context)
    {
        return new CribbageGame(context);
    }

    @Override
    public int getMinPlayers()
    {
        return 2;
    }

    @Override
    public int getMaxPlayers()
    {
        return 2;
    }

    @Override
    public MatchType getDefaultMatchType()
    {
        return MatchType.POINTS_TARGET;
    }

    @Override
    public Set<MatchType> getSupportedMatchTypes()
    {
        // POINTS_TARGET is the only supported type, and it is also the default, so CribbageGame's
        // 121 threshold always applies unless a different threshold is set.
        return Sets.immutableEnumSet(MatchType.POINTS_TARGET);
    }

    @Override
    public int getSupportedFeatures()
    {
        return 345735;
    }

    @Override
    public List<AchievementDTO> getAchievements()
    {
        // Each id here must match one that CribbageGame passes to addAchievement.
        return Arrays.asList(
                achievement(ACHIEVEMENT_PLAY_CRIBBAGE, 0, false),
                achievement(ACHIEVEMENT_ONE_FOR_HIS_NOB, 2, false),
                achievement(ACHIEVEMENT_RUN_OF_FOUR, 1, false),
                achievement(ACHIEVEMENT_RUN_OF_FIVE, 0, false),
                achievement(ACHIEVEMENT_FOUR_OF_A_KIND, 0, false),
                achievement(ACHIEVEMENT_FLUSH_OF_FIVE, 0, false),
                achievement(ACHIEVEMENT_FLUSH_OF_FOUR, 1, false),
                achievement(ACHIEVEMENT_LURCH, 0, false)
        );
    }
}
