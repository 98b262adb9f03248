/*
 * Gives a banned-user failure its own subtype of UserStoreException, with no added state.
 */
package com.prilarex.cards.userstore;

public class UserBannedException extends UserStoreException {
}
