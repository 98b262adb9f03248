/*
 * Exposes a GameContext to Lua scripts as userdata, using one shared metatable that answers field
 * reads. Reading match_threshold or match_type converts the context value on each access. help
 * returns generated help, and get_players returns a function that builds a fresh list of wrapped
 * players. Any other key yields nil.
 */
package com.prilarex.cards.server.modprovider;

import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

public class LuaJGameContext {
    @FieldHelp("Get the match threshold, this is a value such as the score to exceed or the number of hands to play")
    private static final String FIELD_MATCH_THRESHOLD = "match_threshold";
    @FieldHelp(type = "MatchType",
            value = "Instance of MatchType indicating the match type")
    private static final String FIELD_MATCH_TYPE = "match_type";

    @MethodHelp(
            isMethodCall = true,
            returnType = "List<Player>",
            returns = "The players",
            value = "A list of the players in the game"
    )
    private static final String METHOD_GET_PLAYERS = "get_players";

    @MethodHelp(isMethodCall = true,
            value = "Help on this object")
    private static final String METHOD_HELP = "help";

    /**
     * Every instance that newInstance creates shares this table, so the handlers below read the
     * context from the userdata they are given rather than holding any state.
     */
    private static final LuaValue metatable = LuaValue.tableOf();

    static {
        // In Lua, a __metatable field makes getmetatable return that value and makes setmetatable
        // raise an error, so scripts can neither see nor swap this table.
        metatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        // Lua calls __index for every key read on userdata, passing the userdata and the key. The
        // key is converted to a Java string and matched against the names declared above.
        metatable.set(LuaValue.INDEX,
                new TwoArgFunction() {
                    @Override
                    public LuaValue call(LuaValue self, LuaValue key) {
                        final GameContext context = (GameContext)self.touserdata();
                        LuaValue result;
                        switch(key.tojstring()) {
                            case FIELD_MATCH_THRESHOLD:
                                result = LuaValue.valueOf(context.getMatchThreshold());
                                break;
                            case FIELD_MATCH_TYPE:
                                result = LuaJMatchType.newInstance(context.getMatchType());
                                break;
                            case METHOD_HELP:
                                result = LuaJHelp.help(LuaJGameContext.class);
                                break;
                            case METHOD_GET_PLAYERS:
                                // Returns the shared function, not its result. A script calls it
                                // as ctx:get_players() so that the userdata arrives as its
                                // argument.
                                result = get_players;
                                break;
                            default:
                                result = LuaValue.NIL;
                        }
                        return result;
                    }
                });
    }

    private static LuaValue get_players = new OneArgFunction() {
        @Override
        public LuaValue call(LuaValue arg) {
            GameContext context = (GameContext) arg.touserdata(GameContext.class);
            List<? extends Player> players = context.getPlayers();
            // The array is sized from the same list that is read, so a three-player context yields
            // a Lua list indexed 1 to 3 in the Java list's order.
            LuaValue[] luaPlayers = new LuaValue[players.size()];
            for (int i = 0; i < players.size(); i++) {
                luaPlayers[i] = LuaJPlayer.newInstance(players.get(i));
            }
            return LuaValue.listOf(luaPlayers);
        }
    };

    @SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
    public static LuaValue newInstance(GameContext context) {
        return LuaValue.userdataOf(context, metatable);
    }
}
