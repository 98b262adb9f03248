/*
 * Describes one kind of game: its path name, title and descriptor URI, default deck and deck
 * specification, player-count limits, SKU and required feature, achievements, scoreboards, a
 * supported-feature value, and supported match types with a default. Game engines come from
 * createGame, which returns a new instance for each GameContext passed in.
 */
package com.prilarex.cards.api.games;

import com.prilarex.cards.api.DeckSpecification;
import com.prilarex.cards.api.RequiresSkuFeature;
import com.prilarex.cards.api.SkuFeature;
import com.prilarex.cards.rest.api.AchievementDTO;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.rest.api.ScoreBoardTypeDTO;
import com.prilarex.utils.name.HasName;

import java.net.URI;
import java.util.List;
import java.util.Set;

public interface GameProvider extends RequiresSkuFeature, HasName {
    String getPathName();

    URI getDescriptorUri();

    String getTitle();

    String getDefaultDeck();

    @Override
    String getName();

    int getMinPlayers();

    int getMaxPlayers();

    String getSkuId();

    List<AchievementDTO> getAchievements();

    List<ScoreBoardTypeDTO> getScoreBoards();

    /**
     * @param context the game context
     * @return a new instance of the game engine specified by this provider.
     */
    Game createGame(GameContext context);

    int getSupportedFeatures();

    Set<MatchType> getSupportedMatchTypes();
    MatchType getDefaultMatchType();

    DeckSpecification getDeckSpecification();

    @Override
    SkuFeature getRequiredSkuFeature();
}
