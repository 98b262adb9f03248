/*
 * Registers Canasta with the game framework: it names the game, creates CanastaGame instances,
 * fixes the table at exactly four players, allows only points-target matches, and lists the
 * achievements and the deck, which has every suit and rank plus a black and a red joker.
 */
package com.prilarex.cards.impl.games.canasta;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.prilarex.cards.api.DeckSpecification;
import com.prilarex.cards.api.Jokers;
import com.prilarex.cards.api.PlayingCardSpecification;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.impl.games.AbstractGameProvider;
import com.prilarex.cards.rest.api.AchievementDTO;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class CanastaGameProvider extends AbstractGameProvider {

    public static final String NAME = "Canasta";

    /**
     * Achievement ids; each one appears exactly once in getAchievements.
     */
    public static final String ACHIEVEMENT_PLAY_CANASTA = "001_PLAY_CANASTA";
    public static final String ACHIEVEMENT_NATURAL_CANASTA = "010_NATURAL_CANASTA";
    public static final String ACHIEVEMENT_ALL_RED_THREES = "020_ALL_RED_THREES";
    public static final String ACHIEVEMENT_GO_OUT_CONCEALED = "030_GO_OUT_CONCEALED";
    public static final String ACHIEVEMENT_MELD_EVERY_RANK = "040_MELD_EVERY_RANK";
    public static final String ACHIEVEMENT_NATURAL_ACE_CANASTA = "050_NATURAL_ACE_CANASTA";
    public static final String ACHIEVEMENT_MELD_BLACK_THREE = "060_MELD_BLACK_THREE";
    public static final String ACHIEVEMENT_BIG_PICKUP = "070_BIG_PICKUP";
    public static final String ACHIEVEMENT_TITANIC_VICTORY = "083_TITANIC_VICTORY";
    public static final String ACHIEVEMENT_HUGE_VICTORY = "084_HUGE_VICTORY";
    public static final String ACHIEVEMENT_LARGE_VICTORY = "085_LARGE_VICTORY";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Game createGame(GameContext context) {
        return new CanastaGame(context);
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
    public int getSupportedFeatures() {
        return 33959;
    }

    @Override
    public MatchType getDefaultMatchType() {
        return MatchType.POINTS_TARGET;
    }

    @Override
    public Set<MatchType> getSupportedMatchTypes() {
        // Points target is the only match type, and CanastaGame gives it a default threshold.
        return ImmutableSet.of(MatchType.POINTS_TARGET);
    }

    @Override
    public List<AchievementDTO> getAchievements() {
        // Returns a fresh list on each call, in the same order as the id constants except that the
        // three victory entries run from large to titanic.
        return Arrays.asList(achievement(ACHIEVEMENT_PLAY_CANASTA, 0, false),
                achievement(ACHIEVEMENT_NATURAL_CANASTA, 0, false),
                achievement(ACHIEVEMENT_ALL_RED_THREES, 0, false),
                achievement(ACHIEVEMENT_GO_OUT_CONCEALED, 0, false),
                achievement(ACHIEVEMENT_MELD_EVERY_RANK, 0, false),
                achievement(ACHIEVEMENT_NATURAL_ACE_CANASTA, 0, false),
                achievement(ACHIEVEMENT_MELD_BLACK_THREE, 0, false),
                achievement(ACHIEVEMENT_BIG_PICKUP, 0, false),
                achievement(ACHIEVEMENT_LARGE_VICTORY, 2, false),
                achievement(ACHIEVEMENT_HUGE_VICTORY, 1, false),
                achievement(ACHIEVEMENT_TITANIC_VICTORY, 0, false));
    }

    @Override
    public DeckSpecification getDeckSpecification() {
        // Every Suit and Rank value plus one black and one red joker; the pack size is set by
        // CanastaGame.createPack.
        PlayingCardSpecification spec = new PlayingCardSpecification();
        spec.setSuits(Arrays.asList(Suit.values()));
        spec.setRanks(Arrays.asList(Rank.values()));
        spec.setJokers(ImmutableList.of(Jokers.BLACK(), Jokers.RED()));
        return spec;
    }

}
