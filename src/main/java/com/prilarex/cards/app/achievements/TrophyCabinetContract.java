/*
 * Names the trophies table and its columns for the binder's queries.
 */
package com.prilarex.cards.app.achievements;

interface TrophyCabinetContract
{
    String TABLE_NAME_TROPHIES = "trophies";
    String COLUMN_NAME_TROPHY_CATEGORY = "category";
    String COLUMN_NAME_TROPHY_NAME = "name";
    String COLUMN_NAME_TROPHY_TITLE = "title";
    String COLUMN_NAME_TROPHY_DESCRIPTION = "description";
    String COLUMN_NAME_TROPHY_LEVEL = "level";
    /**
     * Epoch milliseconds when achieved, or NULL when not.
     */
    String COLUMN_NAME_TROPHY_ACHIEVED_ON = "achieved_on";
    String COLUMN_NAME_TROPHY_HIDDEN = "hidden";
}
