/*
 * Exposes server-side Player objects to Lua mod scripts as userdata whose shared metatable answers
 * field reads (id, hand, name, is_ai_player) and method lookups, and exposes PlayerState enum
 * values the same way. The Lua functions are singletons built once in the static initializer, and
 * each pulls the Player back out of its self argument, so scripts call them with colon syntax,
 * e.g. player:get_stat("score"). Stat, state and achievement changes are forwarded to the Player
 * together with a Game unwrapped from the game argument. prototype installs the Player and
 * PlayerState globals in a script environment and registers the help text.
 */
package com.prilarex.cards.server.modprovider;

import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.doclet.annotations.EnumHelp;
import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;
import com.prilarex.cards.rest.api.PlayerState;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.UUID;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

public class LuaJPlayer {

    /**
     * The annotated constants below hold the Lua-visible key names; the annotations feed the help
     * registered in prototype, and the index function switches on these same strings.
     */
    @GlobalHelp("Prototype for the Player class")
    private static final String GLOBAL_CLASS_NAME = "Player";

    /**
     * Holds only help metadata for the PlayerState global; the enum behaviour itself lives in
     * playerStateMetatable.
     */
    @EnumHelp(value = PlayerState.class, prototype = "PlayerState")
    private static class LuaJPlayerState {

        @FieldHelp("Name of the enum")
        private static final String NAME = "name";

        @GlobalHelp("Enum for player activity state")
        static final String GLOBAL_CLASS_NAME = "PlayerState";
    }

    @FieldHelp("A UUID for this player")
    private static final String FIELD_ID = "id";

    @FieldHelp(value = "The player's hand", type = "Hand")
    private static final String FIELD_HAND = "hand";

    @FieldHelp("The player's name")
    private static final String FIELD_NAME = "name";

    @FieldHelp("True if the player is an AI player")
    private static final String FIELD_IS_AI_PLAYER = "is_ai_player";

    @MethodHelp(value = "Help on this object", isMethodCall = true)
    private static final String METHOD_HELP = "help";

    @MethodHelp(args = "game, state", argDescriptions = {"The current game", "Name of the achievement"}, value = "Add an achievement to this player if the player does not already have it", isMethodCall = true)
    private static final String METHOD_ADD_ACHIEVEMENT = "add_achievement";

    @MethodHelp(value = "The current activity state of the player", isMethodCall = true, returns = "The player's state", returnType = "PlayerState")
    private static final String METHOD_GET_STATE = "get_state";

    @MethodHelp(value = "Set the current activity state of the player", isMethodCall = true, args = "args", argDescriptions = "A table with named parameters:\n" +
            "<table class='argdefs'>" +
            "<tr><td>game</td><td>The current game</td></tr>" +
            "<tr><td>state</td><td>One of the values of PlayerState enumeration</td></tr>" +
            "</table>")
    private static final String METHOD_SET_STATE = "set_state";

    @MethodHelp(value = "Set the absolute value of a stat.",
            description = "Submits an operation to set the absolute value of a stat. This creates the stat if it does not exist.",
            isMethodCall = true,
            args = "args",
            returns = "The stat or nil if it does not exist",
            argDescriptions = "A table with named parameters:\n" +
                    "<table class='argdefs'>" +
                    "<tr><td>principal</td><td>The player setting the stat (usually nil for a system operation)</td></tr>" +
                    "<tr><td>game</td><td>The current game</td></tr>" +
                    "<tr><td>name</td><td>Name of the stat e.g. Stat.HUD1_VALUE</td></tr>" +
                    "<tr><td>amount</td><td>The absolute value of the stat</td></tr>" +
                    "</table>")
    private static final String METHOD_SET_STAT = "set_stat";

    @MethodHelp(value = "Get the value of a stat", isMethodCall = true,
    args = "name", argDescriptions = "Name of the stat",
    description = "Stats represent integer values held by a player for example the current score. " +
            "Some stats are rendered in the client. Stats may be public or private. Private stats are " +
            "only visible to the player that has the stat and have names prefixed with an underscore _.")
    private static final String METHOD_GET_STAT = "get_stat";

    @MethodHelp(value = "Make a relative change to a stat.", isMethodCall = true,
            description = "Submits an operation to make a relative change to a stat. This creates the stat if it does not exist.",
            args = "args",
            argDescriptions = "A table with named parameters:\n" +
                    "<table class='argdefs'>" +
                    "</tr><td>principal</td><td>The player increasing the stat (usually nil for a system operation)</td></tr>" +
                    "<tr><td>game</td><td>The current game</td></tr>" +
                    "<tr><td>name</td><td>Name of the stat e.g. Stat.HUD1_VALUE</td></tr>" +
                    "<tr><td>amount</td><td>Amount to increase by or negative to decrease</td></tr>" +
                    "</table>")
    private static final String METHOD_INCREASE_STAT = "increase_stat";

