/*
 * Describes Snap to the framework: its name, a player range of two to four, a feature flag value,
 * and the single achievement that SnapGame grants at the end of a game. createGame builds a fresh
 * SnapGame for each game context.
 */
package com.prilarex.cards.impl.games.snap;

import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.impl.games.AbstractGameProvider;
import com.prilarex.cards.rest.api.AchievementDTO;

import java.util.Arrays;
import java.util.List;

public class SnapGameProvider extends AbstractGameProvider {

    /**
     * SnapGame uses this key, qualified by the game name, when it awards the achievement at the
     * end of a game.
     */
    public static final String ACHIEVEMENT_PLAY_SNAP = "PLAY_SNAP";

    @Override
    public String getName() {
        return SnapGame.NAME;
    }

    @Override
    public Game createGame(GameContext context) {
        return new SnapGame(context);
    }

    @Override
    public int getMinPlayers() {
        return 2;
    }

    @Override
    public int getMaxPlayers() {
        return 4;
    }

    @Override
    public int getSupportedFeatures()
    {
        // A bit set of supported features, returned unchanged.
        return 9219;
    }

    @Override
    public List<AchievementDTO> getAchievements() {
        return Arrays.asList(
                achievement(ACHIEVEMENT_PLAY_SNAP, 0, false)
        );
    }
}
