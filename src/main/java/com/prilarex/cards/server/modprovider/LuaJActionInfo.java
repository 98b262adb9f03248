/*
 * Exposes card action metadata to Lua scripts as userdata values that all share one metatable. Its
 * __index function answers every key lookup by string: type constants, ready-made actions from
 * LuaJGame, properties read from the wrapped CardActionInfo, a `new` constructor and help text.
 * The global ActionInfo is a userdata wrapping null, so property reads on it fall back to
 * defaults. prototype(Globals) installs that global once per Globals instance and registers the
 * annotated key constants with LuaJHelp.
 */
package com.prilarex.cards.server.modprovider;

import com.google.common.base.Charsets;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;
import com.prilarex.cards.impl.SimpleActionInfo;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

@SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
public class LuaJActionInfo {
    private static final long serialVersionUID = 1L;

    @GlobalHelp("Prototype for player action metadata")
    private static final String GLOBAL_CLASS_NAME = "ActionInfo";
    @MethodHelp(value = "Help on this object", isMethodCall = true)
    private static final String METHOD_HELP = "help";
    @MethodHelp(value = "Create a new instance", isStatic = true, args = "initialState", argDescriptions = {"A table initialised with values for the name, enabled, icon_name, sort_order and type fields"})
    private static final String METHOD_NEW = "new";
    @FieldHelp(value = "This constant is reserved for actions which are implemented in the client", isStatic = true)
    private static final String STATIC_FIELD_ACTION_TYPE_CLIENT = "ACTION_TYPE_CLIENT";
    @FieldHelp(value = "An action which is implemented in the server", isStatic = true)
    private static final String STATIC_FIELD_ACTION_TYPE_SIMPLE = "ACTION_TYPE_SIMPLE";
    @FieldHelp(value = "An action that opens a submenu of further actions", isStatic = true)
    private static final String STATIC_FIELD_ACTION_TYPE_SUBMENU = "ACTION_TYPE_SUBMENU";
    @FieldHelp(value = "Sort the player's hand.", isStatic = true)
    private static final String STATIC_FIELD_ACTION_SORT_HAND = "ACTION_SORT_HAND";
    @FieldHelp(value = "Collect all cards from the table.", isStatic = true)
    private static final String STATIC_FIELD_ACTION_COLLECT_CARDS = "ACTION_COLLECT_CARDS";
    @FieldHelp(value = "Deal cards to players.", isStatic = true)
    private static final String STATIC_FIELD_ACTION_DEAL = "ACTION_DEAL";
    @FieldHelp(value = "The undo action.", isStatic = true)
    private static final String STATIC_FIELD_ACTION_UNDO = "ACTION_UNDO";

    @FieldHelp(description = "The name of the action. A slash '/' indicates that the action is part of a hierarchical submenu", value = "name of the action")
    private static final String FIELD_NAME = "name";
    @FieldHelp(value = "True if the action is enabled.")
    private static final String FIELD_ENABLED = "enabled";
    @FieldHelp(value = "Name of the icon resource that is used to represent the action.")
    private static final String FIELD_ICON_NAME = "icon_name";
    @FieldHelp(value = "Character that is used to represent the action instead of an icon.")
    private static final String FIELD_ICON_SYMBOL = "icon_symbol";
    @FieldHelp(value = "An integer identifying position of the action in the action bar")
    private static final String FIELD_SORT_ORDER = "sort_order";
    @FieldHelp(value = "One of ActionInfo.ACTION_TYPE_SIMPLE or ActionInfo.ACTION_TYPE_CLIENT")
    private static final String FIELD_TYPE = "type";
    /**
     * Shared by the prototype, by every instance built through `new` and by the built-in action
     * wrappers, so all of them resolve keys through the same switch.
     */
    private static final LuaValue actionInfoMetatable = LuaValue.tableOf();
    private static final LuaValue actionInfoPrototype;