    @MethodHelp(value = "Remove a stat", isMethodCall = true,
            description = "Submits an operation to remove a stat",
            args = "args",
            argDescriptions = "A table with named parameters:\n" +
                    "<table class='argdefs'>" +
                    "<tr><td>principal</td><td>The player setting the stat (usually nil for a system operation)</td></tr>" +
                    "<tr><td>game</td><td>The current game</td></tr>" +
                    "<tr><td>name</td><td>Name of the stat e.g. Stat.HUD1_VALUE</td></tr>" +
                    "</table>")
    private static final String METHOD_CLEAR_STAT = "clear_stat";

    /**
     * Shared by every PlayerState userdata, including the null-backed PlayerState global, so a
     * value returned by get_state can be indexed exactly like the global.
     */
    private static final LuaValue playerStateMetatable = LuaValue.tableOf();
    /**
     * Assigned in the static block and shared by all Player userdata, so a change to it affects
     * every wrapped player at once.
     */
    private static final LuaValue playerMetatable;
    /**
     * These are assigned in the static block after the __index closure is created; the closure
     * reads them only when a script indexes a player, by which time class initialisation has
     * finished.
     */
    private static final ThreeArgFunction addAchievement;
    private static final TwoArgFunction increaseStat;
    private static final TwoArgFunction getState;
    private static final TwoArgFunction setState;
    private static final TwoArgFunction getStat;
    private static final TwoArgFunction setStat;
    private static final TwoArgFunction clearStat;

    /**
     * A null player maps to Lua nil rather than to an empty userdata; each call builds a new
     * userdata around the given Player.
     */
    public static LuaValue newInstance(Player player) {
        return player == null ? LuaValue.NIL : LuaValue.userdataOf(player).setmetatable(playerMetatable);
    }

    /**
     * Returns the Player prototype for an environment, creating it only on first use: if globals
     * already holds Player, that value is returned and nothing is registered again, and with null
     * globals a fresh prototype is built but not stored. First registration also installs the
     * PlayerState global and the help, so both happen once per Globals.
     */
    @SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
    static LuaValue prototype(Globals globals) {
        LuaValue classInstance = globals == null ? LuaValue.NIL : globals.get("Player");
        if (classInstance.isnil()) {
            // The prototype wraps null; method-name keys resolve without reading the player, so
            // Player.help and the other method entries are reachable from it.
            classInstance = LuaValue.userdataOf(null, playerMetatable);
            if (globals != null) {
                globals.set("Player", classInstance);
                globals.set("PlayerState", LuaValue.userdataOf(null).setmetatable(playerStateMetatable));
                LuaJHelp.register(LuaJPlayer.class);
            }
        }
        return classInstance;
    }

