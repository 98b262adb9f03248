/*
 * Declares the game-facing player contract: turn, state, hand, stats, achievements, colour, image,
 * actions and connection callbacks, with most mutators taking the Game they act in. Shared Guava
 * Predicate and Function constants let callers filter and map collections of players. The
 * predicates return false for null, while the getColour and getHand functions dereference their
 * argument directly.
 */
package com.prilarex.cards.api.games;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.Persistable;
import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.cards.rest.api.StatDTO;
import com.prilarex.utils.graphics.Colour;
import com.prilarex.utils.name.HasName;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface Player extends OperationTarget, Persistable, HasName
{
    Predicate<Player> isMyTurn = new Predicate<Player>() {
        @Override
        public boolean apply(Player input) {
            return input != null && input.isMyTurn();
        }
    };

    /**
     * No null check: a null player throws NullPointerException, unlike the predicates declared
     * here.
     */
    Function<Player, Colour> getColour = new Function<Player, Colour>() {
        @Override
        public Colour apply(Player p) {
            return p.getColour();
        }
    };

    Function<Player, Hand> getHand = new Function<Player, Hand>() {
        @Override
        public Hand apply(Player p) {
            return p.getHand();
        }
    };

    Predicate<Player> isAIPlayer = new Predicate<Player>() {
        @Override
        public boolean apply(Player input) {
            return input != null && input.isAIPlayer();
        }
    };

    /**
     * Maps one entry of getStats into a StatDTO, with the key as the name and the integer as the
     * value.
     */
    Function<Map.Entry<String,Integer>, StatDTO> toStatDTO = new Function<Map.Entry<String, Integer>, StatDTO>() {
        @Override
        public StatDTO apply(Map.Entry<String, Integer> input) {
            StatDTO statDTO = new StatDTO();
            statDTO.setName(input.getKey());
            statDTO.setValue(input.getValue());
            return statDTO;
        }
    };

    /**
     * Only PLAYING counts; every other state is treated as inactive.
     */
    Predicate<Player> isActive = new Predicate<Player>() {

        @Override
        public boolean apply(Player input) {
            return input != null && input.getState() == PlayerState.PLAYING;
        }
    };

    /**
     * Tests the mask, so any flags value with that bit set matches: flags 3 or 6 give true, flags
     * 1 or 4 give false.
     */
    Predicate<Player> isTable = new Predicate<Player>() {

        @Override
        public boolean apply(Player input) {
            // flag bit 2 marks the table participant
            return input != null && (input.getFlags() & 2) != 0;
        }
    };

    /**
     * Any state other than LOGGED_OUT and QUIT counts as logged in, so PLAYING passes.
     */
    Predicate<Player> isLoggedIn = new Predicate<Player>() {

        @Override
        public boolean apply(Player input) {
            return input != null
                    && input.getState() != PlayerState.LOGGED_OUT
                    && input.getState() != PlayerState.QUIT;
        }
    };

    void draw(Game context);

    void addAchievement(Game game, String achievementQName);

    void endGame(Game game);

    void win(Game game);

    void lose(Game game);

    MutableHand getHand();

    boolean isConnected();

    void onConnected(Game game, Object eventKey);

    void onDisconnected(Game game, Object eventKey);

    boolean isMyTurn();

    void setMyTurn(Game game, boolean myTurn);

    PlayerState getState();

    /**
     * The caller chooses T without a check; a mismatched type fails with ClassCastException where
     * the result is assigned.
     */
    @SuppressWarnings("unchecked")
    <T extends AIStrategy> T getStrategy();

    void setState(Game game, PlayerState state) throws OperationRejectedException;

    void setTableMode(Game game, boolean tableMode) throws OperationException;

    void quit(Game game) throws OperationException;

    void resetState(Game game) throws OperationRejectedException;

    byte[] getImage();

    void setImage(Game game, byte[] image) throws OperationException;

    Map<String, Integer> getStats();

    List<String> getAchievements();

    void increaseStat(UUID playerId, Game game, String stat, int amount);

    void setStat(UUID playerId, Game game, String stat, int value);

    int getStat(String stat);

    /**
     * Bit field read by the isTable predicate.
     */
    int getFlags();

    void setPlaying(Game game);

    void clearStat(UUID playerId, Game game, String stat);

    void setColour(Game game, Colour colour);

    Colour getColour();

    void fireStateChanged();

    /**
     * PlayerActionsChangeOperation passes Uuids.withId of the player's own id here.
     * PlayerStatChangeOperation passes the same for private stats and Predicates.alwaysTrue
     * otherwise.
     */
    void fireStateChanged(Predicate<? super Player> predicate);

    List<? extends CardActionInfo> getActions();

    void setActions(Game game, List<? extends CardActionInfo> actionInfos);

    boolean isAIPlayer();
}
