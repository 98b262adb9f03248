/*
 * Exposes each Suit enum value to Lua as a userdata whose shared metatable serves its name, short
 * name, string form and help. One wrapper per suit is built at class load and cached by enum name,
 * and newInstance returns that cached wrapper, so a given suit always maps to the same Lua value
 * and compares equal in Lua. prototype publishes the Suit global and registers the converter with
 * the wrapper factory, so other Java-to-Lua conversions of a Suit reach the cache.
 */
package com.prilarex.cards.server.modprovider;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.prilarex.cards.doclet.annotations.EnumHelp;
import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;
import com.prilarex.cards.rest.api.Suit;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

/**
 * Lua prototype for {@link Suit} enums.
 */
@SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
@EnumHelp(prototype = "Suit", value=Suit.class)
public class LuaJSuit {
    private static final LuaTable metatable = LuaTable.tableOf();
    private static final ImmutableMap<String, LuaValue> suits;
    private static final Function<Suit, LuaValue> newInstance;

    @GlobalHelp("Prototype for suits")
    private static final String GLOBAL_CLASS_NAME = "Suit";

    @FieldHelp("Name of the Suit")
    private static final String FIELD_NAME = "name";

    @FieldHelp("Short abbreviation for the suit")
    private static final String FIELD_SHORT_NAME = "short_name";

    @MethodHelp("Help for this object")
    private static final String METHOD_HELP = "help";

    static {
        metatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        metatable.set(LuaValue.INDEX, new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue key) {
                String jkey = key.tojstring();
                Suit s = (Suit) self.touserdata();
                LuaValue value;
                switch(jkey) {
                    case "__string":
                        value = valueOf(s.toString());
                        break;
                    case FIELD_NAME:
                        value = valueOf(s.name());
                        break;
                    case FIELD_SHORT_NAME:
                        value = valueOf(s.getShortName());
                        break;
                    case METHOD_HELP:
                        value = LuaJHelp.help(LuaJSuit.class);
                        break;
                    default:
                        // Any other key is looked up as an enum name in the cache, which lets
                        // Suit.<name> on the global return that suit's wrapper. Unknown names give
                        // Lua nil rather than a Java null.
                        value = MoreObjects.firstNonNull(LuaJSuit.suits.get(jkey), NIL);
                        break;
                }
                return value;
            }
        });

        ImmutableMap.Builder<String, LuaValue> builder = ImmutableMap.builder();
        for (Suit s : Suit.values()) {
            // The metatable is already filled above, so each wrapper is complete as soon as it is
            // attached.
            LuaValue value = LuaValue.userdataOf(s);
            value.setmetatable(metatable);
            builder.put(s.name(), value);
        }
        suits = builder.build();
        // Adapts the static newInstance to the Guava Function type that registerPrototype takes.
        newInstance = new Function<Suit, LuaValue>() {
            @Override
            public LuaValue apply(Suit input) {
                return LuaJSuit.newInstance(input);
            }
        };
    }

    static LuaValue newInstance(Suit s) {
        return suits.get(s.name());
    }

    public static final LuaValue prototype(Globals globals) {
        // The global is userdata around null sharing the suit metatable, so it serves help and the
        // suit-name lookups.
        LuaValue classInstance = LuaValue.userdataOf(null);
        classInstance.setmetatable(metatable);
        globals.set(GLOBAL_CLASS_NAME, classInstance);
        LuaJWrapperFactory.instance().registerPrototype(Suit.class, newInstance);
        LuaJHelp.register(LuaJSuit.class);
        return classInstance;
    }
}
