package com.prilarex.cards.userstore;

import com.google.common.base.Optional;
import com.prilarex.cards.security.CardsPrincipal;

import java.util.Properties;
import java.util.UUID;

public interface UserStore
{
    void initialise(Properties config);
    CardsPrincipal getAuthenticatedPrincipal(UUID userId, String password);
    /**
     * sessionId is optional; a failed add throws UserStoreException, or its subclass
     * UserBannedException for a banned user.
     */
    UUID addUser(Optional<String> sessionId, String username, String trackingId, String password) throws UserStoreException;
    boolean userExists(UUID userId);
    boolean isPasswordValid(CardsPrincipal principal, String password);
    void removeUser(CardsPrincipal principal);
    void reportUser(UUID userId, UUID userToReportId);
    /**
     * Gets the tracking id associated with this user by an external system. This may be a session id or such like.
     * @param userId the user id.
     * @return the tracking id, if associated with this user, otherwise null.
     */
    String getTrackingId(UUID userId);
    String getCredentials(CardsPrincipal principal);
    /**
     * Removes users inactive for longer than maxAgeMillis milliseconds.
     */
    void reap(int maxAgeMillis);
    Optional<String> sessionId(UUID userId) throws UserStoreException;
    void logoutUserFromGame(UUID userId) throws UserStoreException;
    void loginUserToGame(UUID userId);

    void dispose();

    /**
     * Only one listener is held; it is told the tracking id of any user who logs out.
     */
    void setUserStoreListener(UserStoreListener userStoreListener);

    public interface UserStoreListener {
        void userLoggedOut(String trackingId);
    }
}