    static {
        playerMetatable = LuaValue.tableOf();
        // Setting __metatable to false makes Lua's getmetatable return false instead of this
        // table, hiding it from scripts.
        playerMetatable.set(LuaTable.METATABLE, LuaValue.FALSE);
        // Resolves every key read on a player userdata: field keys read the current Player values
        // on each access rather than caching them, method keys return the shared function
        // singletons, and unknown keys give nil.
        playerMetatable.set(LuaTable.INDEX, new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue key) {
                Player player = (Player) self.touserdata();
                LuaValue result = LuaValue.NIL;
                switch (key.tojstring()) {
                    // The UUID is handed to Lua as its string form, so scripts compare ids as
                    // strings.
                    case "id":
                        result = LuaValue.valueOf(player.getId().toString());
                        break;
                    case FIELD_HAND:
                        result = LuaJHand.newInstance(player.getHand());
                        break;
                    case FIELD_NAME:
                        result = LuaValue.valueOf(player.getName());
                        break;
                    case FIELD_IS_AI_PLAYER:
                        result = LuaValue.valueOf(player.isAIPlayer());
                        break;
                    case "__eq":
                        result = LuaUtils.jobject_id_equality;
                        break;
                    case "add_achievement":
                        result = addAchievement;
                        break;
                    case METHOD_HELP:
                        result = LuaJHelp.help(LuaJPlayer.class);
                        break;
                    case METHOD_GET_STATE:
                        result = getState;
                        break;
                    case METHOD_GET_STAT:
                        result = getStat;
                        break;
                    case METHOD_SET_STATE:
                        result = setState;
                        break;
                    case METHOD_SET_STAT:
                        result= setStat;
                        break;
                    case METHOD_INCREASE_STAT:
                        result = increaseStat;
                        break;
                    case METHOD_CLEAR_STAT:
                        result = clearStat;
                        break;
                }
                return result;
            }
        });

        playerStateMetatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        // name and __string give the constant's name; any other key is treated as a constant name,
        // so PlayerState.WON yields a new userdata wrapping WON with this same metatable, and so
        // does indexing any state value with WON.
        playerStateMetatable.set(LuaValue.INDEX, new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue key) {

                PlayerState state = (PlayerState) self.touserdata();
                LuaValue value = NIL;
                switch (key.tojstring()) {
                    case "name":
                    case "__string":
                        value = LuaValue.valueOf(state.name());
                        break;
                    case "__eq":
                        value = LuaUtils.userdata_reference_equality;
                        break;
                    default:
                        // A key that is not a PlayerState constant makes Enum.valueOf throw
                        // IllegalArgumentException, so a misspelt state fails at lookup instead of
                        // giving nil.
                        value = LuaValue.userdataOf(PlayerState.valueOf(key.tojstring()))
                                .setmetatable(playerStateMetatable);
                        break;
                }
                return value;
            }
        });

        // Registers a Player wrapper built from this metatable with LuaJWrapperFactory, the same
        // registry the other bridge classes use for their types.
        LuaJWrapperFactory.instance().registerPrototype(Player.class, LuaUtils.wrapUserData(playerMetatable.checktable()));

        // Called as player:add_achievement(game, name); game must be a Lua table holding the Game
        // (checktable raises otherwise), name is converted to a Java string, and the result is
        // always nil.
        addAchievement = new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue luaGame, LuaValue luaName) {
                Player p = (Player) self.checkuserdata(Player.class);
                Game game = LuaUtils.getJObject(luaGame.checktable(), Game.class);
                p.addAchievement(game, luaName.tojstring());
                return NIL;
            }
        };

        // Called as player:increase_stat{game=..., name=..., amount=..., principal=...}, reading
        // named fields from the one args table; amount goes through toint, so 2.7 becomes 2 and a
        // missing amount becomes 0.
        increaseStat = new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue args) {
                Player p = (Player) self.checkuserdata(Player.class);
                LuaValue luaPrincipal = args.get("principal");
                UUID uuid = null;
                // An absent principal is passed on as a null UUID; a present one must unwrap to a
                // Player, whose id identifies who made the change.
                if (!luaPrincipal.isnil()) {
                    Player principal = (Player) LuaUtils.unwrapUserData(Player.class).apply(luaPrincipal);
                    uuid = principal.getId();
                }
                Game game = LuaUtils.getJObject(args.get("game").checktable(), Game.class);
                String statName = args.get("name").tojstring();
                int amount = args.get("amount").toint();
                p.increaseStat(uuid, game, statName, amount);
                return NIL;
            }
        };

        // Ignores its second argument and wraps the player's current PlayerState in a new userdata
        // with playerStateMetatable, so the result answers name and can index other states.
        getState = new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue name) {
                Player p = (Player) self.checkuserdata(Player.class);
                return LuaValue.userdataOf(p.getState()).setmetatable(playerStateMetatable);
            }
        };

        // Only WON, LOST and DRAWN can be set, mapping to win, lose and draw with the given Game;
        // any other PlayerState raises a LuaError, and a state that is not PlayerState userdata
        // fails earlier in checkuserdata.
        setState = new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue args) {
                Player p = (Player) self.checkuserdata(Player.class);
                Game game = LuaUtils.getJObject(args.get("game").checktable(), Game.class);
                PlayerState state = (PlayerState) args.get("state").checkuserdata(PlayerState.class);
                switch (state) {
                    case WON:
                        p.win(game); break;
                    case LOST:
                        p.lose(game); break;
                    case DRAWN:
                        p.draw(game); break;
                    default:
                        throw new LuaError("Set player state of " + state + " not supported\n");
                }
                return NIL;
            }
        };

        // Reads the player's stats map directly, and an absent name gives nil rather than 0: with
        // stats {score=3}, get_stat("score") returns 3 and get_stat("lives") returns nil.
        getStat = new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue name) {
                Player p = (Player) self.checkuserdata(Player.class);
                Integer value = p.getStats().get(name.tojstring());
                return value == null ? NIL : LuaValue.valueOf(value.intValue());
            }
        };

        // Same argument table and principal handling as increase_stat, with amount passed to
        // Player.setStat as the absolute value.
        setStat = new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue args) {
                Player p = (Player) self.checkuserdata(Player.class);

                LuaValue luaPrincipal = args.get("principal");
                UUID uuid = null;
                if (!luaPrincipal.isnil()) {
                    Player principal = (Player) LuaUtils.unwrapUserData(Player.class).apply(luaPrincipal);
                    uuid = principal.getId();
                }
                Game game = LuaUtils.getJObject(args.get("game").checktable(), Game.class);
                String statName = args.get("name").tojstring();
                int amount = args.get("amount").toint();
                p.setStat(uuid, game, statName, amount);
                return NIL;
            }
        };

        // Like set_stat but without an amount; only principal, game and name are read from the
        // table.
        clearStat = new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue args) {
                Player p = (Player) self.checkuserdata(Player.class);

                LuaValue luaPrincipal = args.get("principal");
                UUID uuid = null;
                if (!luaPrincipal.isnil()) {
                    Player principal = (Player) LuaUtils.unwrapUserData(Player.class).apply(luaPrincipal);
                    uuid = principal.getId();
                }
                Game game = LuaUtils.getJObject(args.get("game").checktable(), Game.class);
                String statName = args.get("name").tojstring();
                p.clearStat(uuid, game, statName);
                return NIL;
            }
        };
    }
}
