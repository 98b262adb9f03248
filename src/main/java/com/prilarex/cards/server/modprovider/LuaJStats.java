/*
 * Publishes a Lua table named Stat that maps each reserved stat name to that same string, so
 * scripts can write Stat.HUD1_VALUE rather than a literal. One table is built at class load and
 * shared by every Globals it is put into.
 */
package com.prilarex.cards.server.modprovider;

import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.GlobalHelp;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

public class LuaJStats {
    @GlobalHelp("Constants for names of reserved stats.")
    private static final String GLOBAL_CLASS_NAME = "Stat";
    @FieldHelp(value = "Value 1 in the player or partnership HUD. For example" +
            " this could be the score in the current hand.", isStatic = true)
    private static final String FIELD_HUD1_VALUE = "HUD1_VALUE";
    @FieldHelp(value = "Threshold for Value 1 in the player or partnership HUD. For example this could be a" +
            " points threshold for the hand.", isStatic = true)
    private static final String FIELD_HUD1_THRESHOLD = "HUD1_THRESHOLD";
    @FieldHelp(value = "Value 2 in the player or partnership HUD. For example this could be the total" +
            " points in the game.", isStatic = true)
    private static final String FIELD_HUD2_VALUE = "HUD2_VALUE";

    private static final LuaTable prototype = LuaValue.tableOf();

    static {
        prototype.set(FIELD_HUD1_VALUE, FIELD_HUD1_VALUE);
        prototype.set(FIELD_HUD1_THRESHOLD, FIELD_HUD1_THRESHOLD);
        prototype.set(FIELD_HUD2_VALUE, FIELD_HUD2_VALUE);
        LuaTable mt = LuaValue.tableOf();
        mt.set(LuaValue.METATABLE, LuaValue.FALSE);
        // A false __newindex makes LuaJ raise an error when Lua assigns a key not already in the
        // table, so no new stat names can be added. The __metatable entry keeps getmetatable from
        // reaching or replacing this table.
        mt.set(LuaValue.NEWINDEX, LuaValue.FALSE);
        prototype.setmetatable(mt);
    }

    static void prototype(Globals globals) {
        globals.set(GLOBAL_CLASS_NAME, prototype);
    }
}
