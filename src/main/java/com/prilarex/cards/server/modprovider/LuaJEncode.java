/*
 * Gives Lua scripts one global, Encode, a userdata whose metatable __index is a plain table
 * holding for_html_content and help. for_html_content converts its argument with tojstring and
 * escapes it with the OWASP encoder's forHtmlContent.
 */
package com.prilarex.cards.server.modprovider;

import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.owasp.encoder.Encode;

@SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
class LuaJEncode {
    @GlobalHelp("Prototype for HTML encoding functions")
    private static final String GLOBAL_CLASS_NAME = "Encode";

    @MethodHelp(value = "Help on this object", isMethodCall = true)
    private static final String METHOD_HELP = "help";
    @MethodHelp(value = "Encode the specified value to be included in HTML content", isStatic = true, args = "unencoded", argDescriptions = "The unencoded content", returns = "The input suitably encoded for use as HTML content")
    private static final String METHOD_FOR_HTML_CONTENT = "for_html_content";

    private static final LuaTable metatable = LuaTable.tableOf();
    private static final LuaValue forHtmlContent;

    static {
        metatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        LuaTable index = LuaTable.tableOf();
        // Non-string arguments are encoded in their string form; for example, nil is encoded as
        // the text "nil".
        index.set(METHOD_FOR_HTML_CONTENT, forHtmlContent = new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                return valueOf(Encode.forHtmlContent(arg.tojstring()));
            }
        });
        // The help value is built once, when the class is initialised, and stored in the table.
        index.set(METHOD_HELP, LuaJHelp.help(LuaJEncode.class));
        metatable.set(LuaValue.INDEX, index);
    }

    /**
     * globals must not be null. Each call creates a new userdata and overwrites the Encode global.
     */
    static void prototype(Globals globals) {
        globals.set(GLOBAL_CLASS_NAME, LuaValue.userdataOf(null).setmetatable(metatable));
        LuaJHelp.register(LuaJEncode.class);
    }

}
