/*
 * Exposes a Partnership to Lua as userdata whose shared metatable's __index function maps name,
 * get_stat, set_stat, increase_stat, clear_stat, help and __eq to values. newInstance is a Guava
 * Function, so collections of partnerships can be converted in one transform. The set, increase
 * and clear operations take a single table of named parameters: game is unwrapped to a Game, an
 * absent principal becomes a null player id, and a present one is unwrapped to a Player whose id
 * is passed on. get_stat instead takes the stat name directly.
 */
package com.prilarex.cards.server.modprovider;

import com.google.common.base.Function;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Partnership;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

@SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
public class LuaJPartnership {
    @FieldHelp("Name of this partnership e.g. \"N-S\"")
    private static final String FIELD_NAME = "name";

    @MethodHelp(argDescriptions = {"Table with named parameters:\n"
            + "principal\tThe player setting the stat, if not a system operation\n"
            + "game\tThe game\n"
            + "name\tName of the stat"
            },
            args = "args", isMethodCall = true, value = "Submit an operation to clear a stat")
    private static final String METHOD_CLEAR_STAT = "clear_stat";

    @MethodHelp(argDescriptions = {"Name of the stat"},
            args = "name", isMethodCall = true, value = "Get the value of a stat for this partnership")
    private static final String METHOD_GET_STAT = "get_stat";

    @MethodHelp(isMethodCall = true, value = "Help for this object")
    private static final String METHOD_HELP = "help";

    @MethodHelp(argDescriptions = {"Table with named parameters:\n"
            + "principal\tThe player setting the stat, if not a system operation\n"
            + "game\tThe game\n"
            + "name\tName of the stat\n"
            + "amount\tAmount to increase, negative for a decrease"
    },
            args = "args", isMethodCall = true, value = "Submit an operation to increase or decrease a stat")
    private static final String METHOD_INCREASE_STAT = "increase_stat";

    @MethodHelp(argDescriptions = {"Table with named paramters:\n"
            + "principal\tThe player setting the stat, if not a system operation\n"
            + "game\tThe game\n"
            + "name\tName of the stat\n"
            + "amount\tAmount to set"
            },
            args = "args", isMethodCall = true, value = "Submit an operation to set a stat")
    private static final String METHOD_SET_STAT = "set_stat";

    /**
     * A single metatable serves every partnership, so its __index function must read all state
     * from self and keep none of its own.
     */
    private static final LuaValue metatable = LuaValue.tableOf();

    static final Function<Partnership, LuaValue> newInstance;
    static {
        metatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        metatable.set(LuaValue.INDEX, new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue key) {
                Partnership partnership = (Partnership)self.touserdata();
                LuaValue value;
                switch (key.tojstring()) {
                    case "__eq":
                        value = LuaUtils.userdata_reference_equality;
                        break;
                    case "name":
                        value = valueOf(partnership.getName());
                        break;

                    case "get_stat":
                        value = get_stat;
                        break;

                    case "set_stat":
                        value = set_stat;
                        break;

                    case "increase_stat":
                        value = increase_stat;
                        break;

                    case "clear_stat":
                        value = clear_stat;
                        break;

                    case "help":
                        value = LuaJHelp.help(LuaJPartnership.class);
                        break;

                    default:
                        value = NIL;
                }
                return value;
            }
        });
        // Each apply wraps the partnership in a new userdata, so two wrappers of one partnership
        // are distinct Lua objects.
        newInstance = new Function<Partnership, LuaValue>() {
            @Override
            public LuaValue apply(Partnership partnership) {
                return LuaValue.userdataOf(partnership, metatable);
            }
        };
    }

    private static final TwoArgFunction get_stat = new TwoArgFunction() {
        @Override
        public LuaValue call(LuaValue self, LuaValue statName) {
            Partnership partnership = (Partnership)self.touserdata();
            Integer stat = partnership.getNullableStat(statName.tojstring());
            // Unlike getStat, the nullable lookup lets an unset stat reach Lua as nil, so a script
            // can tell it apart from zero.
            return stat == null ? NIL : valueOf(stat);
        }
    };

    private static final TwoArgFunction set_stat = new TwoArgFunction() {
        @Override
        public LuaValue call(LuaValue self, LuaValue args) {
            Partnership partnership = (Partnership)self.touserdata();

            // The call shape is p:set_stat{game = g, name = "score", amount = 5}. Leaving out
            // principal passes a null id to setStat.
            LuaValue principal = args.get("principal");
            Game game = (Game) LuaUtils.unwrapJObject(Game.class).apply(args.get("game"));
            // A missing name reaches Java as the string "nil", because LuaJ's tojstring renders
            // nil that way.
            String name = args.get("name").tojstring();
            // LuaJ's toint gives 0 for nil or a non-number, so a missing amount sets the stat to
            // 0.
            int amount = args.get("amount").toint();
            partnership.setStat(principal.isnil() ? null : ((Player) LuaUtils.unwrapUserData(Player.class).apply(principal)).getId(), game, name, amount);
            return NIL;
        }
    };

    private static final TwoArgFunction increase_stat = new TwoArgFunction() {
        @Override
        public LuaValue call(LuaValue self, LuaValue args) {
            Partnership partnership = (Partnership)self.touserdata();

            LuaValue principal = args.get("principal");
            Game game = (Game) LuaUtils.unwrapJObject(Game.class).apply(args.get("game"));
            String name = args.get("name").tojstring();
            int amount = args.get("amount").toint();
            // The new value is worked out here and written as an absolute set. For example, a
            // stored 7 with amount -2 is set to 5.
            int newAmount = partnership.getStat(name) + amount;
            partnership.setStat(principal.isnil() ? null : ((Player) LuaUtils.unwrapUserData(Player.class).apply(principal)).getId(), game, name, newAmount);
            return NIL;
        }
    };

    private static final TwoArgFunction clear_stat = new TwoArgFunction() {
        @Override
        public LuaValue call(LuaValue self, LuaValue args) {
            Partnership partnership = (Partnership)self.touserdata();

            LuaValue principal = args.get("principal");
            Game game = (Game) LuaUtils.unwrapJObject(Game.class).apply(args.get("game"));
            String name = args.get("name").tojstring();
            // Clearing needs only principal, game and name, and any amount in the table is
            // ignored.
            partnership.clearStat(principal.isnil() ? null : ((Player) LuaUtils.unwrapUserData(Player.class).apply(principal)).getId(), game, name);
            return NIL;
        }
    };


}
