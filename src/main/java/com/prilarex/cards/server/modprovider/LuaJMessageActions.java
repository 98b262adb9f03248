/*
 * Publishes a MessageAction global: a userdata wrapping null whose __index is a plain table with
 * OK = 1, PARAM_ACTION = "action" and a help function, so scripts read MessageAction.OK as 1.
 * prototype installs the global and registers the class for help.
 */
package com.prilarex.cards.server.modprovider;

import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;

public class LuaJMessageActions {

    @FieldHelp("The OK message action constant")
    private static final String FIELD_OK = "OK";

    @FieldHelp("The parameter name used to send the message action")
    private static final String FIELD_PARAM_ACTION = "PARAM_ACTION";

    @GlobalHelp("Prototype for MessageAction constants")
    private static final String GLOBAL_MESSAGE_ACTION = "MessageAction";

    @MethodHelp(isMethodCall = true, value = "Help on this object")
    private static final String METHOD_HELP = "help";
    private static final LuaValue metatable;

    static {
        metatable = LuaValue.tableOf();
        metatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        LuaValue index = LuaValue.tableOf();
        // These keys must match the annotated constants' values, "OK" and "PARAM_ACTION", for help
        // to describe them.
        index.set("OK", LuaValue.valueOf(1));
        index.set("help", LuaJHelp.help(LuaJMessageActions.class));
        index.set("PARAM_ACTION", LuaValue.valueOf("action"));
        metatable.set(LuaValue.INDEX, index);
    }


    static void prototype(Globals globals) {
        globals.set("MessageAction", LuaValue.userdataOf(null, metatable));
        LuaJHelp.register(LuaJMessageActions.class);
    }
}
