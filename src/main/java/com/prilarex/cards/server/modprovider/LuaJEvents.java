/*
 * Connects bus events to Lua handler functions. Each event kind has a delegate class with its own
 * metatable, whose __index function exposes that event's fields. delegateMap maps each metatable
 * to its delegate class, so newDelegate can choose a class from the prototype global a script
 * passes. Once a delegate is subscribed to an EventBus, its @Subscribe method wraps each event in
 * userdata with the matching metatable and calls the Lua function. prototype(Globals) publishes
 * both prototypes, so the same metatable serves as the key in newDelegate and as the field
 * accessor for delivered events.
 */
package com.prilarex.cards.server.modprovider;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.events.PlayerBroadcastMessageEvent;
import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.GlobalHelp;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class LuaJEvents {
    /**
     * Keys are the metatable objects themselves. ImmutableMap rejects a duplicate key at build
     * time, so the two metatables must be distinct objects. Building this map triggers static
     * initialisation of both delegate classes.
     */
    private static final Map<LuaTable, Class<? extends LuaJEventDelegate>> delegateMap =
            new ImmutableMap.Builder<LuaTable, Class<? extends LuaJEventDelegate>>()
            .put(LuaJPileChangedEventDelegate.eventMetatable, LuaJPileChangedEventDelegate.class)
            .put(LuaJPlayerBroadcastMessageEventDelegate.eventMetatable, LuaJPlayerBroadcastMessageEventDelegate.class)
            .build();
    
    static abstract class LuaJEventDelegate {
        private final LuaFunction function;

        public LuaJEventDelegate(LuaFunction function) {
            this.function = function;
        }

        /**
         * A new userdata wraps each event. Only LuaError is caught and logged at INFO; any other
         * exception from the handler propagates to the caller of the subscriber method.
         */
        void dispatchEventToMetatable(Object event, LuaTable metatable) {
            try {
                function.call(LuaValue.userdataOf(event, metatable));
            } catch (LuaError e) {
                Logger.getLogger(LuaJEvents.class.getName()).log(Level.INFO, "Caught lua exception in event handler", e);
            }
        }
    }

    static class LuaJPlayerBroadcastMessageEventDelegate extends LuaJEventDelegate {
        @GlobalHelp("Prototype for message broadcast events")
        static final String GLOBAL_CLASS_NAME = "PlayerBroadcastMessageEvent";

        @FieldHelp(value = "The player that sent the message, or nil if it was a system message", type = "Player")
        private static final String FIELD_SOURCE_PLAYER = "source_player";
        @FieldHelp(value = "The message that was sent")
        private static final String FIELD_MESSAGE = "message";
        static final LuaTable eventMetatable = LuaTable.tableOf();

        static {
            eventMetatable.set(LuaValue.METATABLE, LuaValue.FALSE);
            eventMetatable.set(LuaValue.INDEX, new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue table, LuaValue key) {
                    PlayerBroadcastMessageEvent event = (PlayerBroadcastMessageEvent) table.touserdata();
                    LuaValue returnVal;
                    switch (key.tojstring()) {
                    case FIELD_SOURCE_PLAYER:
                        // The source player is converted by LuaJWrapperFactory rather than wrapped
                        // directly.
                        returnVal = LuaJWrapperFactory.instance().wrap(event.getSourcePlayer());
                        break;
                    case FIELD_MESSAGE:
                        returnVal = LuaValue.valueOf(event.getMessage());
                        break;
                    default:
                        // Unknown keys yield nil on this event, unlike PileChangedEvent, which
                        // raises an error.
                        returnVal = NIL;
                        break;
                    }
                    return returnVal;
                }
            });
        }

        public LuaJPlayerBroadcastMessageEventDelegate(LuaFunction function) {
            super(function);
        }

        @Subscribe
        public void onPlayerBroadcastMessageEvent(PlayerBroadcastMessageEvent e) {
            super.dispatchEventToMetatable(e, LuaJPlayerBroadcastMessageEventDelegate.eventMetatable);
        }
    }

    @SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
    static class LuaJPileChangedEventDelegate extends LuaJEventDelegate {
        @GlobalHelp("Prototype for pile change events")
        static final String GLOBAL_CLASS_NAME = "PileChangedEvent";
        @FieldHelp(value = "ID of the source pile")
        private static final String FIELD_SRC_ID = "src_id";
        @FieldHelp(value = "ID of the destination pile")
        private static final String FIELD_DEST_ID = "dest_id";
        @FieldHelp(value = "The type of change. Reserved for future use.")
        private static final String FIELD_CHANGE_TYPE = "change_type";
        @FieldHelp(value = "List of the cards inserted into the destination", type = "Card")
        private static final String FIELD_CARDS = "cards";
        @FieldHelp(value = "Index in the destination pile at which the cards are inserted.")
        private static final String FIELD_SRC_INDEX = "src_index";
        @FieldHelp(value = "Index in the source pile from which the cards are removed.")
        private static final String FIELD_DEST_INDEX = "dest_index";
        @FieldHelp(value = "True if the card order is reversed")
        private static final String FIELD_REVERSED = "is_reversed";
        @FieldHelp(value = "True if the change is an undo of a previous action")
        private static final String FIELD_UNDO = "is_undo";
        static final LuaTable eventMetatable = LuaTable.tableOf();
        static {
            eventMetatable.set(LuaValue.METATABLE, LuaValue.FALSE);
            eventMetatable.set(LuaValue.INDEX, new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue table, LuaValue key) {
                    PileChangedEvent e = (PileChangedEvent) table.touserdata();
                    LuaValue value;
                    switch(key.tojstring()) {
                    case FIELD_DEST_INDEX:
                        // One is added to each index, so a Java index of 0 appears to Lua as 1.
                        value = LuaValue.valueOf(e.getDestIndex() + 1);
                        break;
                    case FIELD_SRC_INDEX:
                        value = LuaValue.valueOf(e.getSrcIndex() + 1);
                        break;
                    case FIELD_CARDS:
                        // Each read builds a new value from getCards(), converting every card with
                        // LuaJCard.toLuaValue.
                        value = LuaUtils.copyOf(e.getCards(), LuaJCard.toLuaValue);
                        break;
                    case FIELD_DEST_ID:
                        // Pile ids are passed to Lua as their toString form.
                        value = LuaValue.valueOf(e.getDestId().toString());
                        break;
                    case FIELD_SRC_ID:
                        value = LuaValue.valueOf(e.getSrcId().toString());
                        break;
                    case FIELD_UNDO:
                        value = LuaValue.valueOf(e.isUndo());
                        break;
                    case FIELD_REVERSED:
                        value = LuaValue.valueOf(e.isReversed());
                        break;
                    case FIELD_CHANGE_TYPE:
                        // The change type is wrapped with no metatable, so scripts get an opaque
                        // value with no readable fields.
                        value = userdataOf(e.getChangeType());
                        break;
                    default:
                        // Any unknown key, including a misspelt field name, raises a Lua error.
                        throw new LuaError("No such key: " + key.tojstring());
                    }
                    return value;
                }
            });
        }

        public LuaJPileChangedEventDelegate(LuaFunction function) {
            super(function);
        }

        @Subscribe
        public void onPileChangedEvent(PileChangedEvent e) {
            super.dispatchEventToMetatable(e, LuaJPileChangedEventDelegate.eventMetatable);
        }
    }

    static LuaJEventDelegate newDelegate(LuaValue prototype, LuaFunction luaDelegate) {
        try {
            // getmetatable on the Java side returns the real metatable, not the hidden __metatable
            // value. If the prototype has no metatable, checktable raises a Lua error. A metatable
            // that is not in the map gives a null clazz, and the next line then throws
            // NullPointerException, which is not caught below.
            Class<? extends LuaJEventDelegate> clazz = delegateMap.get(prototype.getmetatable().checktable());
            // Each delegate class must keep a public constructor taking a LuaFunction, since it is
            // looked up by reflection.
            return clazz.getConstructor(LuaFunction.class).newInstance(luaDelegate);
        } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e) {
            // Reflection failures are rethrown as LuaError, so they reach the calling script as a
            // Lua error.
            throw new LuaError(e);
        }
    }

    static void prototype(Globals globals) {
        // The global names are string literals and must match the GLOBAL_CLASS_NAME constants used
        // by the help annotations. The prototypes wrap null, so they mainly act as keys for
        // newDelegate.
        globals.set("PileChangedEvent", LuaValue.userdataOf(null, LuaJPileChangedEventDelegate.eventMetatable));
        globals.set("PlayerBroadcastMessageEvent", LuaValue.userdataOf(null, LuaJPlayerBroadcastMessageEventDelegate.eventMetatable));
        LuaJHelp.register(LuaJPileChangedEventDelegate.class);
        LuaJHelp.register(LuaJPlayerBroadcastMessageEventDelegate.class);
    }
}
