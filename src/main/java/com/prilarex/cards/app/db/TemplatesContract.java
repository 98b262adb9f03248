/*
 * Names the templates table and its columns; extending UsersContract brings in the users names
 * that its foreign key uses.
 */
package com.prilarex.cards.app.db;

public interface TemplatesContract extends UsersContract {
    String TABLE_NAME_TEMPLATES = "templates";
    String COLUMN_NAME_TEMPLATE_NAME = "name";
    String COLUMN_NAME_TEMPLATE_DATA = "data";
    String COLUMN_NAME_TEMPLATE_MINPLAYERS = "minPlayers";
    String COLUMN_NAME_TEMPLATE_MAXPLAYERS = "maxPlayers";
    String COLUMN_NAME_TEMPLATE_USER_ID = "user_id";
}
