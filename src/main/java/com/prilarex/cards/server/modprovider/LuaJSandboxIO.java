/*
 * Replaces Lua's io global with a read-only file API for a mod: open asks the wrapped
 * InputStreamProvider for a path and returns a UTF-8 Reader userdata, on which read_all and close
 * work. The io object and every Reader share one metatable and one index function, so all three
 * names resolve on either kind of userdata, and each function checks the self type it needs. Each
 * LuaJSandboxIO holds one Lua instance for its provider, which register installs.
 */
package com.prilarex.cards.server.modprovider;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

@SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
public class LuaJSandboxIO {
    @GlobalHelp(value = "Provides sandboxed access to read mod files.", type = "SandboxIO")
    private static final String GLOBAL_CLASS_NAME = "io";

    @MethodHelp(args = "path", argDescriptions = "Path to the file relative to the root of the mod folder",
            value = "Open a file", isMethodCall = true, returns = "An opaque file handle", returnType = "Reader")
    private static final String METHOD_OPEN = "open";

    private static class LuaJReader {
        @MethodHelp(value = "Read the complete file contents", isMethodCall = true, returns = "The complete file contents as a string.")
        private static final String METHOD_READ_ALL = "read_all";

        @MethodHelp(value = "Close a file", isMethodCall = true)
        private static final String METHOD_CLOSE = "close";
    }

    private static final LuaValue close = new OneArgFunction() {
        @Override
        public LuaValue call(LuaValue self) {
            // closeQuietly swallows an IOException from close, so closing never raises a Lua
            // error.
            Reader r = (Reader) self.checkuserdata(Reader.class);
            Closeables.closeQuietly(r);
            return LuaValue.NIL;
        }
    };

    private static final LuaValue open = new TwoArgFunction() {
        @Override
        public LuaValue call(LuaValue self, LuaValue path) {
            // Only the io instance carries an InputStreamProvider, so calling open on a reader
            // fails in checkuserdata.
            InputStreamProvider isp = (InputStreamProvider) self.checkuserdata(InputStreamProvider.class);
            InputStream is = isp.getInputStream(path.tojstring());
            Reader r = new InputStreamReader(is, Charsets.UTF_8);
            // Nothing closes the reader automatically, and read_all does not close it either;
            // close must be called on it.
            return LuaValue.userdataOf(r).setmetatable(metatable);
        }
    };

    private static final LuaValue read = new OneArgFunction() {
        @Override
        public LuaValue call(LuaValue self) {
            Reader r = (Reader) self.checkuserdata(Reader.class);
            try {
                // Reads from the current position to the end, so a second call on the same reader
                // returns an empty string; an IOException is rethrown as a LuaError so the script
                // sees a Lua error.
                String s = CharStreams.toString(r);
                return LuaValue.valueOf(s);
            } catch (IOException ex) {
                throw new LuaError(ex);
            }

        }
    };

    private static final LuaValue index = new TwoArgFunction() {
        @Override
        public LuaValue call(LuaValue self, LuaValue key) {
            LuaValue value;
            switch (key.tojstring()) {
                case METHOD_OPEN:
                    value = open;
                    break;
                case LuaJReader.METHOD_READ_ALL:
                    value = read;
                    break;
                case LuaJReader.METHOD_CLOSE:
                    value = close;
                    break;
                default:
                    value = LuaValue.NIL;
                    break;
            }
            return value;
        }
    };

    /**
     * Declared after the functions that use it; open reads it only when called, after class
     * initialisation has set it up.
     */
    private static final LuaTable metatable = LuaTable.tableOf();
    static {
        metatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        metatable.set(metatable, metatable);
        metatable.set(LuaValue.INDEX, index);
    }
    private final InputStreamProvider inputStreamProvider;
    private final LuaValue luaInstance;

    public LuaJSandboxIO(InputStreamProvider isp) {
        inputStreamProvider = isp;
        // The userdata is created once here, so register and getLuaInstance hand out the same
        // object.
        luaInstance = LuaValue.userdataOf(inputStreamProvider).setmetatable(metatable);
    }

    public void register(Globals globals) {
        globals.set(GLOBAL_CLASS_NAME, luaInstance);
    }

    public LuaValue getLuaInstance() {
        return luaInstance;
    }
}
