/*
 * Keeps users and passwords in memory and counts how many games each user is logged into, so idle
 * users can be removed. principals maps a user id to its principal and credentials maps that
 * principal to its password; addUser writes both, and removeUser deletes both and notifies the
 * listener. loginUserToGame and logoutUserFromGame update a per-user count under the loginCount
 * lock. When a count drops to zero the time goes into idleLogins, which reap scans to remove users
 * idle longer than the given age. The counters and listener are transient, so only users and
 * passwords survive serialization.
 */
package com.prilarex.cards.server.userstore;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.prilarex.cards.security.CardsPrincipal;
import com.prilarex.cards.server.auth.ServerAuthPrincipals;
import com.prilarex.cards.userstore.UserStore;
import com.prilarex.cards.userstore.UserStoreException;
import com.prilarex.utils.Pair;
import com.prilarex.utils.StandardCharsets;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class InMemoryUserStore implements UserStore, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The principal values here are also the keys of credentials, so the two maps are updated
     * together.
     */
    private final ConcurrentMap<UUID, CardsPrincipal> principals = new ConcurrentHashMap<>();
    private final ConcurrentMap<CardsPrincipal, String> credentials = new ConcurrentHashMap<>();
    /**
     * Guarded by synchronizing on this map, which also protects idleLogins.
     */
    private transient Map<UUID /*userId*/, Integer /*loginCount*/> loginCount;
    /**
     * Insertion order is kept, so reap visits users in the order they became idle.
     */
    private transient Map<UUID /*userId*/, Long /*lastAccessTimestamp*/> idleLogins;
    private transient UserStoreListener listener;

    public InMemoryUserStore() {
        initTransients();
    }

    @Override
    public void setUserStoreListener(UserStoreListener l) {
        listener = l;
    }

    @Override
    public CardsPrincipal getAuthenticatedPrincipal(UUID id, String password) {
        CardsPrincipal principal = principals.get(id);
        // Unknown ids and wrong passwords both result in null.
        if (principal == null || !credentials.get(principal).equals(password)) {
            principal = null;
        }
        return principal;
    }

    private void initTransients() {
        loginCount = new HashMap<>();
        idleLogins = new LinkedHashMap<>();
    }

    @Override
    public boolean isPasswordValid(CardsPrincipal principal, String password) {
        String expectedPassword = credentials.get(principal);
        // Objects.equal treats two nulls as equal, so an unknown principal matches a null
        // password.
        return Objects.equal(expectedPassword, password);
    }

    @Override
    public String getCredentials(CardsPrincipal principal) {
        return credentials.get(principal);
    }

    @Override
    public void removeUser(CardsPrincipal principal) {
        removeUser(principal.getId());
    }

    protected void removeUser(UUID userId) {
        CardsPrincipal principal = principals.remove(userId);
        if (principal != null) {
            credentials.remove(principal);
        }
        // The listener is told even when no user was stored under this id, using the tracking id
        // built from the id.
        String trackingId = getTrackingId(userId);
        if (listener != null) {
            listener.userLoggedOut(trackingId);
        }
    }

    @Override
    public UUID addUser(Optional<String> sessionId, String name, String trackingId, String password) throws UserStoreException {
        UUID id;
        try {
            // When the tracking id carries a provider and a UUID user id, that UUID becomes the
            // user's id.
            Pair<String, String> providerAndUserId = ServerAuthPrincipals.toProviderAndUserId(trackingId);
            id = UUID.fromString(providerAndUserId.second);
        } catch (IllegalArgumentException e) {
            // OK, the trackingId does not contain a valid userId, make up a UUID instead.
            id = UUID.nameUUIDFromBytes(String.format("%s:%s", trackingId, name).getBytes(StandardCharsets.UTF_8));
        }
        // The fallback id is a name-based UUID of "trackingId:name", so repeating the same
        // tracking id and name gives the same id.
        CardsPrincipal principal = new CardsPrincipal(name, id);
        // putIfAbsent keeps any stored password; an existing user is found only if the new
        // principal equals the stored key.
        String oldPassword = credentials.putIfAbsent(principal, password);
        if (oldPassword != null && !oldPassword.equals(password)) {
            // tried to change the password of an existing user
            if (trackingId.startsWith("anonymous:")) {
                throw new UserStoreException("Tried to change the password of an existing user");
            }
            // for non-anonymous users we are trusting the authentication
            credentials.put(principal, password);
        }
        principals.put(id, principal);
        return id;
    }

    @Override
    public void loginUserToGame(UUID userId) {
        synchronized (loginCount) {
            // A missing entry counts as zero, and logging in clears any idle timestamp, so reap
            // will not remove this user.
            Integer count = MoreObjects.firstNonNull(loginCount.get(userId), 0);
            loginCount.put(userId, count + 1);
            idleLogins.remove(userId);
        }
    }

    @Override
    public void logoutUserFromGame(UUID userId) throws UserStoreException {
        synchronized (loginCount) {
            Integer count = MoreObjects.firstNonNull(loginCount.get(userId), 0);
            // More logouts than logins are rejected instead of letting the count go negative.
            if (count == 0) {
                throw new UserStoreException("User already logged out");
            }
            loginCount.put(userId, count - 1);
            // Only the step from one to zero starts the idle clock, e.g. going from 2 to 1 records
            // nothing, while going from 1 to 0 records now.
            if (count == 1) {
                idleLogins.put(userId, new Date().getTime());
            }
        }
    }

    @Override
    public void reportUser(UUID reportingUserId, UUID reportedUserId) {
        // do nothing
    }

    @Override
    public boolean userExists(UUID userId) {
        return principals.containsKey(userId);
    }

    @Override
    public void dispose() {
        // do nothing
    }

    @Override
    public void initialise(Properties configParams) {
        // do nothing
    }

    @Override
    public void reap(int maxAgeMillis) {
        long now = new Date().getTime();
        synchronized (loginCount) {
            Iterator<Map.Entry<UUID, Long>> it = idleLogins.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Long> entry = it.next();
                // An entry goes once it has been idle strictly longer than maxAgeMillis; removing
                // it through the iterator lets the loop continue.
                if (now - entry.getValue() > maxAgeMillis) {
                    it.remove();
                    removeUser(entry.getKey());
                }
            }
        }
    }

    private void readObject(java.io.ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        // Default deserialization does not restore transient maps, so they are recreated here; the
        // listener stays null until it is set again.
        initTransients();
        in.defaultReadObject();
    }

    @Override
    public String getTrackingId(UUID id) {
        // Every id maps to an "anonymous:" tracking id, whatever tracking id addUser was given.
        return "anonymous:" + id.toString();
    }

    @Override
    public Optional<String> sessionId(UUID userId) throws UserStoreException {
        // No sessions are tracked, so the result is always absent.
        return Optional.absent();
    }
}
