/*
 * Registers Rummy with the game framework. It names the game, creates a RummyGame for a context,
 * and declares the player range, the supported match types, a fixed feature value and the two
 * achievements that RummyGame awards at match end.
 */
package com.prilarex.cards.impl.games.rummy;

import com.google.common.collect.Sets;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.impl.games.AbstractGameProvider;
import com.prilarex.cards.rest.api.AchievementDTO;
import com.prilarex.cards.rest.api.MatchType;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Rummy game Provider
 */
public class RummyGameProvider extends AbstractGameProvider {

    /**
     * Achievement keys; RummyGame qualifies them with the game name before awarding them.
     */
    public static final String ACHIEVEMENT_PLAY_RUMMY = "001_PLAY_RUMMY";
    public static final String ACHIEVEMENT_RUMMY_WITH_FRIENDS = "010_RUMMY_WITH_FRIENDS";
    public static final String NAME = "Rummy";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Game createGame(GameContext context) {
        return new RummyGame(context);
    }

    @Override
    public int getMinPlayers() {
        // The 2 to 6 range matches RummyGame.canStart.
        return 2;
    }

    @Override
    public int getMaxPlayers() {
        return 6;
    }

    @Override
    public Set<MatchType> getSupportedMatchTypes() {
        return Sets.immutableEnumSet(MatchType.FIXED_DEALS, MatchType.POINTS_TARGET, MatchType.SINGLE_HAND);
    }

    @Override
    public int getSupportedFeatures() {
        return 1159;
    }

    @Override
    public List<AchievementDTO> getAchievements() {
        return Arrays.asList(
                achievement(ACHIEVEMENT_PLAY_RUMMY, 0, false),
                achievement(ACHIEVEMENT_RUMMY_WITH_FRIENDS, 0, false)
        );
    }
}
