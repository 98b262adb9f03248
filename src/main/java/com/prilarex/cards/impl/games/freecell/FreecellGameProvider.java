/*
 * Registers Freecell as a game type. It supplies the name, creates a FreecellGame for each
 * context, limits play to exactly one player, and declares the one achievement that FreecellGame
 * grants on victory.
 */
package com.prilarex.cards.impl.games.freecell;

import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.impl.games.AbstractGameProvider;
import com.prilarex.cards.rest.api.AchievementDTO;

import java.util.Arrays;
import java.util.List;

public class FreecellGameProvider extends AbstractGameProvider {
    /**
     * Key passed to addAchievement when all four foundations hold 13 cards.
     */
    public static final String ACHIEVEMENT_PLAY_FREECELL = "PLAY_FREECELL";
    public static final String NAME = "Freecell";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Game createGame(GameContext context) {
        return new FreecellGame(context);
    }

    @Override
    public int getMinPlayers() {
        return 1;
    }

    @Override
    public int getMaxPlayers() {
        return 1;
    }

    @Override
    public int getSupportedFeatures() {
        return 41987;
    }

    @Override
    public List<AchievementDTO> getAchievements() {
        return Arrays.asList(achievement(ACHIEVEMENT_PLAY_FREECELL, 0, false));
    }
}
