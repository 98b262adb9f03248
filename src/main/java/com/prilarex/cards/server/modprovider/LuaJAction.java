/*
 * Exposes card actions to Lua as userdata. A global "Action" base answers name, new and extend
 * through a shared metatable, and a "SortHandAction" global builds hand-sorting actions for a
 * player. extend creates a prototype table that carries its own instance metatable. new on that
 * prototype wraps a fresh LuaJAction in userdata using that metatable and links the two objects.
 * Field reads and writes on an instance go through its own table and then the prototype. execute
 * calls the Lua "execute" method on the linked userdata and turns the result into an
 * ActionResponse.
 */
package com.prilarex.cards.server.modprovider;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;
import com.prilarex.cards.impl.games.SortHandAction;
import com.prilarex.utils.state.OperationRejectedException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.UUID;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

/**
 * A Lua Action.  This is a thin wrapper against the underlying Lua implementing classes.  The Action instance is
 * created and managed by the Lua code and a shim LuaValue is created wrapping a java instance of type LuaJAction.
 */
class LuaJAction implements CardAction {
    @FieldHelp("Name of the action.")
    private static final String FIELD_NAME = "name";

    @MethodHelp(args = "initial_state", isMethodCall = true, isStatic = true, value = "Create a new instance of the action", returns = "New instance of the action",
            argDescriptions = {
                    "Table containing the following named parameters:\n<table class='argdefs'><tr><td>name</td><td>Name of the action</td></tr></table>"})
    private static final String METHOD_NEW = "new";

    @MethodHelp(isMethodCall = true, isStatic = true, value = "Call this to create a subclass prototype", returns = "The prototype for the subclass")
    private static final String METHOD_EXTEND = "extend";

    private static class LuaJSortHandAction {
        @MethodHelp(args = "player", isStatic = true, value = "Create a new instance of the action", returns = "New instance of the action",
                argDescriptions = "player whose hand is being sorted")
        private static final String METHOD_NEW = "new";
    }

    @GlobalHelp("Base prototype for all actions")
    private static final String GLOBAL_CLASS_NAME = "Action";

    @GlobalHelp("Predefined action prototype that sorts the player's hand")
    private static final String STATIC_FIELD_SORT_HAND_ACTION = "SortHandAction";

    private static final String STATIC_FIELD_INSTANCE_METATABLE = "instance_mt";

    @MethodHelp(args = "principal_id, game", isMethodCall = true, value = "Implement this to perform the action",
            argDescriptions = {"ID of the player performing the action, or null if nobody performing it.", "reference to the current Game."})
    private static final String METHOD_EXECUTE = "execute";

