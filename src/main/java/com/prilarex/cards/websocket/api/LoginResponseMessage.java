/*
 * Reports whether a login succeeded through a single boolean flag, which stays false until it is
 * set.
 */
package com.prilarex.cards.websocket.api;

public class LoginResponseMessage implements CardsMessage {
    boolean loggedIn;

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
