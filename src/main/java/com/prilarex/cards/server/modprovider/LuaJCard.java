/*
 * Wraps Card objects as Lua userdata. toLuaValue chooses the wrapper: PlayingCards go to
 * LuaJPlayingCard, null becomes nil, and any other card gets this class's metatable. That
 * metatable's __index function serves the size constants, help and four transform functions. Each
 * transform calls the Java card method and passes the result back through toLuaValue, so a derived
 * PlayingCard gets the PlayingCard wrapper again. The static fields used by toLuaValue and index
 * are assigned in the static block and read only at call time, after class initialisation has
 * finished.
 */
package com.prilarex.cards.server.modprovider;

import com.google.common.base.Function;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

@SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
public class LuaJCard {

    @GlobalHelp("Card class prototype")
    private static final String GLOBAL_CLASS_NAME = "Card";

    @FieldHelp(value = "Nominal width of a playing card in arbitrary units", isStatic = true)
    private static final String STATIC_FIELD_WIDTH = "WIDTH";
    @FieldHelp(value = "Nominal height of a playing card in arbitrary units", isStatic = true)
    private static final String STATIC_FIELD_HEIGHT = "HEIGHT";

    @MethodHelp(value = "Help on this object", isMethodCall = true)
    private static final String METHOD_HELP = "help";
    @MethodHelp(value = "Return a rotated copy of this card", isMethodCall = true, args = "rotation", argDescriptions = {"The rotation in degrees"})
    private static final String METHOD_WITH_ROTATION = "with_rotation";
    @MethodHelp(value = "Return a copy of this card offset by the specified amount", isMethodCall = true, args = "offsetX, offsetY", argDescriptions = {"The X offset", "The Y offset"})
    private static final String METHOD_WITH_OFFSET = "with_offset";
    @MethodHelp(value = "Return a face-up copy of this card, or this card if it is already face-up", isMethodCall = true)
    private static final String METHOD_FACE_UP = "face_up";
    @MethodHelp(value = "Return a face-down copy of this card, or this card if it is already face-down", isMethodCall = true)
    private static final String METHOD_FACE_DOWN = "face_down";

    static final Function<Card, LuaValue> toLuaValue = new Function<Card, LuaValue>() {
        @Override
        public LuaValue apply(Card input) {
            // The instanceof test comes first; null fails it and so reaches the nil branch.
            return input instanceof PlayingCard
                    ? LuaJPlayingCard.newInstance((PlayingCard)input)
                            : input == null
                    ? LuaValue.NIL
                            : LuaValue.userdataOf(input).setmetatable(metatable);
        }
    };

    /**
     * The receiver's card is not needed for any key, so the constants and methods resolve the same
     * way on the prototype and on every card.
     */
    static final TwoArgFunction index = new TwoArgFunction() {
        @Override
        public LuaValue call(LuaValue table, LuaValue key) {
            Card card = (Card) table.touserdata();
            LuaValue ret;
            switch (key.tojstring()) {
            case STATIC_FIELD_WIDTH:
                // WIDTH is 500.0 and HEIGHT is 726.0, returned as Lua numbers.
                ret = LuaValue.valueOf(500.0);
                break;
            case STATIC_FIELD_HEIGHT:
                ret = LuaValue.valueOf(726.0);
                break;
            case METHOD_WITH_ROTATION:
                // One shared function object is returned per method. Scripts call it with colon
                // syntax, so the card arrives as the first argument.
                ret = withRotation;
                break;
            case METHOD_FACE_DOWN:
                ret = faceDown;
                break;
            case METHOD_FACE_UP:
                ret = faceUp;
                break;
            case METHOD_WITH_OFFSET:
                ret = withOffset;
                break;
            case METHOD_HELP:
                ret = LuaJHelp.help(LuaJCard.class);
                break;
            // A lookup of the key "__eq" yields LuaUtils.userdata_reference_equality.
            case "__eq":
                ret = LuaUtils.userdata_reference_equality;
                break;
            default:
                // Unknown keys yield nil.
                ret = NIL;
            }
            return ret;
        }
    };

    private static final LuaTable metatable;
    private static final LuaValue prototype;
    private static final org.luaj.vm2.lib.TwoArgFunction withRotation;
    private static final org.luaj.vm2.lib.ThreeArgFunction withOffset;
    private static final org.luaj.vm2.lib.OneArgFunction faceDown;
    private static final org.luaj.vm2.lib.OneArgFunction faceUp;

    static {
        metatable = LuaTable.tableOf();
        metatable.set(LuaValue.INDEX, index);
        // Because __metatable is false, getmetatable called from Lua returns false instead of this
        // table.
        metatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        metatable.set(LuaValue.NEWINDEX, LuaValue.FALSE);
        // The prototype wraps null, so it can serve the constants and help but holds no card.
        prototype = LuaValue.userdataOf(null);
        prototype.setmetatable(metatable);

        withRotation = new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue table, LuaValue rotationValue) {
                // checkuserdata raises a Lua error unless the receiver wraps a Card. The rotation
                // is truncated by toint, so 90.5 becomes 90.
                Card card = (Card) table.checkuserdata(Card.class);
                Card newCard = card.withRotation(rotationValue.toint());
                return toLuaValue.apply(newCard);
            }
        };

        withOffset = new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue table, LuaValue offsetX, LuaValue offsetY) {
                Card card = (Card) table.checkuserdata(Card.class);
                // Both offsets are truncated to ints before being applied.
                Card newCard = card.withOffset(offsetX.toint(), offsetY.toint());
                return toLuaValue.apply(newCard);
            }
        };

        faceDown = new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue table) {
                Card card = (Card) table.checkuserdata(Card.class);
                // Cards.faceDown decides whether a new card is needed; the result is rewrapped
                // either way.
                Card newCard = Cards.faceDown(card);
                return toLuaValue.apply(newCard);
            }
        };

        faceUp = new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue table) {
                Card card = (Card) table.checkuserdata(Card.class);
                Card newCard = Cards.faceUp(card);
                return toLuaValue.apply(newCard);
            }
        };
    }

    /**
     * Unlike ActionInfo, this overwrites the global and registers help on every call that has a
     * non-null Globals.
     */
    static LuaValue prototype(Globals globals) {
        if (globals != null) {
            globals.set(GLOBAL_CLASS_NAME, prototype);
            LuaJHelp.register(LuaJCard.class);
        }
        return prototype;
    }

    /**
     * Hands out the same metatable that toLuaValue attaches, so other code can build Card userdata
     * that behave the same way.
     */
    static LuaTable getMetatable() {
        return metatable;
    }
}
