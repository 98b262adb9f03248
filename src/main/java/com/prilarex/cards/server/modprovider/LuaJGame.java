/*
 * Hosts a card game whose rules live in a mod's Lua script run by LuaJ. Construction, and again
 * restoring after deserialization, finds the mod provider by the game's name, installs a `Game`
 * prototype table and the helper prototypes into the provider's Lua globals, runs `game.lua`, and
 * builds the Lua instance through its `new` method, storing this Java object in the instance's
 * `jobject` field. Server lifecycle calls such as `canStart`, `startImpl`, `getPartners` and
 * `getSettingInfos` forward to Lua methods on that instance. The `Game` prototype functions let
 * the script call back into this Java game. Lua errors go to the game console, and rejected
 * operations cross the boundary wrapped in `LuaError`.
 */
package com.prilarex.cards.server.modprovider;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.api.games.Partnership;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.settings.SettingInfo;
import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.TableView;
import com.prilarex.cards.impl.games.AbstractGame;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.impl.games.HasUndo;
import com.prilarex.cards.impl.games.PlayerRelativePosition;
import com.prilarex.cards.impl.games.UndoStack;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.rest.api.PartnerDTO;
import com.prilarex.cards.server.LuaPagesService;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.serviceregistry.ServiceRegistry;
import com.prilarex.utils.state.OperationRejectedException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.PrintStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

/**
 * A live instance of a game hosted by LuaJ.
 *
 * Mods are notified of game events via the following methods:
 * <table border="1">
 * <tr><th>Method</th><th>Application Method</th><th>Description</th><th>Parameters</th><th>Notable Return Value</th></tr>
 * <tr><td>{@link LuaJGame#startImpl() [Required] start}</td><td>game:start(table)</td><td>[Required] Game has started and this should be implemented to initialise the table and any {@link Partnership}s.</td><td><ul><li>An instance of a Table</li></ul></td><td>&nbsp;</td></tr>
 * <tr><td>{@link LuaJGame#canStart() canStart}</td><td>game:can_start()</td><td>Retrieve whether game can be started</td><td>&nbsp;</td><td>True if the game can be started</td></tr>
 * </table>
 *
 * @see LuaJGameProvider
 */
public class LuaJGame extends AbstractGame<LuaJGame> implements HasUndo {

    /**
     * Names of Lua-side methods and fields. The `baseClass` functions and the lifecycle overrides
     * look members up by these strings, so renaming one changes the script-facing API.
     */
    @MethodHelp(value = "Perform an operation",
            isMethodCall = true,
            args = "principal, op",
            argDescriptions = {"the player that is performing the operation, or nil for no player",
                    "the operation to perform"},
            description = "After the game has started, all client-visible changes in the game must be performed as operations. Operations encapsulate a transition between two states and cannot be reused once performed. When performed, the inverse operation is placed on the undo stack of the respective player (if the operation is invertible).")
    private static final String METHOD_PERFORM_OPERATION = "perform_operation";

