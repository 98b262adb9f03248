/*
 * Represents one player: name, id, AI flag, a hand owned by this player, and an immutable
 * SimplePlayerState that each change replaces with a modified copy. Setters that take a Game
 * compare against the current value and, only on a change, submit an operation to the game's
 * operation processor, using null or the player's own id as principal. The plain setters swap the
 * snapshot directly and submit nothing. The event bus and the connection list are transient and
 * are rebuilt in postDeserialize, which must run before any event is fired or connection tracked.
 * State events go out on the event bus as PlayerChangedEvent.
 */
package com.prilarex.cards.api.games;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Persistable;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.events.PlayerChangedEvent;
import com.prilarex.cards.rest.api.AchievementDTO;
import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.utils.graphics.Colour;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;
import com.prilarex.utils.state.StateNo;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SimplePlayer implements Persistable, MutablePlayer {
    private static final long serialVersionUID = 2L;
    private static final Logger log = Logger.getLogger(SimplePlayer.class.getName());
    /**
     * Not transient, so the AI strategy is serialized along with the player.
     */
    private AIStrategy strategy;
    /**
     * Null after deserialization until postDeserialize supplies the context's bus; firing an event
     * before then fails.
     */
    private transient EventBus eventBus;
    private final String name;
    private final UUID id;
    /**
     * Connection objects are opaque and matched by equals; an empty list makes a non-AI player
     * disconnected.
     */
    private transient List<Object> connections;
    private final MutableHand hand;
    /**
     * Never changed in place; every with... call returns a new snapshot that is stored here.
     */
    private SimplePlayerState mutableState;
    private final boolean aiPlayer;

    public SimplePlayer(EventBus eventBus, String name, UUID id, Colour colour, boolean aiPlayer) {
        this.eventBus = eventBus;
        this.name = name;
        this.id = id;
        this.connections = Lists.newArrayList();
        hand = new SimpleHand(this);
        this.mutableState = new SimplePlayerState()
                                    .withColour(colour);
        this.aiPlayer = aiPlayer;
    }

    public SimplePlayer(EventBus eventBus, String name, UUID id, Colour colour, boolean aiPlayer, byte[] imageData) {
        this.eventBus = eventBus;
        this.name = name;
        this.id = id;
        this.connections = Lists.newArrayList();
        hand = new SimpleHand(this);
        this.mutableState = new SimplePlayerState()
                                    .withColour(colour);
        this.aiPlayer = aiPlayer;
        // A null image leaves the state without one rather than storing null explicitly.
        if (imageData != null)
            this.mutableState = mutableState.withImage(imageData);
    }

    @Override
    public void postDeserialize(DeserializationContext context) throws PostDeserializationException {
        // Restores both transient fields and forwards the hook to the hand.
        eventBus = context.getEventBus();
        connections = Lists.newArrayList();
        hand.postDeserialize(context);
    }

    public SimplePlayer(EventBus eventBus, String name, Colour colour) {
        // A random id, no AI, no image.
        this(eventBus, name, UUID.randomUUID(), colour, false);
    }

    @Override
    public Map<String, Integer> getStats() {
        return mutableState.getStats();
    }

    @Override
    public int getStat(String name) {
        // A missing stat reads as 0.
        return MoreObjects.firstNonNull(mutableState.getStats().get(name), 0);
    }

    @Override
    public void updateStat(String name, int newValue) {
        mutableState = mutableState.withStat(name, newValue);
    }

    @Override
    public void increaseStat(UUID principalId, Game game, String name, int amount) {
        // A missing stat counts as 0, an amount of 0 submits nothing, and the operation carries
        // the difference: old 3 with amount 2 sends a change of 2. A rejection becomes a
        // RuntimeException.
        int oldValue = MoreObjects.firstNonNull(getStats().get(name), 0);
        int newValue = oldValue + amount;
        if (newValue != oldValue) {
            try {
                game.getOperationProcessor().performOperation(principalId, game,
                                new PlayerStatChangeOperation(this, name, newValue - oldValue));
            } catch (OperationRejectedException ex) {
                throw new RuntimeException("Unexpected OperationException", ex);
            }
        }
    }

    @Override
    public void setStat(UUID principalId, Game game, String name, int value) {
        Integer oldValue = mutableState.getStats().get(name);
        // Unlike increaseStat, an absent stat always triggers an operation, even when the value
        // being set is 0.
        if (oldValue == null || value != oldValue) {
            try {
                game.getOperationProcessor().performOperation(principalId, game,
                                PlayerStatChangeOperation.setStat(this, name, value));
            } catch (OperationRejectedException ex) {
                throw new RuntimeException("Unexpected OperationException", ex);
            }
        }
    }

    @Override
    public void clearStat(UUID principalId, Game game, String name) {
        // Only a stat that is present is cleared; a rejection is rethrown unchecked.
        if (mutableState.getStats().containsKey(name)) {
            try {
                game.getOperationProcessor().performOperation(principalId, game,
                                new PlayerStatChangeOperation(this, name));
            } catch (OperationRejectedException ex) {
                throw new RuntimeException("Unable to clear stat", ex);
            }
        }
    }

    @Override
    public void clearStat(String name) {
        // Removes the stat directly, with no operation; resetState relies on this overload.
        mutableState = mutableState.withoutStat(name);
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override public MutableHand  getHand() {
        return hand;
    }

    @Override
    public Colour getColour() {
        return mutableState.getColour();
    }

    @Override
    public void setColour(Colour colour) {
        this.mutableState = mutableState.withColour(colour);
    }

    @Override
    public void setColour(Game game, Colour colour) {
        // Uses the player's own id as principal, sends a whole new snapshot with only the colour
        // replaced, and only logs a rejection instead of throwing it.
        if (!colour.equals(getColour()))
            try {
                game.getOperationProcessor().performOperation(getId(), game,
                                new GenericPlayerStateChangeOperation(this,
                                                mutableState.withColour(colour)));
            } catch (OperationRejectedException ex) {
                Logger.getLogger(SimplePlayer.class.getName()).log(Level.WARNING,
                                "Unable to change player colour", ex);
            }
    }

    @Override
    public void setState(SimplePlayerState newState) {
        this.mutableState = newState;
    }

    @Override
    public PlayerState getState() {
        return mutableState.getState();
    }

    @Override
    public synchronized void lose(Game game) {
        // Only a player who is PLAYING can lose; the log line prints the snapshot as it stands
        // after the operation.
        if (mutableState.getState() == PlayerState.PLAYING) {
            try {
                game.getOperationProcessor().performOperation(null, game,
                                new PlayerStateChangeOperation(this, PlayerState.LOST));
            } catch (OperationRejectedException ex) {
                throw new RuntimeException("Unexpected OperationException", ex);
            }
            log.log(Level.INFO, "Player {0} state is now {1}", new Object[] { getId(), mutableState });
        }
    }

    @Override
    public synchronized void win(Game game) {
        if (mutableState.getState() == PlayerState.PLAYING) {
            try {
                game.getOperationProcessor().performOperation(null, game,
                                new PlayerStateChangeOperation(this, PlayerState.WON));
            } catch (OperationRejectedException ex) {
                throw new RuntimeException("Unexpected OperationException", ex);
            }
            log.log(Level.INFO, "Player {0} state is now {1}", new Object[] { getId(), mutableState });
        }
    }

    @Override
    public synchronized void draw(Game game) {
        if (mutableState.getState() == PlayerState.PLAYING) {
            try {
                game.getOperationProcessor().performOperation(null, game,
                                new PlayerStateChangeOperation(this, PlayerState.DRAWN));
            } catch (OperationRejectedException ex) {
                throw new RuntimeException("Unexpected OperationException", ex);
            }
            log.log(Level.INFO, "Player {0} state is now {1}", new Object[] { getId(), mutableState });
        }
    }

    @Override
    public void setState(Game game, PlayerState newState) throws OperationRejectedException {
        // Any change of state is submitted, and a rejection propagates to the caller instead of
        // being wrapped.
        if (getState() != newState) {
            game.getOperationProcessor().performOperation(null, game,
                            new PlayerStateChangeOperation(this, newState));
            log.log(Level.INFO, "Player {0} state is now {1}", new Object[] { getId(), mutableState });
        }
    }

    @Override
    public void endGame(Game game) {
        if (mutableState.getState() == PlayerState.PLAYING) {
            try {
                game.getOperationProcessor().performOperation(null, game,
                                new PlayerStateChangeOperation(this, PlayerState.ENDED));
            } catch (OperationRejectedException ex) {
                throw new RuntimeException("Unexpected OperationException", ex);
            }
            log.log(Level.INFO, "Player {0} state is now {1}", new Object[] { getId(), mutableState });
        }
    }

    @Override
    public synchronized void quit(Game game) throws OperationRejectedException {
        // A rejection propagates to the caller, and nothing is logged.
        if (mutableState.getState() == PlayerState.PLAYING) {
            game.getOperationProcessor().performOperation(null, game,
                            new PlayerStateChangeOperation(this, PlayerState.QUIT));
        }
    }

    @Override
    public void resetState(Game game) throws OperationRejectedException {
        // Only finished states (WON, LOST, DRAWN, ENDED) return to PLAYING and have every stat
        // cleared; any other state is left untouched.
        switch (mutableState.getState()) {
            case WON:
            case LOST:
            case DRAWN:
            case ENDED:
                game.getOperationProcessor().performOperation(null, game,
                                new PlayerStateChangeOperation(this, PlayerState.PLAYING));
                log.log(Level.INFO, "Player {0} state is now {1}",
                                new Object[] { getId(), PlayerState.PLAYING });
                // Iterates over a copy of the key set, so clearing stats while looping does not
                // walk the map being replaced.
                for (String name : Lists.newArrayList(getStats().keySet()))
                    clearStat(name);
                break;
        }
    }

    @Override
    public synchronized void setPlaying(Game game) {
        // Only a player waiting to start is moved to PLAYING.
        if (mutableState.getState() == PlayerState.WAITING_TO_START) {
            try {
                game.getOperationProcessor().performOperation(null, game,
                                new PlayerStateChangeOperation(this, PlayerState.PLAYING));
            } catch (OperationRejectedException ex) {
                throw new RuntimeException("Unexpected OperationException", ex);
            }
        }
    }

    @Override
    public synchronized void setPlayerState(PlayerState state) {
        mutableState = mutableState.withState(state);
    }

    @Override
    public void onConnected(Game game, Object connection) {
        // An operation is sent only when the connected flag flips, as with the first connection of
        // a non-AI player; an AI player is always connected, so it never sends one. A connection
        // already present is ignored.
        boolean oldValue = isConnected();
        if (!connections.contains(connection)) {
            connections.add(connection);
            boolean newValue = isConnected();
            if (oldValue != newValue)
                try {
                    game.getOperationProcessor().performOperation(null, game,
                                    new PlayerConnectionChangeOperation(this));
                } catch (OperationRejectedException e) {
                    throw new RuntimeException("Unexpected OperationException");
                }
        }
    }

    @Override
    public void onDisconnected(Game game, Object connection) {
        boolean oldValue = isConnected();
        // Removing an unknown connection changes nothing; removing the last one flips a non-AI
        // player to disconnected and sends an operation.
        connections.remove(connection);
        boolean newValue = isConnected();
        if (oldValue != newValue)
            try {
                game.getOperationProcessor().performOperation(null, game,
                                new PlayerConnectionChangeOperation(this));
            } catch (OperationRejectedException e) {
                throw new RuntimeException("Unexpected OperationException");
            }
    }

    @Override
    public boolean isConnected() {
        return !connections.isEmpty() || isAIPlayer();
    }

    @Override
    public StateNo getSeqNo() {
        return mutableState.getSeqNo();
    }

    @Override
    public List<? extends CardActionInfo> getActions() {
        return mutableState.getPlayerActions();
    }

    @Override
    public void setActions(Game game, List<? extends CardActionInfo> actions) {
        // Lists are compared with equals, so an equal new list submits nothing.
        if (!Objects.equal(mutableState.getPlayerActions(), actions))
            try {
                game.getOperationProcessor().performOperation(null, game,
                          new PlayerActionsChangeOperation(this, actions));
            } catch (OperationRejectedException ex) {
                throw new RuntimeException("Unexpected OperationException", ex);
            }
    }

    @Override
    public void setActions(List<? extends CardActionInfo> actions) {
        // Stored as a fresh ArrayList copy, so later changes to the caller's list do not reach the
        // state.
        mutableState = mutableState.withPlayerActions(Lists.newArrayList(actions));
    }

    @Override
    public int hashCode()
    {
        // Depends only on id, which matches equals.
        return Objects.hashCode(id) + 371;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;
        // Any Player implementation with the same id counts as equal, not only SimplePlayer.
        if (obj != null && Player.class.isAssignableFrom(obj.getClass())) {
            Player other = (Player)obj;
            if (Objects.equal(id, other.getId()))
                result = true;
        }
        return result;
    }

    @Override
    public boolean isMyTurn()
    {
        return mutableState.isMyTurn();
    }

    @Override
    public void setMyTurn(Game game, boolean myTurn)
    {
        // An operation is submitted only when the turn flag actually changes.
        if (myTurn != isMyTurn()) {
            try {
                game.getOperationProcessor().performOperation(null, game,
                                new PlayerTurnChangeOperation(this, myTurn));
            } catch (OperationRejectedException ex) {
                throw new RuntimeException("Unexpected OperationException", ex);
            }
        }
    }

    @Override
    public void setMyTurn(boolean myTurn) {
        mutableState = mutableState.withMyTurn(myTurn);
    }

    @Override
    public void fireStateChanged() {
        // The event goes to every recipient via alwaysTrue and carries the current snapshot and
        // connection flag.
        fireStateChanged(mutableState);
    }

    protected void fireStateChanged(PlayerChangedEvent event)
    {
        eventBus.post(event);
    }

    private void fireStateChanged(SimplePlayerState newState) {
        fireStateChanged(new PlayerChangedEvent(Predicates.alwaysTrue(), id, newState, isConnected()));
    }

    @Override
    public void fireStateChanged(Predicate<? super Player> predicate)
    {
        fireStateChanged(new PlayerChangedEvent(predicate, id, mutableState, isConnected()));
    }

    @Override
    public boolean isAIPlayer()
    {
        return aiPlayer;
    }

    @Override
    public List<String> getAchievements() {
        return mutableState.getAchievements();
    }

    @Override
    public void addAchievement(String achievement) {
        mutableState = mutableState.withAchievement(achievement);
    }

    @Override
    public void addAchievement(Game game, String name) {
        // Duplicates are checked against the name qualified by game, while a rejection is logged
        // with the unqualified name.
        String qName = AchievementDTO.qualifiedName(game.getName(), name);
        if (!getAchievements().contains(qName)) {
            try {
                game.getOperationProcessor().performOperation(null, game,
                        new PlayerAchievementChangeOperation(this, qName));
            } catch (OperationRejectedException e) {
                log.log(Level.WARNING, "Unable to award achievement {0}", name);
            }
        }
    }

    @Override
    public <T extends AIStrategy> T getStrategy() {
        // Unchecked cast: the caller chooses T, and a mismatched strategy fails with
        // ClassCastException where the result is used.
        return (T)strategy;
    }

    @Override
    public void setStrategy(AIStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public byte[] getImage() {
        return mutableState.getImage();
    }

    @Override
    public void setImage(Game game, byte[] image) throws OperationException {
        // The arrays are compared by reference, so a new array holding the same bytes still
        // submits an operation.
        if (image != mutableState.getImage()) {
            game.getOperationProcessor().performOperation(getId(), game,
                    new GenericPlayerStateChangeOperation(this, mutableState.withImage(image)));
        }
    }

    @Override
    public void setFlags(int newFlags) {
        mutableState = mutableState.withFlags(newFlags);
    }

    @Override
    public int getFlags() {
        return mutableState.getFlags();
    }

    @Override
    public void setTableMode(Game game, boolean tableMode) throws OperationException {
        int oldFlags = getFlags();
        // bit value 2 holds the table mode flag
        int newFlags = (oldFlags & ~2) | (tableMode ? 2 : 0);
        // With flags 5, enabling gives (5 & ~2) | 2 = 7 and submits; disabling leaves 5, so
        // nothing is sent.
        if (oldFlags != newFlags) {
            game.getOperationProcessor().performOperation(getId(), game,
                    new GenericPlayerStateChangeOperation(this, mutableState.withFlags(newFlags)));
        }
    }
}
