package dorvolia;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

/**
 * Lua module that publishes an "extend" helper for building class-like tables, under both its
 * return value and dorvolia.classes.
 */
@SuppressFBWarnings({"NM_CLASS_NAMING_CONVENTION", "HE_INHERITS_EQUALS_USE_HASHCODE"})
public class classes extends TwoArgFunction
{
    @Override
    public LuaValue call(LuaValue modname, LuaValue env) {
        LuaValue library = tableOf();
        library.set("extend", new extend());

        // Reuses an existing dorvolia table so modules loaded in any order share one namespace; a
        // nil or non-table value is replaced by a fresh table.
        LuaValue dorvolia = env.get("dorvolia").opttable(LuaTable.tableOf());
        env.set("dorvolia", dorvolia);

        dorvolia.set("classes", library);

        return library;
    }

    static class extend extends OneArgFunction {
        @Override
        public LuaValue call(LuaValue baseclass) {
            // The base class becomes the metatable; the subclass is the __index for its own instances.
            LuaTable subclass = LuaValue.tableOf();
            // Lookups that miss on the subclass fall through to the base class through this
            // metatable.
            subclass.setmetatable(baseclass);
            // Tables that take the subclass as their metatable then find its fields, and through
            // it the base class's fields.
            subclass.set(LuaValue.INDEX, subclass);
            return subclass;
        }
    }
}
