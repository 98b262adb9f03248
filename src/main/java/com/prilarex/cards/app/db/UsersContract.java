/*
 * Names the users table and its id and name columns.
 */
package com.prilarex.cards.app.db;

public interface UsersContract {
    String TABLE_NAME_USERS = "users";
    String COLUMN_NAME_USER_NAME = "name";
    String COLUMN_NAME_USER_ID = "id";
}
