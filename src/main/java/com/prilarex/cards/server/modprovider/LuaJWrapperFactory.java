/*
 * Converts values between Java and LuaJ in both directions, with a process-wide singleton that the
 * map metatable itself calls into. wrap turns Strings, Integers, Doubles and Booleans into Lua
 * values and hands any other object to the first registered wrapper found among its class's
 * superclasses and interfaces; Map is registered from the start as userdata whose metamethods read
 * and write the Java map directly. unwrap goes the other way, copying Lua tables into Java maps
 * and accepting only userdata whose type has a registered wrapper, so stored values can be wrapped
 * again when read back.
 */
package com.prilarex.cards.server.modprovider;

import com.google.common.base.Function;
import com.prilarex.utils.Reflection;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

@SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
public class LuaJWrapperFactory
{
    private static final LuaValue mapWrapperMetatable = LuaValue.tableOf();
    static {
        mapWrapperMetatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        mapWrapperMetatable.set(LuaValue.INDEX, new TwoArgFunction()
        {
            @Override
            public LuaValue call(LuaValue self, LuaValue key)
            {
                // Keys are converted to Java first, so a Lua string key looks up the matching Java
                // String; a missing or null entry reads as nil.
                Map<Object, Object> map = (Map<Object, Object>) self.touserdata();
                Object value = map.get(instance().unwrap(key));
                return (value == null) ? NIL : instance().wrap(value);
            }
        });
        mapWrapperMetatable.set(LuaValue.NEWINDEX, new ThreeArgFunction()
        {
            @Override
            public LuaValue call(LuaValue self, LuaValue key, LuaValue newValue)
            {
                Map<Object, Object> map = (Map<Object, Object>) self.touserdata();
                // Assigning nil removes the entry, as a nil value means absent in Lua tables;
                // other values are converted and stored, so a Lua table assigned here becomes a
                // Java map copy rather than a live link.
                if (newValue.isnil()) {
                    map.remove(instance().unwrap(key));
                }
                else {
                    map.put(instance().unwrap(key), instance().unwrap(newValue));
                }
                return NIL;
            }
        });
        mapWrapperMetatable.set(LuaValue.LEN, new OneArgFunction()
        {
            @Override
            public LuaValue call(LuaValue arg)
            {
                return valueOf(((Map<?, ?>)arg.touserdata()).size());
            }
        });
    }

    /**
     * Declared as a raw Function so it can be stored in the wrappers map, which is typed over
     * Object inputs.
     */
    private static final Function wrapMap = new Function<Map<?, ?>, LuaValue>()
    {
        @Override
        public LuaValue apply(Map<?, ?> value)
        {
            return LuaValue.userdataOf(value, mapWrapperMetatable);
        }
    };

    /**
     * Lookup is by exact class; wrap and unwrap search it along each value's type hierarchy.
     */
    private final Map<Class, Function<Object, LuaValue>> wrappers = new HashMap<>();
    public LuaJWrapperFactory() {
        wrappers.put(Map.class, wrapMap);
    }

    /**
     * Shared instance used by the map metamethods, so prototypes registered on it also govern what
     * wrapped maps return.
     */
    private static final LuaJWrapperFactory instance = new LuaJWrapperFactory();
    public static LuaJWrapperFactory instance() {
        return instance;
    }

    public <T> void registerPrototype(Class<T> c, Function<? super T, LuaValue> f) {
        // A second registration for the same class replaces the first, including the built-in Map
        // wrapper.
        wrappers.put(c, (Function<Object, LuaValue>)f);
    }

    public <T> Function<T,LuaValue> wrap(Class<T> c) {
        // c only fixes the function's type; each call goes through wrap(value), so the runtime
        // class picks the conversion.
        return new Function<T, LuaValue>()
        {
            @Override
            public LuaValue apply(T input)
            {
                return wrap(input);
            }
        };
    }

    public <T> LuaValue wrap(T value) {
        LuaValue result;
        if (value == null) {
            result = LuaValue.NIL;
        } else if (value instanceof Integer) {
            result = LuaValue.valueOf((Integer)value);
        } else if (value instanceof Double) {
            result = LuaValue.valueOf((Double)value);
        } else if (value instanceof Boolean) {
            result = LuaValue.valueOf((Boolean)value);
        } else if (value instanceof String) {
            result = LuaValue.valueOf((String)value);
        } else {
            Function<Object, LuaValue> wrapper = null;
            // The first class or interface with a wrapper, in the order
            // Reflection.superClassesAndInterfaces returns them, wins.
            for (Class<?> c : Reflection.superClassesAndInterfaces(value.getClass())) {
                Function<Object, LuaValue> candidate = wrappers.get(c);
                if (candidate != null) {
                    wrapper = candidate;
                    break;
                }
            }
            if (wrapper == null) {
                // Unconvertible Java values fail with a Java exception, unlike unwrap, which
                // raises a LuaError back to the script.
                throw new IllegalArgumentException("Unsupported object of type " + value.getClass().getName());
            } else {
                result = wrapper.apply(value);
            }
        }
        return result;
    }

    public final <T> Function<LuaValue, T> unwrap(Class<T> c) {
        // The cast to T is unchecked, so a mismatch surfaces as a ClassCastException only where
        // the caller uses the result.
        return new Function<LuaValue, T>()
        {
            @Override
            public T apply(LuaValue input)
            {
                return (T)unwrap(input);
            }
        };
    }

    public <T> T unwrap(LuaValue value) {
        T result;
        switch (value.type()) {
            case LuaValue.TBOOLEAN:
                result = (T)(Boolean)value.toboolean();
                break;
            case LuaValue.TINT:
                result = (T)(Integer) (value.toint());
                break;
            case LuaValue.TNUMBER:
                result = (T)(Double) (value.todouble());
                break;
            case LuaValue.TNIL:
                result = null;
                break;
            case LuaValue.TSTRING:
                result = (T)value.tojstring();
                break;
            case LuaValue.TTABLE:
                // Tables are copied, not viewed: later changes to the Lua table do not reach the
                // returned map.
                result = (T)luaTableToMap(value.checktable());
                break;
            case LuaValue.TUSERDATA:
                Object o = value.touserdata();
                // only userdata that can be wrapped again on the way out may be stored
                boolean supported = false;
                for (Class<?> c : Reflection.superClassesAndInterfaces(o.getClass())) {
                    if (wrappers.containsKey(c)) {
                        supported = true;
                        break;
                    }
                }
                if (!supported) {
                    throw new LuaError("Cannot store values of type " + o.getClass().getName());
                }
                result = (T)o;
                break;
            default:
                throw new LuaError("Cannot store values of type " + value.typename());
        }
        return result;
    }

    /**
     * Walks the table with next, starting from nil and feeding back each key until next returns
     * nil; keys and values are unwrapped recursively, and LinkedHashMap keeps the traversal order.
     */
    private Map<Object, Object> luaTableToMap(LuaTable table)
    {
        Map<Object, Object> map = new LinkedHashMap<>();
        Varargs args = table.next(LuaValue.NIL);
        while (args != LuaValue.NIL) {
            Object key = unwrap(args.arg1());
            Object value = unwrap(args.arg(2));
            map.put(key, value);
            args = table.next(args.arg1());
        }
        return map;
    }
}
