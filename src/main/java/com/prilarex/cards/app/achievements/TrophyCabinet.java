package com.prilarex.cards.app.achievements;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Represents the interface to a persistent storage of achievements. That is, all of the achievements that **might**
 * be achieved. An "achievement" may span multiple {@link Achievement} instances -- each being variants of a related
 * achievement at a different level.
 */
public interface TrophyCabinet
{
    /**
     * Returns the current set of achievements ordered by category and name.
     */
    Map<String, Achievement> getAchievements();

    /**
     * Update the underlying achievement store to the provided list of achievements.
     *
     * For every achievement existing in the underlying store which is not present in the provided metadata, the existing
     * information will be retained.
     *
     * For every achievement present in the provided metadata which is not in the achievement store, a default (not achieved)
     * achievement will be added.
     *
     * For every achievement present in the provided metadata and in the achievement store, the metadata will be updated but
     * the existing achieved state will be retained.
     *
     *  @param metadata
     */
    void syncAvailableAchievements(List<Achievement> metadata) throws SQLException;

    /**
     * Marks the achievement with this category and name as achieved now. A pair that is not in the
     * store is ignored.
     */
    void achieve(String category, String name);
}
