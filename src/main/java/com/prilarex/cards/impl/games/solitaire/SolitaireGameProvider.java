/*
 * Registers solitaire with the game framework. createGame builds a SolitaireGame for a context,
 * and the game allows exactly one player. The scoreboard and achievement ids declared here are the
 * keys that SolitaireGame writes when a player wins, so renaming one breaks the link between award
 * and lookup. Both scoreboards rank in descending order, so higher hand scores come first.
 */
package com.prilarex.cards.impl.games.solitaire;

import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.impl.games.AbstractGameProvider;
import com.prilarex.cards.rest.api.AchievementDTO;
import com.prilarex.cards.rest.api.RankingType;
import com.prilarex.cards.rest.api.ScoreBoardTypeDTO;

import java.util.Arrays;
import java.util.List;

public class SolitaireGameProvider extends AbstractGameProvider {
    public static final String HIGH_SCORE_THREE_CARD_DRAW = "SOLITAIRE.HIGH_SCORE_THREE_CARD_DRAW";
    public static final String HIGH_SCORE_SINGLE_DRAW = "SOLITAIRE.HIGH_SCORE_SINGLE_DRAW";
    /**
     * SolitaireGame compares the hand score with 700, 600 and 500 before granting these three.
     */
    public static final String ACHIEVEMENT_SCORE_700 = "010_SCORE_700";
    public static final String ACHIEVEMENT_SCORE_600 = "011_SCORE_600";
    public static final String ACHIEVEMENT_SCORE_500 = "012_SCORE_500";
    public static final String ACHIEVEMENT_PLAY_GAME = "001_PLAY_GAME";
    public static final String NAME = "Solitaire";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Game createGame(GameContext ctx) {
        return new SolitaireGame(ctx);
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
    public List<ScoreBoardTypeDTO> getScoreBoards() {
        ScoreBoardTypeDTO highScoreSingleCard = new ScoreBoardTypeDTO(HIGH_SCORE_SINGLE_DRAW, RankingType.DESCENDING);
        ScoreBoardTypeDTO highScoreThreeCard = new ScoreBoardTypeDTO(HIGH_SCORE_THREE_CARD_DRAW, RankingType.DESCENDING);
        return Arrays.asList(highScoreSingleCard, highScoreThreeCard);
    }

    @Override
    public List<AchievementDTO> getAchievements() {
        return Arrays.asList(
                achievement(ACHIEVEMENT_PLAY_GAME, 0, false),
                achievement(ACHIEVEMENT_SCORE_700, 0, false),
                achievement(ACHIEVEMENT_SCORE_600, 1, false),
                achievement(ACHIEVEMENT_SCORE_500, 2, false)
        );
    }
}
