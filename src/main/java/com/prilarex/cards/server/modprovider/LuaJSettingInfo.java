/*
 * Exposes a Lua global whose only working keys are a help entry and a factory that turns a Lua
 * table of fields into a boolean SettingInfo, which it wraps as userdata. The global and every
 * setting it creates share one metatable. That metatable's __index function ignores the object
 * being indexed and answers only by key, so created settings resolve the same two keys as the
 * global. prototype must run against a Globals before scripts can reach the factory.
 */
package com.prilarex.cards.server.modprovider;

import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.settings.SettingInfo;
import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

public class LuaJSettingInfo {
    @GlobalHelp("Prototype for game settings")
    private static final String GLOBAL_CLASS_NAME = "SettingInfo";
    @MethodHelp(isMethodCall = true, isStatic = true, value = "Help on this object")
    private static final String METHOD_HELP = "help";
    @MethodHelp(isMethodCall = true, isStatic = true, args = "initialState", value = "Create a new instance",
    argDescriptions = "A table with the following named values:\n" +
            "<table class='argdefs'><tr><td>name</td><td>Internal name of the setting</td></tr>" +
            "<tr><td>label</td><td>Human-readable label for the setting</td></tr>" +
            "<tr><td>description</td><td>Description for the setting</td></tr>" +
            "<tr><td>default_value</td><td>Default value for the setting</td></tr>" +
            "<tr><td>modifiable_in_game</td><td>True if the setting is modifiable in play</td></tr>" +
            "<tr><td>modifable_before_game</td><td>True to allow adjustment before play</td></tr></table>")
    private static final String METHOD_NEW_BOOLEAN_SETTING = "new_boolean_setting";
    public static final String SETTING_NAME_PREFIX = "mod_";
    private static final LuaTable metatable = LuaValue.tableOf();
    /**
     * Reads name, label, description, default_value, modifiable_in_game, modifiable_before_game
     * and an optional owner from the argument table. The flags use Lua truthiness, so an absent
     * key gives false. When an owner is present it must hold a Player as userdata; only its id is
     * kept, and a nil owner passes a null id.
     */
    private static final LuaFunction newBooleanSetting = new OneArgFunction() {
        @Override
        @SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
        public LuaValue call(LuaValue initialState) {
            LuaValue luaOwner = initialState.get("owner");
            Player owner = luaOwner.isnil() ? null : (Player) luaOwner.touserdata();
            // The name gets the mod_ prefix, so a Lua name of trumps becomes mod_trumps.
            SettingInfo<?> info = SettingInfo.booleanSetting(SETTING_NAME_PREFIX + initialState.get("name").tojstring(),
                    initialState.get("label").tojstring(),
                    initialState.get("description").tojstring(),
                    initialState.get("default_value").toboolean(),
                    initialState.get("modifiable_in_game").toboolean(),
                    initialState.get("modifiable_before_game").toboolean(),
                    owner != null ? owner.getId() : null);
            LuaValue luaInfo = LuaValue.userdataOf(info, metatable);
            return luaInfo;
        }
    };



    static {
        // Setting __metatable to false keeps getmetatable from seeing or changing this shared table
        // from Lua.
        metatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        metatable.set(LuaValue.INDEX, new TwoArgFunction() {
            @Override
            @SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
            public LuaValue call(LuaValue arg1, LuaValue key) {
                LuaValue value;
                // Any key other than the two listed yields nil, including keys asked of a created
                // setting.
                switch (key.tojstring()) {
                    case METHOD_HELP:
                        value = LuaJHelp.help(LuaJSettingInfo.class);
                        break;
                    case METHOD_NEW_BOOLEAN_SETTING:
                        value = newBooleanSetting;
                        break;
                    default:
                        value = NIL;
                        break;
                }
                return value;
            }
        });
    }

    static void prototype(Globals globals) {
        if (globals != null) {
            // The global is userdata around null. It carries no state and exists only so its
            // metatable's __index can serve the help and factory keys. A null Globals is ignored.
            globals.set(GLOBAL_CLASS_NAME, LuaValue.userdataOf(null, metatable));
            LuaJHelp.register(LuaJSettingInfo.class);
        }
    }
}
