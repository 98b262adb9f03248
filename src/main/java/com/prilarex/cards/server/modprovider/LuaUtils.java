/*
 * Builds restricted LuaJ environments for mods and converts values between Java and Lua.
 * newGlobals loads a fixed set of libraries and swaps load, loadfile, dofile, pairs, ipairs and
 * two module searchers for narrower versions. It also discards printed output and resolves files
 * from classpath resources before the mod's own provider. Its first call replaces the shared
 * metatables of strings, nil, numbers, booleans, functions and threads, a change seen by every
 * Globals built afterwards. The other helpers wrap Java objects and maps for Lua, build prototype
 * tables, and walk Lua tables as Java iterators.
 */
package com.prilarex.cards.server.modprovider;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;
import com.prilarex.utils.id.HasId;
import com.prilarex.utils.sanitizer.Sanitizers;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaBoolean;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaInteger;
import org.luaj.vm2.LuaNil;
import org.luaj.vm2.LuaNumber;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.ResourceFinder;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseMathLib;

public class LuaUtils {
    /**
     * Classpath folder that the resource finder searches before asking the mod's provider.
     */
    private static final String BUILTIN_LUA_LIBS_PATH = "/lua";
    /**
     * Field name under which a wrapped Lua table holds its Java object as userdata; getJObject
     * reads it back.
     */
    public static final String IDENTIFIER_JOBJECT = "jobject";
    private static final LuaString _SEARCHERS = LuaValue.valueOf("searchers");

    /**
     * Set by the first setupGlobalMetatables call so that the shared metatables are replaced only
     * once.
     */
    private static boolean globalMetatablesLockedDown = false;

    /**
     * The dot is escaped because replaceAll takes a regex, so "cards.poker" becomes "cards_poker".
     */
    static String chunkName(String modName) {
        return modName.replaceAll("\\.", "_");
    }

    /**
     * Lookups on the returned empty table fall through to the given metatable, because that
     * table's __index is set to itself.
     */
    static LuaTable prototype(LuaTable methodsAndStaticsMetatable) {
        LuaTable prototype = LuaValue.tableOf();
        prototype.setmetatable(methodsAndStaticsMetatable);
        methodsAndStaticsMetatable.set(LuaTable.INDEX, methodsAndStaticsMetatable);
        return prototype;
    }

    /**
     * A null fields table is replaced by a new empty one. The caller's table is changed in place:
     * a missing field is looked up on the prototype and then through the prototype's own
     * metatable.
     */
    static LuaTable newInstance(LuaTable prototype, LuaTable fields) {
        if (fields == null) {
            fields = LuaTable.tableOf();
        }
        fields.setmetatable(prototype);
        prototype.set(LuaTable.INDEX, prototype);
        return fields;
    }

    /**
     * Each replacement metatable holds __metatable = false, so getmetatable on these values yields
     * false instead of the shared table. The method is synchronized and checks the flag, so
     * concurrent first calls do the swap once.
     */
    private static synchronized void setupGlobalMetatables() {
        if (!globalMetatablesLockedDown) {
            LuaValue [] noMetatable = {LuaValue.METATABLE, LuaValue.FALSE};
            LuaString.s_metatable = LuaValue.tableOf(noMetatable);
            LuaNil.s_metatable = LuaValue.tableOf(noMetatable);
            LuaNumber.s_metatable = LuaValue.tableOf(noMetatable);
            LuaBoolean.s_metatable = LuaValue.tableOf(noMetatable);
            LuaFunction.s_metatable = LuaValue.tableOf(noMetatable);
            LuaThread.s_metatable = LuaValue.tableOf(noMetatable);
            LuaInteger.s_metatable = LuaValue.tableOf(noMetatable);
            globalMetatablesLockedDown = true;
        }
    }

    /**
     * Shared no-argument function that always returns nil.
     */
    public final static LuaFunction EMPTY_FUNCTION = new ZeroArgFunction() {
        @Override public LuaValue call() {return NIL;}
    };

