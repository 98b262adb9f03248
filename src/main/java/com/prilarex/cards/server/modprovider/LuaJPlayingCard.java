/*
 * Exposes PlayingCard objects to Lua as userdata whose index answers suit and rank with wrapped
 * Suit and Rank values and passes every other key to LuaJCard.index, so the general card fields
 * and methods come from that bridge. prototype only registers the converter with
 * LuaJWrapperFactory and sets no global.
 */
package com.prilarex.cards.server.modprovider;

import com.google.common.base.Function;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.doclet.annotations.FieldHelp;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class LuaJPlayingCard {

    @FieldHelp(value = "Rank of the card", type = "Rank")
    private static final String FIELD_RANK = "rank";

    @FieldHelp(value = "Suit of the card", type = "Suit")
    private static final String FIELD_SUIT = "suit";

    private static final LuaTable metatable = LuaValue.tableOf();

    private static final TwoArgFunction index = new TwoArgFunction() {
        @Override
        public LuaValue call(LuaValue self, LuaValue key) {
            PlayingCard pc = (PlayingCard) self.touserdata();
            LuaValue value;
            switch (key.tojstring()) {
                case LuaJPlayingCard.FIELD_SUIT:
                    value = LuaJSuit.newInstance(pc.getSuit());
                    break;
                case LuaJPlayingCard.FIELD_RANK:
                    value = LuaJRank.newInstance(pc.getRank());
                    break;
                default:
                    // Delegating here means a key this class does not know is resolved by the card
                    // bridge instead of becoming nil directly.
                    value = LuaJCard.index.call(self, key);
            }
            return value;
        }
    };

    private static final Function<PlayingCard, LuaValue> newInstance;

    static {
        metatable.set(LuaValue.INDEX, index);
        metatable.set(LuaValue.METATABLE, LuaValue.FALSE);

        // Adapts the static newInstance to a Guava Function, the form registerPrototype takes.
        newInstance = new Function<PlayingCard, LuaValue>() {
            @Override
            public LuaValue apply(PlayingCard input) {
                return LuaJPlayingCard.newInstance(input);
            }
        };
    }

    /**
     * A null card becomes Lua nil.
     */
    static LuaValue newInstance(PlayingCard playingCard) {
        return playingCard == null ? LuaValue.NIL : LuaValue.userdataOf(playingCard).setmetatable(metatable);
    }

    static void prototype(Globals globals) {
        LuaJWrapperFactory.instance().registerPrototype(PlayingCard.class, newInstance);
    }
}
