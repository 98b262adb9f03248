/*
 * Gives Lua scripts localised strings: a ResourceBundle is wrapped as userdata whose only method,
 * get_string, fetches a pattern by key and fills it with the remaining arguments through
 * MessageFormat. The Resources global is a null-backed placeholder, and usable instances come from
 * newInstance.
 */
package com.prilarex.cards.server.modprovider;

import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

class LuaJResources {

    @GlobalHelp("Utilities for accessing localised resources. " +
            "Resources are stored in the resources.properties file in the mod directory. " +
            "The resources file is a standard Java properties file." +
            "NB. support for localisation is not yet fully implemented. " +
            "An instance of the resource file can be obtained from the GameProvider")
    private static final String GLOBAL_CLASS_NAME = "Resources";

    @MethodHelp(args = "resource_key, varargs...", argDescriptions = {"the resource key", "varargs arguments to be expanded into the string."}, value = "Get a localised string.", isMethodCall = true)
    private static final String METHOD_GET_STRING = "get_string";

    private static final LuaValue metatable = LuaValue.tableOf();

    @SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
    private static final LuaValue getString = new VarArgFunction() {
        @Override
        public Varargs invoke(Varargs args) {
            // Argument 1 is the bundle (self, from colon syntax), argument 2 the key and arguments
            // 3 onward the format values; e.g. res:get_string("score", 5) with pattern "Score:
            // {0}" gives narg 3, jargs[0]=5 and "Score: 5". A key missing from the bundle makes
            // getString throw MissingResourceException.
            ResourceBundle bundle = (ResourceBundle) args.arg1().touserdata();
            String formatString = bundle.getString(args.tojstring(2));
            Object[] jargs = new Object[args.narg() - 2];
            for (int i = 3; i <= args.narg(); ++i) {
                jargs[i - 3] = LuaUtils.toPrimitive(args.arg(i));
            }
            MessageFormat msgFormat = new MessageFormat(formatString);
            LuaValue[] retvals = {
                    LuaValue.valueOf(msgFormat.format(jargs, new StringBuffer(), null).toString())
            };
            return LuaValue.varargsOf(retvals);
        }
    };

    static {
        metatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        // __index is a plain table, so get_string is the only key that resolves and any other
        // gives nil.
        LuaTable index = LuaValue.tableOf();
        index.set(METHOD_GET_STRING, getString);
        metatable.set(LuaValue.INDEX, index);
    }

    static LuaValue newInstance(ResourceBundle resources) {
        return LuaValue.userdataOf(resources).setmetatable(metatable);
    }

    static void prototype(Globals globals) {
        globals.set(GLOBAL_CLASS_NAME, LuaValue.userdataOf(null).setmetatable(metatable));
    }
}