    /**
     * The metatables are replaced before any library is loaded. The base and package libraries
     * come first because the searchers patched below live in the package table.
     */
    static Globals newGlobals(final InputStreamProvider inputStreamProvider) {
        setupGlobalMetatables();
        final Globals globals = new Globals();
        globals.load(new JseBaseLib());
        globals.load(new PackageLib());
        LuaValue packageLib = globals.get("package");
        LuaValue defaultSearchers = packageLib.get(_SEARCHERS);
        // Replaces entries 2 and 3 of package.searchers; entry 1 stays as the package library set
        // it.
        defaultSearchers.set(2, sandboxedLuaSearcher(globals, packageLib));

        // Java modules are loaded only from classes under the "dorvolia." prefix, through the
        // provider's class loader.
        defaultSearchers.set(3, sandboxedJavaSearcher(globals,
                ImmutableList.of("dorvolia"),
                inputStreamProvider.getClassLoader()));

        // The original load is captured when this object is built, before the global is
        // overwritten, so the wrapper calls the base version and not itself.
        globals.set("load", new VarArgFunction() {
            private LuaValue baseLoad = globals.get("load");

            @Override
            public Varargs invoke(Varargs args) {
                // A string chunk with no name is named by its own text, so load("return 1") gets
                // chunk name "return 1", while a function chunk gets "=(load)". Any mode the
                // caller passes is replaced by "t", and the environment defaults to these globals.
                LuaValue [] newArgs = {
                  args.arg1(), // chunk or function
                  args.optvalue(2, args.arg1().isstring() ? args.arg1() : valueOf("=(load)")), // chunkname
                  valueOf("t"), // explicitly stop loading binaries (mode)
                  args.optvalue(4, globals) // environment
                };
                return baseLoad.invoke(varargsOf(newArgs));
            }
        });

        // Same pattern as load: the caller's mode argument is dropped and "t" is passed, and the
        // environment defaults to these globals.
        final VarArgFunction safeLoadFile = new VarArgFunction() {
            private LuaValue baseLoadFile = globals.get("loadfile");

            @Override public Varargs invoke(Varargs args) {
                LuaValue [] newArgs = {
                    args.arg1(),
                    valueOf("t"), // explicitly stop loading binaries
                    args.optvalue(3, globals)
                };
                return baseLoadFile.invoke(varargsOf(newArgs));
            }
        };
        globals.set("loadfile", safeLoadFile);

        // dofile goes through the text-only loadfile. A load failure is raised as a LuaError
        // carrying loadfile's message. call() returns only the chunk's first result.
        globals.set("dofile", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                if (args.narg() < 1) {
                    throw new LuaError("dofile from stdin is not supported.");
                } else {
                    LuaValue[] newArgs = {args.arg1()};
                    Varargs chunkOrError = safeLoadFile.invoke(newArgs);
                    if (chunkOrError.arg1().isnil()) {
                        throw new LuaError(chunkOrError.arg(2));
                    } else {
                        return chunkOrError.arg1().call();
                    }
                }
            }
        });
        // These four, with the base and package libraries above, are the only libraries loaded
        // into these globals.
        globals.load(new Bit32Lib());
        globals.load(new TableLib());
        globals.load(new StringLib());
        globals.load(new JseMathLib());

        // Installs the chunk loader and the Lua compiler, which load and loadfile need to turn
        // source text into functions.
        LoadState.install(globals);

        LuaC.install(globals);
        // UTF-8 is always supported, so the catch only satisfies the checked exception.
        try {
            // Print stream to go to /dev/null
            globals.STDOUT = new PrintStream(ByteStreams.nullOutputStream(), false, Charsets.UTF_8.name());
        } catch (UnsupportedEncodingException ex) {
            throw Throwables.propagate(ex);
        }
        // Standard error shares the discarding stream, so error output from scripts is dropped
        // too.
        globals.STDERR = globals.STDOUT;

        // Looks in the built-in lua libs first, then in the mod's own files
        globals.finder = new ResourceFinder() {

            @Override
            public InputStream findResource(String filename) {
                // Both lookups use the sanitized path, and a built-in file under /lua wins over a
                // mod file with the same name.
                String sandboxedPath = Sanitizers.sandboxRelativePath(filename, "/", "");
                InputStream resource = LuaUtils.class.
                                          getResourceAsStream(BUILTIN_LUA_LIBS_PATH + "/" + sandboxedPath);
                if (resource == null) {
                    resource = inputStreamProvider.getInputStream(sandboxedPath);
                }
                return resource;
            }
        };
        // Set after the base library has loaded, so these replace its pairs and ipairs.
        globals.set("ipairs", ipairs_by_index);
        globals.set("pairs", pairs_for_map);
        return globals;
    }

    /**
     * checktable raises a LuaError for a non-table argument, and getJObject then requires the
     * table's jobject field to hold userdata of class c.
     */
    public static <T> Function<LuaValue, T> unwrapJObject(final Class<T> c) {
        return new Function<LuaValue, T>() {
            @Override
            public T apply(LuaValue input) {
                return LuaUtils.getJObject(input.checktable(), c);
            }
        };
    }

    /**
     * Shared function behind unwrapUserData; checkuserdata raises a LuaError when the value is not
     * userdata.
     */
    private static final Function<LuaValue, Object> unwrapUserData = new Function<LuaValue, Object>() {
        @Override
        public Object apply(LuaValue input) {
            return input.checkuserdata();
        }
    };

    /**
     * Returns the single shared function cast to the requested result type.
     */
    public static <T> Function<LuaValue, T> unwrapUserData(Class<T> c) {
        return (Function<LuaValue, T>) unwrapUserData;
    }

    /**
     * Each wrapped object gets the given metatable, so every result shares its metamethods.
     */
    public final static Function<Object, LuaValue> wrapUserData(final LuaTable metatable) {
        return new Function<Object, LuaValue>() {
            @Override
            public LuaValue apply(Object input) {
                return LuaValue.userdataOf(input, metatable);
            }
        };
    }

    /**
     * Both arguments must be tables carrying a HasId under jobject. They are equal when their ids
     * match by Objects.equal, so two null ids count as equal.
     */
    final static LuaValue jobject_id_equality = new TwoArgFunction() {
        @Override public LuaValue call(LuaValue self, LuaValue arg) {
            HasId obj1 = unwrapJObject(HasId.class).apply(self);
            HasId obj2 = unwrapJObject(HasId.class).apply(arg);
            return valueOf(Objects.equal(obj1 == null ? null : obj1.getId(), obj2 == null ? null : obj2.getId()));
        }
    };

    /**
     * Compares the two userdata payloads with Objects.equal, which calls equals() and treats two
     * nulls as equal.
     */
    final static TwoArgFunction userdata_reference_equality = new TwoArgFunction() {
        @Override
        public LuaValue call(LuaValue arg1, LuaValue arg2) {
            return valueOf(Objects.equal(arg1.touserdata(), arg2.touserdata()));
        }
    };

    @SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
    public static <T> LuaValue asStringMap(final Map<String, T> map, final Function<? super T, LuaValue> wrapperFunc) {
        // Create lua value from materialized view
        LuaTable mt = LuaValue.tableOf();
        // __metatable = false hides this metatable from Lua's getmetatable.
        mt.set(LuaValue.METATABLE, LuaValue.FALSE);
        mt.set(LuaValue.INDEX, new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, final LuaValue key) {
                // The key "pairs" returns an iterator factory instead of a map entry, so Lua code
                // writes m:pairs(); a map entry stored under "pairs" can't be read.
                if ("pairs".equals(key.tojstring())) {
                    return new VarArgFunction() {
                        @Override
                        public Varargs invoke(Varargs args) {
                            VarArgFunction next = new VarArgFunction() {
                                @Override
                                public Varargs invoke(Varargs args) {
                                    // the value iterator is kept behind userdata as the loop control variable
                                    LuaValue k = args.arg(2);
                                    Iterator<T> it;
                                    // A nil control value marks the loop's first call. The values
                                    // iterator is then created from the map inside the userdata
                                    // and carried in new userdata as the control value.
                                    if (k.isnil()) {
                                        Map<String,T> map = (Map<String, T>) args.checkuserdata(1);
                                        it = map.values().iterator();
                                        k = userdataOf(it);
                                    } else {
                                        it = (Iterator<T>) args.checkuserdata(2);
                                    }
                                    // The loop's first variable is that iterator userdata, not a
                                    // map key; only values are exposed. Returning nil ends the
                                    // loop.
                                    return it.hasNext() ? varargsOf(k, wrapperFunc.apply(it.next())) : NIL;
                                }
                            };
                            return varargsOf(next, args.arg1(), NIL);
                        }
                    };
                }
                // Any other key is looked up as a string, and a missing entry passes null to
                // wrapperFunc.
                return wrapperFunc.apply(map.get(key.tojstring()));
            }
        });
        // #m reports the number of map entries.
        mt.set(LuaValue.LEN, new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                return valueOf(map.size());
            }
        });

        // The Lua value is userdata around the live map, so later changes to the map show through.
        return LuaValue.userdataOf(map).setmetatable(mt);
    }

    /**
     * Raises a LuaError when the jobject field does not hold userdata of class c.
     */
    public static <T> T getJObject(LuaTable wrappedInstance, final Class<? extends T> c) {
        return (T) wrappedInstance.get(IDENTIFIER_JOBJECT).checkuserdata(c);
    }

    /**
     * Each call to iterator() starts a fresh walk over the array part of t.
     */
    public static Iterable<LuaValue> asIterable(final LuaValue t) {
        return new Iterable<LuaValue>() {
            @Override
            public Iterator<LuaValue> iterator() {
                return LuaUtils.iterator(t);
            }
        };
    }

    /**
     * Each call to iterator() starts a fresh walk over all values of t.
     */
    public static Iterable<LuaValue> asUnorderedIterable(final LuaValue t) {
        return new Iterable<LuaValue>() {
            @Override
            public Iterator<LuaValue> iterator() {
                return LuaUtils.unorderedIterator(t);
            }
        };
    }

    /**
     * Each call to iterator() starts a fresh walk over all keys of t.
     */
    public static Iterable<LuaValue> keys(final LuaValue t) {
        return new Iterable<LuaValue>() {
            @Override
            public Iterator<LuaValue> iterator() {
                return keyIterator(t);
            }
        };
    }

    /**
     * Walks t[1], t[2], and so on, stopping at the first nil: {a, b, nil, d} yields a and b.
     */
    static Iterator<LuaValue> iterator(final LuaValue t) {
        return new Iterator<LuaValue>() {
            private LuaValue v;
            private int k = 1;

            @Override
            public boolean hasNext() {
                // hasNext loads the value that next returns, so each next relies on a preceding
                // hasNext.
                return !(v = t.get(k)).isnil();
            }

            @Override
            public LuaValue next() {
                ++k;
                if (v.isnil()) {
                    throw new NoSuchElementException();
                }
                return v;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Keys come in the order of t.next, which Lua does not fix.
     */
    static Iterator<LuaValue> keyIterator(final LuaValue t) {
        return new Iterator<LuaValue>() {
            private Varargs kv = t.next(LuaValue.NIL);

            @Override
            public boolean hasNext() {
                return !kv.arg1().isnil();
            }

            @Override
            public LuaValue next() {
                LuaValue k = kv.arg1();
                // Advances before returning, so hasNext only has to test the saved pair.
                kv = t.next(k);
                return k;
            }

            @Override public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Yields values in t.next order, including those under non-integer keys.
     */
    static Iterator<LuaValue> unorderedIterator(final LuaValue t) {
            return new Iterator<LuaValue>() {
                private Varargs kv = t.next(LuaValue.NIL);

                @Override
                public boolean hasNext() {
                    return !kv.arg1().isnil();
                }

                @Override
                public LuaValue next() {
                    LuaValue v = kv.arg(2);
                    kv = t.next(kv.arg1());
                    return v;
                }

                @Override public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
    }

    /**
     * Fills a 1-based Lua array: three elements land at keys 1, 2 and 3.
     */
    static <T> LuaValue copyOf(Iterable<? extends T> iterable, Function<T, LuaValue> constructor) {
        LuaTable value = LuaValue.tableOf();
        Iterator<? extends T> it = iterable.iterator();
        for (int i = 0; it.hasNext(); i++) {
            value.set(i + 1, constructor.apply(it.next()));
        }

        return value;
    }

    static Object toPrimitive(LuaValue value) {
        Object o;
        switch (value.type()) {
            case LuaValue.TBOOLEAN:
                o = value.toboolean();
                break;
            // LuaJ reports all numbers as TNUMBER; whole numbers that fit an int, such as 3,
            // become an Integer and 3.5 a Double.
            case LuaValue.TINT:
                // An int-typed value converts directly; nil, tables, functions and userdata reach
                // the default and raise a LuaError.
                o = value.toint();
                break;
            case LuaValue.TNUMBER:
                o = value.isint() ? (Object) value.toint() : (Object) value.todouble();
                break;
            case LuaValue.TSTRING:
                o = value.tojstring();
                break;
            default:
                throw new LuaError("Unsupported type " + value.typename());
        }
        return o;
    }

    /**
     * Integer, Double and Boolean map to Lua numbers and booleans, and null maps to nil. Any other
     * object becomes its toString(), so a Long 5 arrives as the string "5".
     */
    static LuaValue fromPrimitive(Object obj) {
        LuaValue v;
        if (obj == null) {
            v = LuaValue.NIL;
        } else {
            final Class<?> c = obj.getClass();
            if (int.class == c || Integer.class == c) {
                v = LuaValue.valueOf((int)obj);
            } else if (double.class == c || Double.class == c) {
                v = LuaValue.valueOf((double)obj);
            } else if (boolean.class == c || Boolean.class == c) {
                v = LuaValue.valueOf((boolean)obj);
            } else {
                v = LuaValue.valueOf(obj.toString());
            }
        }
        return v;
    }

    /**
     * The entry iterator lives in this function object. A nil control value, which marks a loop's
     * first call, restarts it, and each key and value passes through LuaJWrapperFactory.
     */
    private static LuaFunction next_for_map(final Map<?, ?> m) {
        return new VarArgFunction() {
            Iterator<? extends Map.Entry<?, ?>> it;

            @Override
            public Varargs invoke(Varargs args) {
                LuaValue ignored = args.arg(2); // don't care what the key is, no shortcuts for the purpose of this function
                if (ignored.isnil()) {
                    Map<?,?> map = (Map<?, ?>) args.arg1().touserdata();
                    it = map.entrySet().iterator();
                }
                if (it.hasNext()) {
                    
                    final Map.Entry<?, ?> entry = it.next();
                    return LuaValue.varargsOf(new LuaValue[]{LuaJWrapperFactory.instance().wrap(entry.getKey()),
                            LuaJWrapperFactory.instance().wrap(entry.getValue())});
                }
                // Two nils end the generic for loop.
                return LuaValue.varargsOf(LuaValue.NIL, LuaValue.NIL);
            }
        };
    }

    /**
     * A Map held in userdata gets a new next_for_map on every call, so two loops over the same map
     * keep separate iterators. Any other value goes to next_for_table.
     */
    final static LuaFunction pairs_for_map = new VarArgFunction() {
        @Override
        public Varargs invoke(Varargs args) {
            LuaValue arg = args.arg1();
            Varargs varargs;
            final Object userdata = arg.touserdata();
            if (userdata instanceof Map) {
                varargs = LuaValue.varargsOf(new LuaValue[]{next_for_map((Map)userdata), arg, LuaValue.NIL});
            } else {
                varargs = LuaValue.varargsOf(new LuaValue[]{next_for_table, arg, LuaValue.NIL});
            }

            return varargs;
        }
    };

    /**
     * checktable raises a LuaError for a value that is not a table, such as userdata wrapping
     * something other than a Map.
     */
    private final static LuaFunction next_for_table = new VarArgFunction() {
        @Override
        public Varargs invoke(Varargs args) {
            LuaTable table = args.arg1().checktable();
            return table.next(args.arg(2));
        }
    };

    /**
     * Starts at control value 0, so the first step returns index 1.
     */
    final static LuaFunction ipairs_by_index = new VarArgFunction() {
        @Override
        public Varargs invoke(Varargs args) {
            return LuaValue.varargsOf(new LuaValue[] {inext_by_index, args.arg1(), LuaValue.valueOf(0)});
        }
    };

    private final static LuaFunction inext_by_index = new VarArgFunction() {
        @Override
        public Varargs invoke(Varargs args) {
            final int i = args.arg(2).toint() + 1;
            final LuaValue t = args.arg1();
            LuaValue[] results;
            // The loop stops by the length operator, not at the first nil, so a nil inside the
            // length is returned as a pair. If #t is 3 for {10, nil, 30}, the pairs are (1,10),
            // (2,nil) and (3,30).
            if (i > t.len().toint())
                results = new LuaValue[] { NIL, NIL };
            else
                results = new LuaValue[] { valueOf(i), t.get(i) };
            return varargsOf(results);
        }
    };

    /** A sandbox-lite searcher which attempts to prevent illegal directory traversal **/
    private static VarArgFunction sandboxedLuaSearcher(final Globals globals, LuaValue packageLib) {
        final LuaValue loaderpackage = packageLib;
        return new VarArgFunction() {
            public Varargs invoke(Varargs args) {
                LuaString name = args.checkstring(1);
                LuaValue path = loaderpackage.get("path"), filename;
                Varargs v;
                // Searchers report failure by returning a message string, not by raising an error.
                if (!path.isstring()) {
                    return valueOf("package.path is not a string");
                }
                // package.searchpath returns the file name on success, or nil and a message
                // listing the places tried.
                v = loaderpackage.get("searchpath").invoke(varargsOf(name, path));
                if (!v.isstring(1)) {
                    return v.arg(2).tostring();
                }

                filename = v.arg1();
                // loadfile is read from the globals at call time, so it is the text-only wrapper
                // set in newGlobals.
                v = globals.get("loadfile").invoke(LuaValue.varargsOf(new LuaValue[] {filename.strvalue()}));
                return (v.arg1().isfunction() ?
                        varargsOf(v.arg1(), filename) :
                        varargsOf(NIL, valueOf("'"+filename+"': " + v.arg(2).tojstring())));
            }
        };
    }

    /**
     * Returns a searcher that loads a compiled Lua module as a Java class, limited to the allowed
     * package prefixes.
     */
    private static VarArgFunction sandboxedJavaSearcher(final Globals globals, Iterable<String> allowedPackages, final ClassLoader classLoader) {
        return new VarArgFunction() {
            private final List<String> allowedPrefixes;

            {
                ImmutableList.Builder<String> builder = ImmutableList.builder();
                for (String packageName : allowedPackages) {
                    // A trailing dot keeps "dorvolia" from matching a package such as
                    // "dorvoliaX".
                    builder.add(packageName + ".");
                }
                allowedPrefixes = builder.build();
            }

            public Varargs invoke(Varargs args) {
                String luaFileName = args.checkjstring(1);
                String classname = PackageLib.toClassname(luaFileName);
                try {
                    // The labelled break skips the rejection, and a class outside every prefix
                    // gets the same message as a missing class.
                    CHECK_PREFIX: {
                        for (String prefix : allowedPrefixes) {
                            if (classname.startsWith(prefix)) {
                                break CHECK_PREFIX;
                            }
                        }
                        return valueOf("\n\tno class '" + classname + "'");
                    }
                    // true runs the class's static initializers, using the mod's class loader.
                    Class<?> c = Class.forName(classname, true, classLoader);
                    // The class needs an accessible no-argument constructor and must produce a
                    // LuaValue; otherwise the exception lands in the generic catch below.
                    LuaValue v = (LuaValue) c.newInstance();
                    // A function's first upvalue is set to these globals, which gives the module
                    // its environment.
                    if (v.isfunction())
                        ((LuaFunction) v).initupvalue1(globals);
                    return varargsOf(v, globals);
                } catch (ClassNotFoundException e) {
                    return valueOf("\n\tno class '" + classname + "'");
                } catch (Exception e) {
                    return valueOf("\n\tjava load failed on '" + classname + "', " + e);
                }
            }
        };
    }

}