    /**
     * Shared by the base Action userdata and by sorting actions. Its __metatable entry of false
     * makes Lua's getmetatable return false instead of this table.
     */
    private static final LuaTable metatable = LuaValue.tableOf();
    private static final LuaValue sortHandAction;
    static {
        metatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        metatable.set(LuaValue.INDEX, new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue key) {
                // self can be a prototype table or userdata with a null payload; in both cases
                // touserdata gives null here.
                CardAction action = (CardAction)self.touserdata();
                switch(key.tojstring()) {
                    case FIELD_NAME:
                        return valueOf(action.getName());
                    case METHOD_EXTEND:
                        return extend;
                    case METHOD_NEW:
                        return new TwoArgFunction() {
                            @Override
                            public LuaValue call(LuaValue prototype, LuaValue initialData) {
                                // new expects a table with a name entry, as in
                                // Proto:new{name="Draw"}, which yields a LuaJAction named "Draw".
                                // Without a name entry, nil converts to the string "nil".
                                String name = initialData.get(FIELD_NAME).tojstring();
                                LuaJAction javaInstance = new LuaJAction(name);
                                // The wrapper uses the instance_mt stored on the prototype by
                                // extend, so instance lookups follow that prototype.
                                LuaValue newInstance = LuaValue.userdataOf(javaInstance, prototype.get(STATIC_FIELD_INSTANCE_METATABLE));
                                // Links the Java object back to its Lua wrapper; execute needs
                                // this link to call the Lua method with the right self.
                                javaInstance.setLuaInstance(newInstance);
                                return newInstance;
                            }
                        };
                    default:
                        // For any other key, only a LuaJAction payload consults its instance
                        // fields; a null or non-LuaJAction payload falls through to nil.
                        if (action instanceof LuaJAction) {
                            LuaJAction lja = (LuaJAction)action;
                            return lja.instanceFields.get(key);
                        }
                }
                return NIL;
            }
        });
        // Metatable for the SortHandAction global; it answers only new, and every other key gives
        // nil.
        LuaTable mt = LuaValue.tableOf();
        mt.set(LuaValue.METATABLE, LuaValue.FALSE);
        mt.set(LuaValue.INDEX, new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue key) {
                CardAction action = (CardAction)self.touserdata();
                switch(key.tojstring()) {
                    case METHOD_NEW:
                        return new TwoArgFunction() {
                            @Override
                            public LuaValue call(LuaValue self, LuaValue player) {
                                // checkuserdata raises a Lua error unless the argument is userdata
                                // holding a Player.
                                Player jplayer = (Player)player.checkuserdata(Player.class);
                                CardAction action = new SortHandAction(jplayer.getId());
                                // Sorting actions use the shared base metatable, so from Lua they
                                // expose name, new and extend like the base.
                                LuaValue newInstance = LuaValue.userdataOf(action, metatable);
                                return newInstance;
                            }
                        };
                    default:
                        return NIL;
                }
            }
        });
        // The global has a null payload and is useful only through its new key.
        sortHandAction = LuaValue.userdataOf(null, mt);
    }

    private final LuaTable instanceFields;
    private LuaValue luaInstance;

    /**
     * Each call builds an independent prototype table with the shared metatable, so the prototype
     * itself also answers new and extend. Methods that Lua code stores directly on the prototype
     * are found by a raw lookup.
     */
    private static final LuaFunction extend = new ZeroArgFunction() {
        @Override
        public LuaValue call() {
            final LuaTable prototype = LuaValue.tableOf();
            prototype.setmetatable(metatable);
            LuaTable instanceMt = LuaValue.tableOf();
            instanceMt.set(INDEX, new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue self, LuaValue key) {
                    LuaJAction action = (LuaJAction)self.touserdata();
                    switch(key.tojstring()) {
                        case FIELD_NAME:
                            // name always reads the Java field set when the instance was
                            // constructed.
                            return valueOf(action.name);
                        default:
                            // Instance fields written via __newindex are consulted first;
                            // otherwise lookup goes to the prototype.
                            LuaValue instanceValue = action.instanceFields.get(key);
                            // For example, after self.count = 1, self.count reads 1 from the
                            // instance, while self.execute falls back to the prototype's function.
                            return instanceValue.isnil() ? prototype.get(key) : instanceValue;
                    }
                }
            });
            // Every assignment on an instance lands in its own instanceFields, so writes never
            // alter the shared prototype.
            instanceMt.set(NEWINDEX, new ThreeArgFunction() {
                @Override
                public LuaValue call(LuaValue self, LuaValue key, LuaValue value) {
                    CardAction action = (CardAction)self.touserdata();
                    if (action instanceof LuaJAction) {
                        LuaJAction lja = (LuaJAction)action;
                        lja.instanceFields.set(key, value);
                    }
                    return NIL;
                }
            });
            // new reads this entry from the prototype to wrap each instance it creates.
            prototype.set(STATIC_FIELD_INSTANCE_METATABLE, instanceMt);
            return prototype;
        }
    };

    private final String name;

    @SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
    static LuaValue prototype(Globals globals) {
        LuaValue actionMt;
        if (globals == null) {
            actionMt = null;
        } else {
            // optvalue(null) turns a nil global into Java null, which sends the lookup into the
            // creation branch.
            actionMt = globals.get(GLOBAL_CLASS_NAME).optvalue(null);
        }
        if (actionMt == null) {
            LuaJHelp.register(LuaJAction.class);
            actionMt = LuaValue.userdataOf(null, metatable);
            if (globals != null) {
                globals.set(GLOBAL_CLASS_NAME, actionMt);
                globals.set(STATIC_FIELD_SORT_HAND_ACTION, sortHandAction);
            }
        }
        return actionMt;
    }

    public LuaJAction(String name) {
        this.name = name;
        instanceFields = LuaValue.tableOf();
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        // This is checked only when assertions are enabled; otherwise another Game type fails at
        // the LuaJGame cast below with ClassCastException.
        assert game instanceof LuaJGame;
        LuaValue luaPrincipal;
        // A null principal reaches Lua as nil; any other principal reaches it as the UUID's string
        // form.
        if (principalId == null) {
            luaPrincipal = LuaValue.NIL;
        } else {
            luaPrincipal = LuaValue.valueOf(principalId.toString());
        }
        ActionResponse response;
        try {
            // call the execute function with this as the self parameter.
            LuaValue luaResponse = this.luaInstance.method(METHOD_EXECUTE, luaPrincipal, ((LuaJGame) game).getInstance());
            // A table result must hold a message_id that parses as a UUID, and any non-table
            // result, including nil, gives NULL_RESPONSE. An unparsable id throws
            // IllegalArgumentException, which the LuaError handler does not catch.
            response = luaResponse.istable() ? new ActionResponse(UUID.fromString(luaResponse.checktable().get("message_id").tojstring())) : ActionResponse.NULL_RESPONSE;
        } catch (LuaError e) {
            ((LuaJGame)game).logLuaError(e);
            // Lua runtime errors are logged on the game and absorbed, so the caller gets an empty
            // response instead of an exception.
            response = ActionResponse.NULL_RESPONSE;
        }
        return response;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Called once by the Lua new function, right after the userdata wrapper is created.
     */
    private void setLuaInstance(LuaValue luaInstance) {
        this.luaInstance = luaInstance;
    }
}