    /**
     * Read by `executeConsoleCommand` on every command; `init` sets it to true, and a script or
     * console command can reassign it.
     */
    @GlobalHelp(value="Controls whether command inputs are echoed to the console. The default is true.")
    private static final String GLOBAL_FIELD_ECHO = "echo";
    @MethodHelp(value = "Implement this to return partner info",
            isMethodCall = true,
            returns = " a list of tables with the following fields, or nil:\n<table class='argdefs'><tr><td>partnership_name</td><td>Name of a partnership (e.g. N-S)</td></tr><tr><td>role</td><td>Short (1 character) identifier for the role in that partnership e.g (N)</td></tr><tr><td>player</td><td>The player in that partnership</td></tr></table>")
    private static final String METHOD_GET_PARTNERS = "get_partners";
    @MethodHelp(value = "Implement this to indicate if the game can start",
            isMethodCall = true,
            returns = "True if the game can start",
            description = "This method should validate the number of players joined is correct, and any other prerequisites")
    private static final String METHOD_CAN_START = "can_start";
    @MethodHelp(value = "Get the current dealer, or nil if no dealer", isMethodCall = true, returnType = "Player", returns = "The dealer")
    private static final String METHOD_GET_DEALER = "get_dealer";
    @MethodHelp(value = "Get a player", isMethodCall = true, returnType = "Player", returns = "The player",
            args = "id", argDescriptions = "id of the player to fetch")
    private static final String METHOD_GET_PLAYER = "get_player";
    @FieldHelp(type="Table", value="The card table")
    private static final String FIELD_TABLE = "table";
    @FieldHelp(isStatic=true, type="GameProvider", value="Information about the game type")
    private static final String STATIC_FIELD_GAME_PROVIDER = "game_provider";
    @FieldHelp(type="GameContext", value="Provides information from the server container")
    private static final String FIELD_CONTEXT = "context";
    @FieldHelp(type="SandboxIO", value="Convenience for game_provider.io")
    private static final String FIELD_IO = "io";
    @MethodHelp(value = "Add a partnership", isMethodCall = true, args = "partnership_name",
            argDescriptions = "name of the partnership as returned by get_partners()")
    private static final String METHOD_ADD_PARTNERSHIP = "add_partnership";
    private static final long serialVersionUID = 1L;
    /**
     * Key under which the instance table holds this `LuaJGame` as userdata; `getGame` and every
     * prototype function reach the Java object through it.
     */
    private static final String FIELD_JOBJECT = "jobject";
    @MethodHelp(value = "Return the player at left of the specified player", isMethodCall = true,
            args = "player", argDescriptions = "the player", returnType = "Player", returns = "The player to the left")
    private static final String METHOD_PLAYER_LEFT_OF = "player_left_of";
    @MethodHelp(value = "Return the player at right of the specified player", isMethodCall = true,
            args = "player", argDescriptions = "the player", returnType = "Player", returns = "The player to the right")
    private static final String METHOD_PLAYER_RIGHT_OF = "player_right_of";
    @MethodHelp(value = "Get the specified partnership", isMethodCall = true,
            args = "key", argDescriptions = "either a player instance or a partnership name",
            returnType = "Partnership", returns = "The partnership for the specified player or with the specified name")
    private static final String METHOD_GET_PARTNERSHIP = "get_partnership";
    @MethodHelp(value = "Get a list of the partnerships in this game", isMethodCall = true,
            returnType = "List<Partnership>", returns = "The partnerships")
    private static final String METHOD_GET_PARTNERSHIPS = "get_partnerships";
    @MethodHelp(value = "Broadcast a message to all players", isMethodCall = true,
            args = "message, player",
            argDescriptions = {"The message to broadcast",
                    "nil to broadcast a system message, otherwise the player that is the source of the message"})
    private static final String METHOD_SEND_MESSAGE = "send_message";
    @MethodHelp(value = "Get the other players in our partnership, if any", isMethodCall = true,
            args = "player", argDescriptions = "The player to find the partners of",
            returnType = "List<Player>", returns = "A list of the other players in our partnership, or an empty list")
    private static final String METHOD_GET_OTHER_PARTNER_PLAYERS = "get_other_partner_players";
    @MethodHelp(value = "Implement this to return the default match threshold for the specified match type",
            isMethodCall = true,
            args = "match_type",
            argDescriptions = "an instance of MatchType identifying the type of match to play",
            description = "Called before game start to populate the default target score or number of deals.")
    private static final String METHOD_GET_DEFAULT_MATCH_THRESHOLD = "get_default_match_threshold";
    /**
     * Global name under which `init` installs the table built by `baseClass`.
     */
    @GlobalHelp("Prototype for the game. In order to implement a card game, at a minimum you should implement the following methods:\n" +
            "<code>new</code>, <code>can_start</code>, <code>start</code>, <code>get_state</code>.")
    private static final String GLOBAL_CLASS_NAME = "Game";
    @MethodHelp(value = "Construct a new instance", isMethodCall = true, isStatic = true,
            args = "initialiser", argDescriptions = "A table containing initialiser state", returns = "The new instance")
    private static final String METHOD_NEW = "new";
    @MethodHelp(value = "Help on this object", isMethodCall = true)
    private static final String METHOD_HELP = "help";
    @MethodHelp(value = "Get the current player", isMethodCall = true, returnType = "Player",
            returns = "Get the player whose turn it is, or nil if it is nobody's turn. If it is more than one player's turn, return the first player whose turn it is.")
    private static final String METHOD_GET_CURRENT_PLAYER = "get_current_player";
    @MethodHelp(value="Set the current state",
            isMethodCall=true, args="newState",
            description="Synchronously set the current state. Any pending events will not be delivered until after the state has been set.",
            argDescriptions = "the new GameState instance")
    private static final String METHOD_SET_STATE = "set_state";
    @MethodHelp(value="Asynchronously set the current state",
            isMethodCall=true, args="new_state, delay_ms",
            description="Set the current state. Any pending events will be delivered before setting the state.",
            argDescriptions = {"the new state", "time to wait before applying the state in milliseconds"})
    private static final String METHOD_ASYNC_SET_STATE = "async_set_state";
    @MethodHelp(value = "Get the current state", isMethodCall = true, returnType = "GameState", returns = "The current state")
    private static final String METHOD_GET_STATE = "get_state";
    @MethodHelp(value = "Create a pack of cards for this game", isMethodCall = true,
            args = "n_decks", argDescriptions = "the number of decks to create",
            description = "Creates the specified number of packs according to the game's deck specification",
            returnType = "Pack", returns = "The created Pack instance")
    private static final String METHOD_CREATE_PACK = "create_pack";
    @MethodHelp(value = "Set the current player", isMethodCall = true,
            args = "player", argDescriptions = "the player whose turn it is",
            description = "Mark the specified player as having the current turn, all others are marked as not having the current turn.")
    private static final String METHOD_SET_CURRENT_PLAYER = "set_current_player";
    /**
     * The Lua name is prefixed with `mod_` before lookup, so `get_setting("trumps")` reads the
     * setting `mod_trumps`.
     */
    @MethodHelp(value = "Get the current value of a setting", isMethodCall = true,
            args = "name", argDescriptions = "The name of the setting", returns = "The value of the setting")
    private static final String METHOD_GET_SETTING = "get_setting";
    @MethodHelp(value="Implement this to start the game",
            description="Called when the game is first started after leaving the lobby.\n\n" +
            "    In this method:\n" +
            "        * Configure any partnerships\n" +
            "        * Initialise the table layout\n" +
            "        * Set the initial game state",
            isMethodCall=true, args="table",
            argDescriptions = "an instance of Table which to configure with the game layout")
    private static final String METHOD_START = "start";
    /**
     * Set by `newInstance` to the created instance, so console commands and other scripts can
     * reach the running game as `game`.
     */
    @GlobalHelp(type = "Game", value = "The current game instance")
    public static final String GLOBAL_FIELD_GAME = "game";
    @MethodHelp(value = "Implement this to expose custom game settings", isMethodCall = true,
            returns = "A list of SettingInfo objects describing the settings")
    private static final String METHOD_SETTING_INFOS = "get_setting_infos";