    static {
        // Userdata have no fields of their own, so every `x.key` read from a script lands here,
        // with the userdata itself as `table`.
        actionInfoMetatable.set(LuaValue.INDEX, new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue table, LuaValue key) {
                CardActionInfo actionInfo;
                // The prototype wraps null, and non-userdata receivers are skipped, so in both
                // cases actionInfo stays null and the property cases return defaults. A userdata
                // wrapping anything other than a CardActionInfo makes this cast throw
                // ClassCastException.
                if (table.isuserdata()) {
                    actionInfo = (CardActionInfo) table.touserdata();
                } else {
                    actionInfo = null;
                }
                LuaValue retVal;
                // Keys are compared as Java strings, so a numeric key such as 1 becomes "1",
                // matches nothing and yields nil.
                switch (key.tojstring()) {
                // The constants do not depend on actionInfo, so they can be read through any
                // instance as well as through the prototype.
                case STATIC_FIELD_ACTION_TYPE_CLIENT:
                    retVal = LuaValue.valueOf(3);
                    break;
                case STATIC_FIELD_ACTION_TYPE_SIMPLE:
                    retVal = LuaValue.valueOf(0);
                    break;
                case STATIC_FIELD_ACTION_TYPE_SUBMENU:
                    retVal = LuaValue.valueOf(2);
                    break;
                case STATIC_FIELD_ACTION_COLLECT_CARDS:
                    // Each lookup builds a new userdata around the same LuaJGame object, using
                    // this metatable so its name, type and other fields can be read in Lua.
                    retVal = LuaValue.userdataOf(LuaJGame.ACTION_COLLECT_CARDS, actionInfoMetatable);
                    break;
                case STATIC_FIELD_ACTION_DEAL:
                    retVal = LuaValue.userdataOf(LuaJGame.ACTION_DEAL, actionInfoMetatable);
                    break;
                case STATIC_FIELD_ACTION_SORT_HAND:
                    retVal = LuaValue.userdataOf(LuaJGame.ACTION_SORT_HAND, actionInfoMetatable);
                    break;
                case STATIC_FIELD_ACTION_UNDO:
                    retVal = LuaValue.userdataOf(LuaJGame.ACTION_UNDO, actionInfoMetatable);
                    break;
                case FIELD_NAME:
                    // With no wrapped object, name reads as nil and enabled reads as false.
                    retVal = actionInfo == null ? NIL : LuaValue.valueOf(actionInfo.getName());
                    break;
                case FIELD_ENABLED:
                    retVal = actionInfo == null ? FALSE : LuaValue.valueOf(actionInfo.isEnabled());
                    break;
                case FIELD_ICON_NAME:
                    // A null icon name is mapped to nil rather than being passed to valueOf.
                    retVal = actionInfo == null || actionInfo.getIconName() == null ? NIL : LuaValue.valueOf(actionInfo.getIconName());
                    break;
                case FIELD_ICON_SYMBOL:
                    retVal = actionInfo == null || actionInfo.getIconSymbol() == null ? NIL : LuaValue.valueOf(actionInfo.getIconSymbol());
                    break;
                case FIELD_SORT_ORDER:
                    // Both defaults are 0, which equals the value returned for ACTION_TYPE_SIMPLE
                    // above.
                    retVal = actionInfo == null ? LuaValue.valueOf(0) : LuaValue.valueOf(actionInfo.getSortOrder());
                    break;
                case FIELD_TYPE:
                    retVal = actionInfo == null ? LuaValue.valueOf(0) : LuaValue.valueOf(actionInfo.getType());
                    break;
                case METHOD_NEW:
                    // A fresh function is created on every lookup of `new`. It takes exactly one
                    // argument, so it must be called with a dot: `ActionInfo:new(t)` would pass
                    // the prototype as the argument and take the userdata branch.
                    retVal = new OneArgFunction() {
                        @Override
                        public LuaValue call(LuaValue arg) {
                            LuaValue retVal;
                            // A userdata argument is rewrapped with this metatable, so an existing
                            // Java object gains the ActionInfo key view; reading its fields then
                            // requires it to be a CardActionInfo.
                            if (arg.isuserdata()) {
                                retVal = LuaValue.userdataOf(arg.touserdata(), actionInfoMetatable);
                            } else {
                                // Any argument that is not a table or userdata, including nil,
                                // raises a Lua error here.
                                LuaTable arg1 = arg.checktable();
                                // The symbol is decoded as UTF-8 straight from the LuaString's
                                // backing byte range, so a multibyte character keeps its full byte
                                // sequence.
                                LuaString symbol = arg1.get(FIELD_ICON_SYMBOL).isnil() ? null : arg1.get(FIELD_ICON_SYMBOL).checkstring();
                                String symbolString = symbol == null ? null : new String(symbol.m_bytes, symbol.m_offset, symbol.m_length, Charsets.UTF_8);
                                LuaValue iconNameVal = arg1.get(FIELD_ICON_NAME);
                                // A missing icon_name becomes null; any other value is converted
                                // with tojstring.
                                String iconName = iconNameVal.isnil() ? null : iconNameVal.tojstring();
                                // Missing fields do not fail. For `{}`, name becomes the string
                                // "nil", enabled becomes false, and sort_order and type become 0.
                                // Numbers are truncated by toint, so a sort_order of 2.7 becomes
                                // 2.
                                SimpleActionInfo aInfo = new SimpleActionInfo(
                                        arg1.get(FIELD_NAME).tojstring(),
                                        arg1.get(FIELD_ENABLED).toboolean(),
                                        iconName,
                                        symbolString,
                                        arg1.get(FIELD_SORT_ORDER).toint(),
                                        arg1.get(FIELD_TYPE).toint());
                                retVal = LuaValue.userdataOf(aInfo, actionInfoMetatable);
                            }
                            return retVal;
                        }
                    };
                    break;
                case METHOD_HELP:
                    retVal = LuaJHelp.help(LuaJActionInfo.class);
                    break;
                default:
                    // Unknown keys yield nil instead of raising an error.
                    retVal = LuaValue.NIL;
                    break;
                }
                return retVal;
            }
        });
        // Because __metatable is set, getmetatable called from Lua returns false instead of this
        // table.
        actionInfoMetatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        // Wrapping null is what makes property reads on the global ActionInfo return their
        // defaults.
        actionInfoPrototype = LuaValue.userdataOf(null, actionInfoMetatable);
    }

    /**
     * Always returns the shared prototype. A null Globals only skips registration. If ActionInfo
     * already holds any non-nil value, that value is left in place and help is not registered
     * again.
     */
    static LuaValue prototype(Globals globals) {
        if (globals != null) {
            // Only register the global once per Globals instance
            LuaValue prototype = globals.get(GLOBAL_CLASS_NAME);
            if (prototype.isnil()) {
                globals.set(GLOBAL_CLASS_NAME, actionInfoPrototype);
                LuaJHelp.register(LuaJActionInfo.class);
            }
        }
        return actionInfoPrototype;
    }
}
