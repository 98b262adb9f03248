/*
 * Exposes the MatchType enum to Lua as userdata that all share one metatable. Its __index function
 * answers name, help and __eq directly, and treats any other key as a constant name, so
 * MatchType.SOME_CONSTANT works both on the global prototype, a userdata wrapping null, and on any
 * instance. One userdata is built per constant in the static block, and newInstance hands out that
 * same object every time. prototype must run to install the global and add the class to the help
 * listing.
 */
package com.prilarex.cards.server.modprovider;

import com.google.common.base.MoreObjects;
import com.prilarex.cards.doclet.annotations.EnumHelp;
import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;
import com.prilarex.cards.rest.api.MatchType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Map;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

@EnumHelp(prototype = "MatchType", value = MatchType.class)
@SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
public class LuaJMatchType {

    @FieldHelp("Name of the Suit")
    private static final String FIELD_NAME = "name";

    @GlobalHelp("Prototype for MatchType enum")
    private static final String GLOBAL_MATCH_TYPE = "MatchType";

    @MethodHelp(isMethodCall = true, value = "Help for this object")
    private static final String METHOD_HELP = "help";

    private static final LuaTable metatable = LuaTable.tableOf();

    private static final Map<String, LuaValue> constants = new HashMap<>();

    static {
        // With __metatable set to false, Lua's getmetatable returns false rather than the shared
        // table.
        metatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        metatable.set(LuaValue.INDEX, new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue key) {
                MatchType matchType = (MatchType)self.touserdata();
                LuaValue value;
                switch (key.tojstring()) {
                    case "__eq":
                        value = LuaUtils.userdata_reference_equality;
                        break;
                    case "name":
                        value = valueOf(matchType.name());
                        break;

                    case "help":
                        value = LuaJHelp.help(LuaJMatchType.class);
                        break;

                    default:
                        // Unknown keys fall back to the constants map and give nil when absent, so
                        // instance.OTHER_CONSTANT also resolves.
                        value = MoreObjects.firstNonNull(constants.get(key.tojstring()), NIL);
                }
                return value;
            }
        });
        for (MatchType mt: MatchType.values()) {
            // This runs once at class load, so each enum constant keeps a single Lua object for
            // the life of the class.
            constants.put(mt.name(), LuaValue.userdataOf(mt, metatable));
        }
    }

    static void prototype(Globals globals) {
        globals.set(GLOBAL_MATCH_TYPE, LuaValue.userdataOf(null, metatable));
        LuaJHelp.register(LuaJMatchType.class);
    }

    static LuaValue newInstance(MatchType mt) {
        // A null match type maps to Lua nil. Otherwise the result is the cached userdata for that
        // constant, never a fresh one.
        return mt == null ? LuaValue.NIL : constants.get(mt.name());
    }
}
