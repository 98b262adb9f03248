/*
 * Wraps a Pack as Lua userdata with a shared metatable whose __index function maps cards, shuffle,
 * deal and help to values. Scripts call the methods with colon syntax, such as pack:deal(), so the
 * pack arrives as self. The cards key builds a Lua value from the pack on every read through
 * LuaJCard.toLuaValue, and deal converts the dealt card the same way. prototype creates or reuses
 * the "Pack" global, and newInstance attaches the metatable to a given pack.
 */
package com.prilarex.cards.server.modprovider;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

class LuaJPack {
    @FieldHelp(type = "List<Card>", value = "The cards in the pack. The next card to be dealt has index 1.")
    private static final String FIELD_CARDS = "cards";

    @GlobalHelp("Prototype for a pack of cards before it is dealt.")
    private static final String GLOBAL_CLASS_NAME = "Pack";

    @MethodHelp(isMethodCall = true, returnType = "Card", returns = "The card that was dealt.", value = "Deal a card from the top of the deck and remove it from the pack.")
    private static final String METHOD_DEAL = "deal";

    @MethodHelp(isMethodCall = true, value = "Help on this object")
    private static final String METHOD_HELP = "help";

    @MethodHelp(isMethodCall = true, value = "Shuffle the pack.")
    private static final String METHOD_SHUFFLE = "shuffle";

    private static final LuaTable metatable = LuaValue.tableOf();

    static {
        metatable.set(LuaValue.INDEX, new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue key) {
                // A self that isn't userdata holding a Pack raises a Lua error here.
                Pack<?> pack = (Pack<?>) self.checkuserdata(Pack.class);
                LuaValue value;
                switch (key.tojstring()) {
                    case "cards":
                        // This is recomputed on each access, so its contents reflect the pack at
                        // the moment of reading.
                        value = LuaUtils.copyOf(pack, LuaJCard.toLuaValue);
                        break;

                    case "shuffle":
                        // Both methods are single shared function objects, and each receives the
                        // pack as its argument.
                        value = shuffle;
                        break;

                    case "deal":
                        value = deal;
                        break;

                    case "help":
                        value = LuaJHelp.help(LuaJPack.class);
                        break;

                    default:
                        value = NIL;
                }
                return value;
            }
        });
        metatable.set(LuaValue.METATABLE, LuaValue.FALSE);
    }

    static LuaValue newInstance(Globals globals, Pack<?> pack) {
        // Each call makes a new userdata around the given pack, all sharing one metatable.
        LuaValue newInstance = LuaValue.userdataOf(pack).setmetatable(metatable);
        return newInstance;
    }

    @SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
    static LuaTable prototype(Globals globals) {
        LuaTable table = null;
        if (globals != null) {
            // An existing "Pack" global table is reused, so a repeat call neither rebuilds the
            // table nor registers help again.
            table = globals.get(GLOBAL_CLASS_NAME).opttable(null);
        }
        if (table == null) {
            table = LuaUtils.prototype(metatable);
            // With null globals, a new prototype table is built on every call and is neither
            // stored nor registered for help.
            if (globals != null) {
                globals.set(GLOBAL_CLASS_NAME, table);
                LuaJHelp.register(LuaJPack.class);
            }
        }
        return table;
    }

    private static final OneArgFunction shuffle = new OneArgFunction() {
        @Override
        public LuaValue call(LuaValue self) {
            Pack<? extends Card> pack = (Pack<? extends Card>)self.checkuserdata();
            pack.shuffle();
            return NIL;
        }
    };


    private static final OneArgFunction deal = new OneArgFunction() {
        @Override
        public LuaValue call(LuaValue self) {
            Pack<? extends Card> pack = (Pack<? extends Card>)self.checkuserdata(Pack.class);
            Card c = pack.deal();
            // The dealt card goes through the same conversion as the entries of the cards list.
            return LuaJCard.toLuaValue.apply(c);
        }
    };
}
