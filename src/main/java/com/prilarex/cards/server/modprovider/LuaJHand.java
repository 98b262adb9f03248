/*
 * Exposes a Java Hand to Lua as a userdata that reads like a 1-based list of Card values. A single
 * shared metatable answers the length operator with the hand size, maps integer keys to cards and
 * a few string keys to the id, help and metamethods, and refuses writes. prototype publishes a
 * placeholder userdata as the global Hand and registers its help for scripts.
 */
package com.prilarex.cards.server.modprovider;

import com.prilarex.cards.api.games.Hand;
import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

class LuaJHand {
    private static final LuaValue metatable;
    private static final LuaValue prototype;

    @MethodHelp(isMethodCall = true, value = "Help on this object")
    private static final String METHOD_HELP = "help";

    @FieldHelp("The Pile ID of this hand. Used when transferring cards to and from the hand.")
    private static final String FIELD_ID = "id";

    @GlobalHelp("Prototype for a player's hand. This is implemented as a list of Card instances")
    private static final String GLOBAL_CLASS_NAME = "Hand";

    static {
        metatable = LuaValue.tableOf();
        // Backs the # operator, so #hand is the hand's current size.
        metatable.set(LuaValue.LEN, new OneArgFunction(){

            @Override
            public LuaValue call(LuaValue self) {
                Hand hand = (Hand) self.checkuserdata(Hand.class);
                return valueOf(hand.size());
            }
        });
        metatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        // Assignments are routed to this non-function value instead of the Java hand, so scripts
        // cannot modify a hand through it.
        metatable.set(LuaValue.NEWINDEX, LuaValue.FALSE);
        metatable.set(LuaValue.INDEX, new TwoArgFunction(){
            @Override
            public LuaValue call(LuaValue self, LuaValue key) {
                Hand hand = (Hand) self.touserdata();
                LuaValue value;
                // Integer keys are positions: hand[1] reads hand.get(0), while hand[0] or
                // hand[size + 1] yields nil instead of an error.
                if (key.isint()) {
                    // Lua indices are 1-based
                    int i = key.toint()-1;
                    value = (i < 0 || i >= hand.size()) ? NIL : LuaJCard.toLuaValue.apply(hand.get(i));
                } else {
                    switch (key.tojstring()) {
                        // __len and __eq can also be read as plain keys, returning the size and a
                        // reference-equality function.
                        case "__len":
                            value = valueOf(hand.size());
                            break;
                        case "__eq":
                            value = LuaUtils.userdata_reference_equality;
                            break;
                        case FIELD_ID:
                            value = valueOf(hand.getId().toString());
                            break;
                        case "help":
                            value = LuaJHelp.help(LuaJHand.class);
                            break;
                        default:
                            value = NIL;
                    }
                }
                return value;
            }
        });
        // The prototype wraps null rather than a Hand, so it serves only as the global Hand and
        // its help entry.
        prototype = LuaValue.userdataOf(null);
        prototype.setmetatable(metatable);
    }

    /**
     * Each call builds a new userdata around the given hand, all sharing one metatable.
     */
    static LuaValue newInstance(Hand hand) {
        return LuaValue.userdataOf(hand).setmetatable(metatable);
    }

    @SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
    static LuaValue prototype(Globals globals) {
        // With null globals the prototype is returned without being published or registered for
        // help.
        if (globals != null) {
            globals.set(GLOBAL_CLASS_NAME, prototype);
            LuaJHelp.register(LuaJHand.class);
        }
        return prototype;
    }
}
