/*
 * Registers a Lua library whose only function, write, sends a message to the console of the
 * running game. The game is looked up in the environment on every call rather than when the
 * library loads, so the library can be loaded before any game exists.
 */
package dorvolia;

import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;
import com.prilarex.cards.server.modprovider.LuaJGame;
import com.prilarex.cards.server.modprovider.LuaUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

@SuppressFBWarnings({"NM_CLASS_NAMING_CONVENTION", "HE_INHERITS_EQUALS_USE_HASHCODE"})
public class console extends TwoArgFunction
{
    @MethodHelp(value = "Write the specified string to the console", isStatic = true, args="msg", argDescriptions = {"The message to write"})
    private static final String FUNC_WRITE = "write";

    @GlobalHelp("Utilities for console IO")
    public static final String GLOBAL_CLASS_NAME = "dorvolia.ops";

    @Override
    public LuaValue call(LuaValue modname, LuaValue env)
    {
        LuaValue library = tableOf();

        // The environment is passed in rather than a game, so each write sees whatever game value
        // the environment holds at that moment.
        library.set(FUNC_WRITE, new write(env));

        return library;
    }

    private static class write extends OneArgFunction {
        private final LuaValue env;

        public write(LuaValue env) {
            this.env = env;
        }

        @Override
        public LuaValue call(LuaValue message)
        {
            LuaValue luaGame = env.get("game");
            // A nil game global and a value that unwraps to null both fall through to the
            // LuaError, which Lua callers can catch with pcall.
            if (!luaGame.isnil()) {
                LuaJGame game = LuaUtils.unwrapJObject(LuaJGame.class).apply(luaGame);
                if (game != null) {
                    // tojstring accepts any Lua value, so numbers and other values are written in
                    // their Lua string form rather than rejected.
                    game.writeToConsole(message.tojstring());
                    return LuaValue.NIL;
                }
            }
            throw new LuaError("Cannot write to console when game not running.");
        }
    }
}
