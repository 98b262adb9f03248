/*
 * Exposes the Rank enum to Lua with one cached userdata per constant, so a given rank always maps
 * to the same LuaValue. Indexing any rank value, or the Rank global, by a constant name returns
 * that cached value, while short_name and __string read the rank itself. prototype installs the
 * global and registers the converter with LuaJWrapperFactory.
 */
package com.prilarex.cards.server.modprovider;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.prilarex.cards.doclet.annotations.EnumHelp;
import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.rest.api.Rank;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

@EnumHelp(prototype = "Rank", value = Rank.class)
@SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
public class LuaJRank {
    @GlobalHelp("The enum for the ranks of standard playing cards.")
    private static final String GLOBAL_CLASS_NAME = "Rank";

    @FieldHelp("The short name of the rank e.g. 'J'")
    private static final String FIELD_SHORT_NAME = "short_name";

    private static final LuaTable metatable = LuaTable.tableOf();
    private static final ImmutableMap<String, LuaValue> ranks;
    private static final Function<Rank, LuaValue> newInstance;

    /**
     * Builds a new null-backed Rank global on every call and overwrites any earlier one; the
     * cached rank values are unaffected.
     */
    public static final LuaValue prototype(Globals globals) {
        LuaValue classInstance = LuaValue.userdataOf(null).setmetatable(metatable);
        globals.set("Rank", classInstance);
        LuaJWrapperFactory.instance().registerPrototype(Rank.class, newInstance);
        return classInstance;

    }

    static {
        metatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        metatable.set(LuaValue.INDEX, new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue key) {
                String jkey = key.tojstring();
                Rank r = (Rank) self.touserdata();
                LuaValue value;
                switch (jkey) {
                    case FIELD_SHORT_NAME:
                        value = LuaValue.valueOf(r.getShortName());
                        break;
                    case "__string":
                        value = LuaValue.valueOf(r.toString());
                        break;
                    default:
                        // Any other key is taken as a constant name and looked up in the cache, so
                        // Rank.<NAME> and even r.<NAME> resolve; firstNonNull turns an unknown
                        // name into nil instead of an error.
                        value = MoreObjects.firstNonNull(ranks.get(jkey), LuaValue.NIL);
                        break;
                }
                return value;
            }
        });

        ImmutableMap.Builder<String, LuaValue> builder = ImmutableMap.builder();
        for (Rank r: Rank.values()) {
            LuaValue value = LuaValue.userdataOf(r);
            value.setmetatable(metatable);
            builder.put(r.name(), value);
        }
        ranks = builder.build();

        newInstance = new Function<Rank, LuaValue>() {
            @Override
            public LuaValue apply(Rank input) {
                return LuaJRank.newInstance(input);
            }
        };
    }

    /**
     * Returns the cached value rather than wrapping anew, so two lookups of one rank give the
     * identical LuaValue.
     */
    static LuaValue newInstance(Rank rank) {
        return ranks.get(rank.name());
    }
}