    /**
     * Only written through the package-private `setDealerId`. A null value makes `get_dealer`
     * return nil.
     */
    private UUID dealerId;

    /**
     * `checkuserdata` raises a `LuaError` when the `jobject` field is missing or holds something
     * other than a `LuaJGame`.
     */
    public static LuaJGame getGame(LuaTable luaInstance) throws LuaError {
        return (LuaJGame) luaInstance.get(FIELD_JOBJECT).checkuserdata(LuaJGame.class);
    }

    /**
     * Builds the `Game` prototype. Every function except `new` treats its first argument as a game
     * instance table and recovers the Java game from its `jobject` field, so a Lua caller must use
     * colon syntax (`game:get_state()`).
     */
    @SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
    private static LuaTable baseClass(LuaTable gameProvider) {
        LuaTable baseClass = LuaTable.tableOf();
        baseClass.set(STATIC_FIELD_GAME_PROVIDER, gameProvider);
        baseClass.set(METHOD_HELP, LuaJHelp.help(LuaJGame.class));
        // Inherited by mod classes that do not replace `new`. The table passed in becomes the
        // instance itself, so fields such as `jobject` and `context` set before the call are kept.
        baseClass.set(METHOD_NEW, new TwoArgFunction() {

            @Override
            public LuaValue call(LuaValue self, LuaValue newInstance) {
                // Any non-table argument, including nil, is replaced by a fresh empty table.
                if (!newInstance.istable()) {
                    newInstance = LuaValue.tableOf();
                }
                newInstance.setmetatable(self);
                // Pointing `__index` at the prototype makes method lookups on the instance fall
                // through to it.
                self.set(INDEX, self);

                return newInstance;
            }
        });
        baseClass.set(METHOD_GET_CURRENT_PLAYER, new OneArgFunction() {

            @Override
            public LuaValue call(LuaValue self) {
                LuaJGame game = LuaUtils.<LuaJGame>getJObject(self.checktable(), LuaJGame.class);
                LuaValue value;
                try {
                    Player jplayer = game.getCurrentPlayer();
                    value = LuaJPlayer.newInstance(jplayer);
                } catch (NoSuchElementException e) {
                    value = NIL;
                }
                return value;
            }
        });
        baseClass.set(METHOD_SET_CURRENT_PLAYER, new TwoArgFunction() {

            @Override
            public LuaValue call(LuaValue self, LuaValue player) {
                LuaJGame game = LuaUtils.<LuaJGame>getJObject(self.checktable(), LuaJGame.class);
                // `optuserdata` yields null for nil, so `set_current_player(nil)` passes a null id
                // to `setCurrentTurn`; a non-`Player` value raises a `LuaError`.
                Player jplayer = (Player) player.optuserdata(Player.class, null);
                Logger.getLogger(LuaJGame.class.getName()).log(Level.INFO, "Set current player to " + (jplayer != null ? jplayer.getName() : null));

                game.setCurrentTurn(jplayer != null ? jplayer.getId() : null);

                return NIL;
            }

        });
        baseClass.set(METHOD_SET_STATE, new TwoArgFunction() {

            @Override
            public LuaValue call(LuaValue instance, LuaValue newState) {
                // The state object is resolved before the game lookup. A rejected transition
                // reaches Lua as an error whose cause is the `OperationRejectedException`.
                LuaJGameState jstate = LuaJGameState.getState(newState);
                try {
                    LuaJGame.getGame(instance.checktable()).setState(jstate);
                } catch (OperationRejectedException ex) {
                    throw new LuaError(ex);
                }
                return NIL;
            }
        });
        baseClass.set(METHOD_ASYNC_SET_STATE, new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue instance, LuaValue newState, LuaValue luaDelayMs) {
                LuaJGameState jstate = LuaJGameState.getState(newState);
                // When no delay is given, the delay defaults to 1000 milliseconds.
                int delay = luaDelayMs.optint(1000);
                LuaJGame.getGame(instance.checktable()).asyncSetState(jstate, delay);
                return LuaValue.NIL;
            }
        });
        baseClass.set(METHOD_GET_STATE, new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue self) {
                // The cast assumes the current state was installed through `set_state` or
                // `async_set_state`, which only accept `LuaJGameState` objects.
                LuaJGameState state = (LuaJGameState) LuaUtils.<LuaJGame>getJObject(self.checktable(), LuaJGame.class).getState();
                return state.getInstance();
            }
        });
        baseClass.set(METHOD_CREATE_PACK, new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue nDecks) {
                LuaJGame game = LuaUtils.<LuaJGame>getJObject(self.checktable(), LuaJGame.class);
                // `toint` turns a non-numeric argument into 0 instead of raising an error.
                Pack<Card> pack = game.createPack(nDecks.toint(), null);
                return LuaJPack.newInstance(game.getGlobals(), pack);
            }
        });
        baseClass.set(METHOD_GET_PLAYER, new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue id) {
                LuaJGame game = LuaUtils.<LuaJGame>getJObject(self.checktable(), LuaJGame.class);
                // The id is taken as a string. `UUID.fromString` throws `IllegalArgumentException`
                // for text not in UUID form.
                return LuaJPlayer.newInstance(game.getPlayer(UUID.fromString(id.tojstring())));
            }
        });
        baseClass.set(METHOD_PLAYER_LEFT_OF, new TwoArgFunction() {
            @Override public LuaValue call(LuaValue self, LuaValue player) {
                LuaJGame game = LuaUtils.<LuaJGame>getJObject(self.checktable(), LuaJGame.class);
                // `checkuserdata()` without a class accepts any userdata; the cast then fails with
                // `ClassCastException` if it is not a `Player`.
                Player atLeft = PlayerRelativePosition.LEFT.playerRelativeTo(game, (Player) player.checkuserdata());
                return LuaJPlayer.newInstance(atLeft);
            }
        });
        baseClass.set(METHOD_PLAYER_RIGHT_OF, new TwoArgFunction() {
            @Override public LuaValue call(LuaValue self, LuaValue player) {
                LuaJGame game = LuaUtils.<LuaJGame>getJObject(self.checktable(), LuaJGame.class);
                Player atRight = PlayerRelativePosition.RIGHT.playerRelativeTo(game, (Player) player.checkuserdata());
                return LuaJPlayer.newInstance(atRight);
            }
        });
        baseClass.set(METHOD_PERFORM_OPERATION, new ThreeArgFunction() {
            @Override public LuaValue call(LuaValue self, LuaValue luaPrincipal, LuaValue luaOp) {
                try {
                    LuaJGame game = LuaUtils.<LuaJGame>getJObject(self.checktable(), LuaJGame.class);
                    CardOperation operation = (CardOperation) luaOp.checkuserdata(CardOperation.class);
                    // `touserdata(Player.class)` returns null for nil or a non-`Player` value, so
                    // the operation is then performed with no principal.
                    Player principal = (Player) luaPrincipal.touserdata(Player.class);
                    game.getOperationProcessor().performOperation(principal == null ? null : principal.getId(), game, operation);
                } catch (OperationRejectedException ex) {
                    throw new LuaError(ex);
                }
                return LuaValue.NIL;
            }
        });
        baseClass.set(METHOD_ADD_PARTNERSHIP, new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue partnershipName) {
                LuaJGame game = LuaUtils.<LuaJGame>getJObject(self.checktable(), LuaJGame.class);
                game.addPartnership(new Partnership(partnershipName.tojstring()));
                return NIL;
            }
        });
        baseClass.set(METHOD_SEND_MESSAGE, new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue message, LuaValue luaPlayer) {
                LuaJGame game = LuaUtils.<LuaJGame>getJObject(self.checktable(), LuaJGame.class);
                Player player = (Player) luaPlayer.optuserdata(Player.class, null);
                game.sendMessage(player, message.tojstring());
                return NIL;
            }
        });
        baseClass.set(METHOD_GET_DEALER, new OneArgFunction() {

            @Override
            public LuaValue call(LuaValue arg) {
                LuaJGame game = LuaUtils.<LuaJGame>getJObject(arg.checktable(), LuaJGame.class);
                return game.dealerId == null ? NIL : LuaJPlayer.newInstance(game.getPlayer(game.dealerId));
            }
        });
        baseClass.set(METHOD_GET_OTHER_PARTNER_PLAYERS, new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue luaPlayer) {
                LuaJGame game = LuaUtils.<LuaJGame>getJObject(self.checktable(), LuaJGame.class);
                // Reuses `LuaUtils`' unwrapper, then copies the Java list into a Lua table with
                // each player wrapped.
                Player player = LuaUtils.<Player>unwrapUserData(Player.class).apply(luaPlayer);
                return LuaUtils.copyOf(game.getOtherPartnerPlayers(player), LuaJWrapperFactory.instance().<Player>wrap(Player.class));
            }
        });
        baseClass.set(METHOD_GET_PARTNERSHIPS, new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue self) {
                LuaJGame game = LuaUtils.<LuaJGame>getJObject(self.checktable(), LuaJGame.class);
                return LuaUtils.copyOf(game.getPartnerships(), LuaJPartnership.newInstance);
            }
        });
        baseClass.set(METHOD_GET_PARTNERSHIP, new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue key) {
                LuaJGame game = LuaUtils.<LuaJGame>getJObject(self.checktable(), LuaJGame.class);
                Partnership p;
                // A string key is looked up as a partnership name. Anything else is treated as a
                // player, and a non-`Player` value becomes null before the lookup.
                if (key.type() == TSTRING) {
                    p = game.getPartnership(key.tojstring());
                } else {
                    Player player = (Player) key.touserdata(Player.class);
                    Optional<String> partnershipName = game.getPartnership(player);
                    if (partnershipName.isPresent()) {
                        p = game.getPartnership(partnershipName.get());
                    } else {
                        p = null;
                    }
                }

                // Returns nil both for an unknown name and for a player with no partnership.
                return p == null ? NIL : LuaJPartnership.newInstance.apply(p);
            }
        });
        baseClass.set(METHOD_GET_SETTING, new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue name) {
                LuaJGame game = LuaUtils.<LuaJGame>getJObject(self.checktable(), LuaJGame.class);
                LuaValue value;
                try {
                    // For example, `get_setting("rounds")` asks for `mod_rounds`. An unknown
                    // setting raises `NoSuchElementException`, which becomes nil.
                    Serializable settingValue = game.getSetting("mod_" + name.tojstring());
                    value = LuaUtils.fromPrimitive(settingValue);
                } catch (NoSuchElementException e) {
                    value = NIL;
                }
                return value;
            }
        });
        return baseClass;
    }

    /**
     * `provider`, `globals` and `instance` are transient. `postDeserialize` rebuilds all three by
     * rerunning `init` and `newInstance`.
     */
    private transient LuaJGameProvider provider;
    private transient Globals globals;
    /**
     * The instance that we are actually working with.
     */
    @SuppressFBWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
    private transient LuaTable instance;
    /**
     * `init` finds the provider by this name, so the constructor must assign it before calling
     * `init`.
     */
    private final String name;
    private final UndoStack undoStack;
    /**
     * Stays null until `startImpl`, which is why `postDeserializeTable` checks it.
     */
    private LuaJTable table;

    public LuaJGame(GameContext context, String name) throws LuaException {
        super(context);
        this.name = name;
        // `init` runs first because `newInstance` reads the `provider` and `globals` fields that
        // `init` sets.
        this.instance = newInstance(init(context), context);
        this.undoStack = new UndoStack(this);
        // The undo stack is registered with the operation processor so performed operations reach
        // it.
        this.getOperationProcessor().addListener(undoStack);
    }

    /**
     * The initial state table carries the Java object, the wrapped context and the provider's IO.
     * The prototype's `new` is called with the prototype as `self`.
     */
    private LuaTable newInstance(LuaTable prototype, GameContext context) throws LuaException {
        LuaTable initialState = LuaTable.tableOf();
        initialState.set(FIELD_JOBJECT, LuaValue.userdataOf(this));
        initialState.set(FIELD_CONTEXT, LuaJGameContext.newInstance(context));
        initialState.set(FIELD_IO, provider.getIO());
        try {
            // `checktable` turns a non-table result from `new` into a `LuaError`, reported as a
            // `LuaException`.
            LuaTable newInstance = prototype.method(METHOD_NEW, initialState).checktable();
            // Console output and Lua errors printed by the script go to the game's console rather
            // than the process streams.
            globals.STDOUT = context.getConsole();
            globals.STDERR = globals.STDOUT;
            globals.set(GLOBAL_FIELD_GAME, newInstance);
            return newInstance;
        } catch (LuaError ex) {
            throw new LuaException("Unable to create new game.", ex);
        }
    }

    private LuaTable init(GameContext gameContext) throws LuaException {
        ModProvider modProvider = ServiceRegistry.get().getService(ModProvider.class);
        // `Iterables.find` throws `NoSuchElementException` when no registered game type has this
        // name.
        this.provider = Iterables.find(modProvider.getGameTypes(), Names.<LuaJGameProvider>withName(name));
        this.globals = provider.getGlobals();
        // The mod instance from the provider is exposed to Lua as `Game.game_provider`.
        LuaTable baseClass = baseClass(provider.getModInstance());
        globals.set(GLOBAL_CLASS_NAME, baseClass);
        new LuaJURLConstants(gameContext.getStaticContentPath(),
                gameContext.getGameEndpointPath()).register(globals);
        // Each `prototype` call registers a wrapper class in the same globals, so the script can
        // use them when `game.lua` runs below.
        LuaJGameState.prototype(globals);
        LuaJActionInfo.prototype(globals);
        LuaJAction.prototype(globals);
        LuaJCard.prototype(globals);
        LuaJHand.prototype(globals);
        LuaJPlayer.prototype(globals);
        LuaJTablePileView.prototype(globals);
        LuaJSuit.prototype(globals);
        LuaJRank.prototype(globals);
        LuaJEvents.prototype(globals);
        LuaJStats.prototype(globals);
        LuaJEncode.prototype(globals);
        LuaJResources.prototype(globals);
        LuaJHelp.prototype(globals);
        LuaJMatchType.prototype(globals);
        LuaJMessageActions.prototype(globals);
        LuaJSettingInfo.prototype(globals);
        LuaJPlayingCard.prototype(globals);
        LuaJGameProvider.LuaJAchievement.prototype(globals);
        LuaJHelp.register(LuaJGame.class);
        LuaJHelp.register(LuaJGameProvider.class);
        globals.set(GLOBAL_FIELD_ECHO, LuaValue.valueOf(true));
        LuaTable env;
        try {
            // The chunk returns `loadfile('game.lua')`. The first `call` yields the loaded
            // function, and the second runs the script, which must return a table. That table
            // becomes the prototype passed to `newInstance`.
            env = globals.load(new StringReader("return loadfile('game.lua')"), "LuaJGame").call().call().checktable();
        } catch ( LuaError e ) {
            throw new LuaException("Unable to create mod game instance", e);
        }
        return env;
    }


    @Override
    public void postDeserialize(DeserializationContext context) throws PostDeserializationException {
        try {
            LuaTable env = init(context.getGameContext());
            this.instance = newInstance(env, context.getGameContext());
            super.postDeserialize(context);
            // Registers the restored undo stack with the operation processor, matching the
            // constructor.
            getOperationProcessor().addListener(undoStack);
        } catch (LuaException ex) {
            Logger.getLogger(LuaJGame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    protected void postDeserializeTable(DeserializationContext context) throws PostDeserializationException {
        if (table != null) {
            // The restored table's Lua object is put back on the rebuilt instance, as `startImpl`
            // does for a new game.
            table.postDeserialize(context);
            instance.set(FIELD_TABLE, table.getLuaInstance());
        }
    }

    @Override
    public boolean canStart() {
        try {
            // A missing `can_start` method is a call on nil, so it raises a `LuaError` like any
            // script failure. The error is logged to the console and rethrown.
            return instance.method(METHOD_CAN_START).toboolean();
        } catch (LuaError e) {
            logLuaError(e);
            throw e;
        }
    }

    @Override
    protected void startImpl() throws OperationRejectedException {
        // The table is created and stored on the instance before `start` runs, so the script sees
        // it both as the argument and as `self.table`.
        this.table = new LuaJTable(getGlobals(), getEventBus());
        instance.set(FIELD_TABLE, table.getLuaInstance());
        try {
            instance.method(METHOD_START, table.getLuaInstance());
        } catch (LuaError e) {
            // An `OperationRejectedException` raised inside `start` (for example through
            // `perform_operation`) is unwrapped and rethrown as itself. Other errors are logged
            // and rethrown.
            Throwables.propagateIfInstanceOf(e.getCause(), OperationRejectedException.class);
            logLuaError(e);
            throw e;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public TableView getTable() {
        return table;
    }

    @Override
    protected List<? extends CardActionInfo> getActionsImpl(Player player) {
        LuaJGameState state = (LuaJGameState) getState();
        return state != null ? state.getActions(getGlobals(), player) : Collections.EMPTY_LIST;
    }

    @Override
    public CardAction createAction(Player player, Map<String, List<String>> params) {
        LuaJGameState state = (LuaJGameState) getState();
        // Action creation is delegated to the current Lua state. A game without a state rejects
        // every request.
        if (state == null) {
            throw new IllegalArgumentException("Unsupported action");
        }
        return state.createAction(this, player, params);
    }

    @Override
    public CardAction getPileAction(Pile pile, Player player) {
        // Only table pile views carry actions; any other pile yields null.
        return pile instanceof TablePileView ? ((TablePileView)pile).getAction(player) : null;
    }

    @Override
    public UUID getDealerId() {
        return dealerId;
    }

    void setDealerId(UUID dealerId) {
        this.dealerId = dealerId;
    }

    @Override
    public UndoStack getUndoStack() {
        return undoStack;
    }

    @Override
    public LuaJGameProvider getProvider() {
        return provider;
    }

    @Override
    public URI getObjective(Map<String, Object> jspAttributesOut) {
        // Points at the mod's `description.lp` page, flagging that a game is in progress.
        return URI.create(LuaPagesService.getModsLuaPagesPath(provider) + "/description.lp?isGameRunning=true");
    }

    @Override
    public List<PartnerDTO> getPartners() {
        // `get_partners` is optional. If it is absent or not a function, the game reports no
        // partners without calling Lua.
        LuaFunction get = instance.get(METHOD_GET_PARTNERS).optfunction(null);
        if (get == null) {
            return Collections.emptyList();
        }
        ImmutableList.Builder<PartnerDTO> builder = ImmutableList.builder();
        try {
            // A nil result also yields an empty list.
            LuaValue partners = get.call(instance);
            if (!partners.isnil()) {
                for (LuaValue partner : LuaUtils.asUnorderedIterable(partners)) {
                    PartnerDTO partnerDto = new PartnerDTO();
                    partnerDto.setName(partner.get("partnership_name").tojstring());
                    partnerDto.setRole(partner.get("role").tojstring());
                    // A missing or non-`Player` `player` field raises a `LuaError`. The catch
                    // below then keeps only the entries built before it.
                    partnerDto.setPlayerId(((Player) partner.get("player").checkuserdata(Player.class)).getId());
                    builder.add(partnerDto);
                }
            }
        } catch (LuaError e) {
            logLuaError(e);
        }
        return builder.build();
    }

    LuaTable getInstance() {
        return instance;
    }

    public Globals getGlobals() {
        return globals;
    }

    void logLuaError(LuaError e) {
        // The format already ends with a line separator, and `println` adds another.
        String message = String.format("Lua error: %s%n", e.getMessage());
        getContext().getConsole().println(message);
    }

    @Override
    public void setState(AbstractGameState<LuaJGame> newState) throws OperationRejectedException {
        // Synchronous setting always passes 1000 as the second argument to `setStateImpl`.
        setStateImpl(newState, 1000);
    }

    public void writeToConsole(String message) {
        PrintStream console = getContext().getConsole();
        // Flushed after each write so console output appears at once.
        console.print(message);
        console.flush();
    }

    /**
     * Runs a command as a Lua chunk in the game's globals. The returned text contains the same
     * echo, result or error message that was written to the console.
     */
    public String executeConsoleCommand(String command) {
        String output = "";
        try {
            if (getGlobals().get(GLOBAL_FIELD_ECHO).toboolean()) {
                String echo = "> " + command + "\n";
                writeToConsole(echo);
                output += echo;
            }
            // The command text is also the chunk name, so Lua error messages quote it.
            Varargs result = getGlobals().load(command, command).invoke();
            String s;
            // A statement such as `x = 1` returns nothing and prints an empty string; an
            // expression needs an explicit `return` to show a value.
            if (result.narg() == 0) {
                s = "";
            } else {
                s = result.tojstring();
            }
            writeToConsole(s);
            output += s;
        } catch (LuaError e) {
            String errMsg = e.getMessage() + "\n";
            writeToConsole(errMsg);
            output += errMsg;
        }
        return output;
    }

    @Override
    public int getDefaultMatchThreshold(MatchType matchType) {
        try {
            // If the script lacks `get_default_match_threshold` or it fails, the error is logged
            // and the superclass default is used.
            return instance.method(METHOD_GET_DEFAULT_MATCH_THRESHOLD, LuaJMatchType.newInstance(matchType)).toint();
        } catch (LuaError e) {
            logLuaError(e);
            return super.getDefaultMatchThreshold(matchType);
        }
    }

    @Override
    public boolean canSave() {
        // Counts the players that are not AI. Saving is allowed when at most one human is in the
        // game, so one human with three AI players gives 1 and `true`.
        return Iterables.size(Iterables.filter(getContext().getPlayers(), Predicates.not(Player.isAIPlayer))) <= 1;
    }

    @Override
    public List<SettingInfo<? extends Serializable>> getSettingInfos() {
        // The superclass settings come first, then the console toggle, then the settings supplied
        // by the mod.
        ImmutableList.Builder<SettingInfo<? extends Serializable>> builder = ImmutableList.builder();
        builder.addAll(super.getSettingInfos());
        builder.add(
                new SettingInfo<Boolean>("consoleEnabled",
                        Resources.getString("LuaJ.setting.consoleEnabled.label"),
                        Resources.getString("LuaJ.setting.consoleEnabled.description"),
                        Boolean.class, false, null, true, false,
                        Predicates.compose(Predicates.equalTo(getContext().getOwnerId()), Uuids.getId),
                        128) {
                    @Override
                    public void onSettingChanged(Game game, Boolean oldValue, Boolean newValue) {
                        // Changing the setting switches the game context's console on or off.
                        game.getContext().setConsoleEnabled(newValue);
                    }
                });
        try {
            // A nil result means the mod has no settings of its own. A missing method is a Lua
            // error, caught below, so only the Java settings are returned.
            LuaValue luaList = instance.method(METHOD_SETTING_INFOS);
            if ( luaList.isnil() ) {
                luaList = LuaValue.tableOf();
            }
            // `transform` is lazy, but `addAll` iterates at once, so an element that is not
            // `SettingInfo` userdata raises its `LuaError` inside this try.
            builder.addAll((Iterable) Iterables.<LuaValue, SettingInfo>transform(LuaUtils.asIterable(luaList),
                    LuaUtils.<SettingInfo>unwrapUserData(SettingInfo.class)));
        } catch (LuaError e) {
            logLuaError(e);
        }
        return builder.build();
    }


}
