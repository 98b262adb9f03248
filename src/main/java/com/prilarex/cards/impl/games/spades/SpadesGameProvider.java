/*
 * Registers Spades with the game framework. It builds SpadesGame instances for exactly four
 * players, supports only points-target matches, and lists the four Spades achievement identifiers.
 */
package com.prilarex.cards.impl.games.spades;

import com.google.common.collect.ImmutableSet;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.impl.games.AbstractGameProvider;
import com.prilarex.cards.rest.api.AchievementDTO;
import com.prilarex.cards.rest.api.MatchType;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class SpadesGameProvider extends AbstractGameProvider {
    /**
     * Achievement identifiers; getAchievements registers all four with the same arguments, 0 and
     * false.
     */
    public static final String ACHIEVEMENT_NIL_BID = "010_SUCCESSFUL_NIL_BID";
    public static final String ACHIEVEMENT_PLAY_SPADES = "001_PLAY_SPADES";
    public static final String ACHIEVEMENT_PLAY_WITH_FRIENDS = "005_PLAY_SPADES_WITH_FRIENDS";
    public static final String ACHIEVEMENT_WIN_ALL_TRICKS = "020_WIN_ALL_TRICKS";
    public static final String NAME = "Spades";

    @Override
    public int getSupportedFeatures() {
        return 1671;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Game createGame(GameContext context) {
        return new SpadesGame(context);
    }

    @Override
    public int getMinPlayers() {
        return 4;
    }

    @Override
    public int getMaxPlayers() {
        return 4;
    }

    @Override
    public Set<MatchType> getSupportedMatchTypes() {
        return ImmutableSet.of(MatchType.POINTS_TARGET);
    }

    @Override
    public MatchType getDefaultMatchType() {
        return MatchType.POINTS_TARGET;
    }

    @Override
    public List<AchievementDTO> getAchievements() {
        return Arrays.asList(
                achievement(ACHIEVEMENT_PLAY_SPADES, 0, false),
                achievement(ACHIEVEMENT_PLAY_WITH_FRIENDS, 0, false),
                achievement(ACHIEVEMENT_NIL_BID, 0, false),
                achievement(ACHIEVEMENT_WIN_ALL_TRICKS, 0, false)
        );
    }
}
