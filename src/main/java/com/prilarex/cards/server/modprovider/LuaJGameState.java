/*
 * Lets a Lua script define game states that the Java game framework drives. Scripts get a
 * GameState prototype whose shared metatable supplies no-op default hooks and the extend, new and
 * subscribe_event functions. extend stamps a class name onto a subclass table, and new wraps a
 * fresh LuaJGameState in a userdata whose metatable routes reads to game, state, resources,
 * message_provider or the class prototype. The lifecycle overrides call the matching Lua methods
 * and log Lua errors, and enter rebuilds the transient Lua handles after deserialization because
 * only the name and the state map are persisted. The message-provider methods forward to a
 * script-assigned delegate table.
 */
package com.prilarex.cards.server.modprovider;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.CardActions;
import com.prilarex.cards.api.events.GameChangedEvent;
import com.prilarex.cards.api.games.GameMessageProvider;
import com.prilarex.cards.api.games.GameMessageProviders;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;
import com.prilarex.cards.impl.games.AbstractGame;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.owasp.encoder.Encode;

/**
 * Each object pairs this Java state with a userdata handle that Lua code receives as self, so
 * state lookups from Lua go through instanceMetatable and lifecycle calls from Java go through
 * that handle.
 */
@SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
public class LuaJGameState extends AbstractGameState<LuaJGame> implements GameMessageProvider {
    private static final long serialVersionUID = 1L;
    /**
     * Shared by the GameState prototype and every table returned by extend; its __index supplies
     * defaults only for keys the table itself lacks, so a subclass that defines enter or
     * get_actions shadows the no-op.
     */
    private static final LuaTable metatable;
    /**
     * Makes the Java state map look like a Lua table: reads wrap the stored value for Lua, and
     * writes unwrap the Lua value before storing it.
     */
    private static final LuaTable stateMetatable;
    /**
     * Metatable of the userdata that wraps each LuaJGameState; the userdata has no fields of its
     * own, so every read and write passes through these handlers.
     */
    private static final LuaTable instanceMetatable;
    @GlobalHelp("Prototype for game states")
    private static final String GLOBAL_CLASS_NAME = "GameState";
    @MethodHelp(isMethodCall = true, isStatic = true, value = "Reserved")
    private static final String METHOD_NEW = "new";

    @MethodHelp(isMethodCall = true,
            value = "Called by the framework on entering the state.",
            args = "game",
            argDescriptions = "The Game instance",
            description = "This method is called on entering a state, and also after deserializing from persisted state. Implementations of this method must be idempotent.")
    private static final String METHOD_ENTER = "enter";

    @MethodHelp(isMethodCall = true,
            value = "Called by the framework on exiting the state.",
            args = "game",
            argDescriptions = "The Game instance")
    private static final String METHOD_EXIT = "exit";

    @MethodHelp(isMethodCall = true,
            value = "Implement this to return the available actions for the player",
            args = "player",
            argDescriptions="The player that can perform the actions",
            returns = "List of ActionInfo instances",
            returnType = "List<ActionInfo>")
    private static final String METHOD_GET_ACTIONS = "get_actions";

    @MethodHelp(isMethodCall = true,
            value = "Implement this to return instances of Action in response to a player invoking an action.",
            args = "player, name, params",
            argDescriptions = {"The player invoking the action", "Name of the action", "Table of param name key to param value list"},
            returns = "Instance of Action to be performed",
            returnType = "Action"
            )
    private static final String METHOD_CREATE_ACTION = "create_action";

    @MethodHelp(isMethodCall = true, value = "Help on this object")
    private static final String METHOD_HELP = "help";

    @MethodHelp(isMethodCall = true,
            value = "Implement this to provide contextual help.",
            args = "player",
            argDescriptions = "The player requesting the contextual help.",
            returns = "The contextual help. Basic HTML tags can be used.")
    private static final String METHOD_GET_WHAT_NEXT = "get_what_next";

    @MethodHelp(isMethodCall = true,
            value = "Called by the framework once only to invoke any AI player actions or system operations.",
            args = "game",
            argDescriptions = "The Game instance")
    private static final String METHOD_DO_AI_ACTIONS = "do_ai_actions";

    @MethodHelp(isMethodCall = true,
            isStatic = true,
            value = "Use this to register a subclass of GameState",
            returns = "The subclass prototype",
            args = "self, class_name, initialiser",
            argDescriptions = {"The GameState class prototype",
            "Name of the subclass. This must be a resolvable name in the global namespace.",
            "Table containing initial data"}
            )
    private static final String METHOD_EXTEND = "extend";

    @MethodHelp(isMethodCall = true,
            value = "Subscribe to an event",
            args = "event_type, delegate",
            argDescriptions = {"One of the event type constants", "Delegate to receive the event"})
    private static final String METHOD_SUBSCRIBE_EVENT = "subscribe_event";


    @FieldHelp(value = "The current Game instance", type = "Game")
    private static final String FIELD_GAME = "game";
    /**
     * Set by extend and read by the constructor as the state's name; after deserialization enter
     * finds the prototype again by looking this name up in the globals.
     */
    private static final String STATIC_FIELD_CLASS_NAME = "class_name";

    @FieldHelp(value = "Store all persistable state in this table",
    description = "All non-transient state must be stored in this table. The game may be persisted at any time.")
    private static final String FIELD_STATE = "state";
    @FieldHelp(value = "Convenience for self.game.game_provider.resources", type = "Resources")
    private static final String FIELD_RESOURCES = "resources";
    @FieldHelp(value = "Set this to a message provider delegate", description =
                                        "To display a detailed message to clients, set this to a table with the following three functions as fields:\n" +
                                        "<dl><dt>get_message</dt>" +
                                            "<dd> = <code>function(message_id, player)</code>\n" +
                                            "<table class='argdefs'>" +
                                                "<tr><td>message_id</td><td>UUID of the message</td></tr>" +
                                                "<tr><td>player</td><td>Player seeing the message</td></tr>" +
                                            "</table>" +
                                            "Returns: table of {\n" +
                                            "<dl><dt>html_body</dt>" +
                                                "<dd>Function that returns a an HTML body with the message contents.</dd>" +
                                                "<dt>title</dt><dd>Title of the message</dd>" +
                                                "<dt>supported_actions</dt><dd>Bitwise or of Actions supported by the message. If no actions are specified it is assumed that the message is a form responsible for submitting its own actions.</dd>" +
                                            "</dl>" +
                                            "}\n" +
                                            "Only a subset of HTML is supported." +
                                            "</dd>" +
                                        "<dt>get_messages</dt><dd>" +
                                            "<code> = function(player)</code>\n" +
                                            "<table class='argdefs'>" +
                                                "<tr><td>player</td><td>player that should see messages</td></tr>" +
                                            "</table>" +
                                            "Returns: list of message UUIDs" +
                                        "</dd>" +
                                        "<dt>perform_action</dt>" +
                                            "<dd><code> = function(player, message_id, action, parameters)</code>" +
                                            "<table class='argdefs'>" +
                                                "<tr><td>player</td><td>player performing the message action</td></tr>" +
                                                "<tr><td>message_id</td><td>id of the message from which the action is sent</td></tr>" +
                                                "<tr><td>action</td><td>the action performed or 0 if not specified</td></tr>" +
                                                "<tr><td>parameters</td><td>table of param name to list of param values</td></tr>" +
                                            "</table></dd>" +
                                        "</dl>"
                                    )
    private static final String FIELD_MESSAGE_PROVIDER = "message_provider";

    @FieldHelp(value = "Message ID constant for the end-of-game message", description = "This message is not displayed except as part of the end-of-game screen", isStatic = true)
    private static final String STATIC_FIELD_VICTORY_MESSAGE_ID = "VICTORY_MESSAGE_ID";
    /**
     * Assigned only in enter, so the error logging in the other methods expects enter to have run.
     */
    private transient LuaJGame game;
    /**
     * Keys are Lua keys converted to strings, and values are the unwrapped Java forms; this map
     * and the name are the only fields that survive serialization.
     */
    private final Map<String,Serializable> state = Maps.newHashMap();
    private final String name;
    /**
     * Null after deserialization until enter recreates it.
     */
    private transient LuaValue instance;
    /**
     * Filled by subscribe_event and emptied in exit once every entry has been unregistered from
     * the game's event bus, so subscriptions last only while the state is active.
     */
    private transient List<LuaJEvents.LuaJEventDelegate> eventDelegates;
    /**
     * NIL means no provider: getMessage then returns null, getMessages returns an empty list, and
     * performMessageAction does nothing.
     */
    private transient LuaValue messageProviderDelegate = LuaValue.NIL;
    /**
     * Fallback for instance reads that match no built-in field; this is how script-defined methods
     * are found on an instance.
     */
    private transient LuaValue classPrototype;

    static {
        metatable = LuaTable.tableOf();
        metatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        // Because extend ignores its self argument, every subclass gets this metatable directly
        // and falls back on these defaults rather than on an intermediate subclass.
        metatable.set(LuaValue.INDEX, new TwoArgFunction(){

            @Override
            public LuaValue call(LuaValue self, LuaValue key) {
                LuaValue value;
                switch (key.tojstring()) {
                    case STATIC_FIELD_VICTORY_MESSAGE_ID:
                        // Exposed to Lua as the UUID's string form, matching the string message
                        // ids that the message delegate exchanges.
                        value = valueOf(GameMessageDTO.VICTORY_MESSAGE_ID.toString());
                        break;
                    // These hooks default to a do-nothing function so a subclass defines only the
                    // ones it needs; get_what_next has no default, so an undefined one resolves to
                    // nil, calling it raises a LuaError, and getWhatNext logs it and returns null.
                    case "enter":
                    case "exit":
                    case "get_actions":
                    case "do_ai_actions":
                    case "create_action":
                        value = LuaUtils.EMPTY_FUNCTION;
                        break;
                    case "extend":
                        value = newSubclass;
                        break;
                    case "new":
                        value = newInstance;
                        break;
                    case "subscribe_event":
                        value = subscribeEvent;
                        break;
                    case "help":
                        value = LuaJHelp.help(LuaJGameState.class);
                        break;
                    default:
                        value = NIL;
                }
                return value;
            }
        });

        stateMetatable = LuaTable.tableOf();
        stateMetatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        stateMetatable.set(LuaValue.INDEX, new TwoArgFunction(){
            @Override
            public LuaValue call(LuaValue self, LuaValue key)
            {
                // self is the userdata created over the state map by the instance __index handler;
                // checkuserdata raises a LuaError for anything else.
                Map<String,Serializable> stateMap = (Map<String, Serializable>) self.checkuserdata(Map.class);
                Serializable value = stateMap.get(key.tojstring());
                return LuaJWrapperFactory.instance().wrap(value);
            }
        });
        stateMetatable.set(LuaValue.NEWINDEX, new ThreeArgFunction(){
            @Override
            public LuaValue call(LuaValue self, LuaValue key, LuaValue value)
            {
                if (key.isnil()) {
                    throw new LuaError("Attempt to store object with nil key");
                }
                Map<String,Serializable> stateMap = (Map<String, Serializable>) self.checkuserdata(Map.class);
                // Assigning nil deletes the entry, as with a Lua table, so reading that key
                // afterwards finds nothing in the map.
                if (value.isnil()) {
                    stateMap.remove(key.tojstring());
                } else {
                    // The cast throws ClassCastException if the unwrapped value is not
                    // Serializable, so only persistable values reach the map.
                    Serializable unwrappedValue = (Serializable) LuaJWrapperFactory.instance().unwrap(value);
                    stateMap.put(key.tojstring(), unwrappedValue);
                }
                return NIL;
            }
        });

        instanceMetatable = LuaTable.tableOf();
        // Setting __metatable to false keeps scripts from reading or replacing this metatable.
        instanceMetatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        instanceMetatable.set(LuaValue.INDEX, new TwoArgFunction(){
            @Override
            public LuaValue call(LuaValue instanceSelf, LuaValue key) {
                LuaValue instance;
                LuaJGameState self;
                switch (key.tojstring()) {
                    // game, resources and message_provider are answered from Java fields instead
                    // of the prototype, so a subclass cannot shadow them.
                    case FIELD_GAME:
                        instance = ((LuaJGameState)instanceSelf.checkuserdata(LuaJGameState.class)).game.getInstance();
                        break;
                    case FIELD_STATE:
                        self = (LuaJGameState) instanceSelf.checkuserdata(LuaJGameState.class);
                        // A new userdata over the same live map is built on every read, so
                        // self.state.score = 3 writes straight into the persisted map.
                        instance = userdataOf(self.state).setmetatable(stateMetatable);
                        break;
                    case FIELD_RESOURCES:
                        self = (LuaJGameState) instanceSelf.checkuserdata(LuaJGameState.class);
                        instance = LuaJResources.newInstance(self.game.getProvider().getResources());
                        break;
                    case FIELD_MESSAGE_PROVIDER:
                        self = (LuaJGameState) instanceSelf.checkuserdata(LuaJGameState.class);
                        instance = self.messageProviderDelegate;
                        break;
                    // Script methods such as enter or get_actions are resolved here, from the
                    // prototype (or its metatable defaults), and Lua's method-call syntax then
                    // passes the instance as self.
                    default:
                        self = (LuaJGameState) instanceSelf.checkuserdata(LuaJGameState.class);
                        instance = self.classPrototype.get(key);
                        break;
                }
                return instance;
            }
        });
        // Only message_provider can be assigned; writes to any other key are dropped without
        // error, so scripts must keep their data in self.state.
        instanceMetatable.set(LuaValue.NEWINDEX, new ThreeArgFunction(){
            @Override
            public LuaValue call(LuaValue self, LuaValue key, LuaValue newValue) {
                LuaJGameState jinstance = (LuaJGameState) self.touserdata();
                switch (key.tojstring()) {
                    case FIELD_MESSAGE_PROVIDER:
                        jinstance.messageProviderDelegate = newValue;
                        break;
                }
                return NIL;
            }
        });
    }

    @SuppressFBWarnings(value = "HE_INHERITS_EQUALS_USE_HASHCODE")
    private static final ThreeArgFunction newSubclass = new ThreeArgFunction(){
        @Override
        public LuaValue call(LuaValue self, LuaValue name, LuaValue o)
        {
            if (!o.istable()) {
                o = tableOf();
            }
            o.set(STATIC_FIELD_CLASS_NAME, name);
            o.setmetatable(metatable);
            return o;
        }
    };

    @SuppressFBWarnings(value = "HE_INHERITS_EQUALS_USE_HASHCODE")
    private static final TwoArgFunction newInstance = new TwoArgFunction(){
        @Override
        public LuaValue call(LuaValue superclass, LuaValue o)
        {
            if (!o.istable() && !o.isuserdata(Map.class)) {
                o = tableOf();
            }
            LuaJGameState state = new LuaJGameState(superclass, o);
            return state.instance;
        }
    };

    /**
     * self must be a state instance and delegate a function, or a LuaError is raised; the delegate
     * is recorded so exit can unregister it.
     */
    private static final ThreeArgFunction subscribeEvent = new ThreeArgFunction() {
        @Override
        public LuaValue call(LuaValue self, LuaValue eventType, LuaValue delegate) {
            LuaJGameState state = (LuaJGameState) self.checkuserdata(LuaJGameState.class);
            LuaJEvents.LuaJEventDelegate eventDelegate = LuaJEvents.newDelegate(eventType, delegate.checkfunction());
            state.game.getEventBus().register(eventDelegate);
            state.eventDelegates.add(eventDelegate);
            return NIL;
        }
    };

    /**
     * Copies the initial data: a Map userdata's entries are shallow-copied, and a Lua table is
     * walked with next, turning each key into a string, so {score = 3} stores key "score" and a
     * list entry at index 1 stores key "1".
     */
    public LuaJGameState(LuaValue classPrototype, LuaValue initialData) {
        this.name = classPrototype.get(STATIC_FIELD_CLASS_NAME).tojstring();
        this.instance = LuaValue.userdataOf(this, instanceMetatable);
        this.classPrototype = classPrototype;
        if (initialData.isuserdata(Map.class)) {
            Map<String,Serializable> srcMap = (Map) initialData.touserdata(Map.class);
            state.putAll(srcMap);
        } else if (initialData.istable()) {
            LuaTable srcTable = initialData.checktable();
            // next(nil) returns the first key/value pair, and the loop ends when next yields a nil
            // key after the last one.
            Varargs i = srcTable.next(LuaValue.NIL);
            while (!i.arg1().isnil()) {
                state.put(i.arg1().tojstring(), (Serializable) LuaJWrapperFactory.instance().unwrap(i.arg(2)));
                i = srcTable.next(i.arg1());
            }
        }
    }

    /**
     * Idempotent: the GameState global is created and its help registered only when the global is
     * nil; otherwise the existing table is returned unchanged.
     */
    static LuaTable prototype(Globals globals) {
        LuaTable prototype = globals.get(GLOBAL_CLASS_NAME).opttable(null);
        if (prototype == null) {
            prototype = LuaValue.tableOf();
            prototype.setmetatable(metatable);
            globals.set(GLOBAL_CLASS_NAME, prototype);
            LuaJHelp.register(LuaJGameState.class);
        }
        return prototype;
    }

    /**
     * Raises a LuaError if the value is not the userdata of a game state.
     */
    public static LuaJGameState getState(LuaValue value) throws LuaError {
        return (LuaJGameState) value.checkuserdata(LuaJGameState.class);
    }

    /**
     * The event-delegate list and game are set before the script's enter runs, so the script can
     * call subscribe_event and read self.game from inside enter.
     */
    @Override
    protected void enter(LuaJGame game) throws OperationRejectedException {
        super.enter(game);
        eventDelegates = Lists.newArrayList();
        this.game = game;
        try {
            // Transient fields are lost after deserialization and must be rebuilt
            if (instance == null) {
                instance = LuaValue.userdataOf(this, instanceMetatable);
                messageProviderDelegate = LuaValue.NIL;
                // The prototype is recovered by global name, so the class name given to extend
                // must resolve in the globals.
                classPrototype = game.getGlobals().get(name);
            }
            instance.method(METHOD_ENTER, game.getInstance());
        } catch (LuaError e) {
            game.logLuaError(e);
            // A script error whose cause is OperationRejectedException rethrows that checked
            // exception so the framework sees a rejection; any other LuaError is rethrown as is
            // after logging.
            Throwables.propagateIfInstanceOf(e.getCause(), OperationRejectedException.class);
            throw e;
        }
    }


    /**
     * The script's exit runs first, and the event delegates are unregistered and super.exit called
     * only when it returns normally.
     */
    @Override
    protected void exit(LuaJGame game) throws OperationRejectedException {
        try {
            instance.method(METHOD_EXIT, game.getInstance());
        } catch (LuaError e) {
            game.logLuaError(e);
            Throwables.propagateIfInstanceOf(e.getCause(), OperationRejectedException.class);
            throw e;
        }
        for (LuaJEvents.LuaJEventDelegate delegate : eventDelegates) {
            game.getEventBus().unregister(delegate);
        }
        eventDelegates.clear();
        super.exit(game);
    }

    /**
     * The framework work in super.doAIActions runs before the script's do_ai_actions hook.
     */
    @Override
    protected void doAIActions(LuaJGame game) throws OperationException {
        super.doAIActions(game);
        try {
            instance.method(METHOD_DO_AI_ACTIONS, game.getInstance());
        } catch (LuaError e) {
            game.logLuaError(e);
            Throwables.propagateIfInstanceOf(e.getCause(), OperationRejectedException.class);
            throw e;
        }
    }

    /**
     * Delegates to the package-level overload, passing null for globals.
     */
    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        return getActions(null, player);
    }

    /**
     * Returns null when the script returns nil or raises a LuaError; otherwise the text is
     * sanitized by the game context before being styled.
     */
    @Override
    public String getWhatNext(Player player) {
        try {
            LuaValue luaWhatNext = instance.method(METHOD_GET_WHAT_NEXT, LuaJPlayer.newInstance(player));
            if (!luaWhatNext.isnil()) {
                String whatNext = luaWhatNext.tojstring();
                return AbstractGame.htmlAndStylify(game.getContext().sanitizeWhatNextHtml(whatNext));
            }
        } catch (LuaError e) {
            game.logLuaError(e);
        }
        return null;
    }

    /**
     * The action name comes from params through CardActions.getName; a nil result from
     * create_action becomes an IllegalArgumentException, and a LuaError is logged and rethrown
     * rather than swallowed as in getActions.
     */
    CardAction createAction(LuaJGame game, Player player, Map<String, List<String>> params) {
        try {
            LuaValue luaPlayer = LuaJPlayer.newInstance(player);
            LuaValue luaName = LuaValue.valueOf(CardActions.getName(params));
            LuaTable luaParams = wrapParams(params);
            LuaValue[] args = new LuaValue[] { luaPlayer, luaName, luaParams };
            // invokemethod passes the instance as self ahead of the player, the name and the
            // params table.
            LuaValue action = instance.invokemethod(METHOD_CREATE_ACTION, args).arg1();
            if (action.isnil()) {
                throw new IllegalArgumentException("Unsupported action");
            }
            return LuaUtils.unwrapUserData(CardAction.class).apply(action);
        } catch (LuaError e) {
            game.logLuaError(e);
            throw e;
        }
    }

    /**
     * Turns each value list into a 1-based Lua list, so {"card": ["a", "b"]} becomes params.card =
     * {"a", "b"} with params.card[1] == "a".
     */
    private static LuaTable wrapParams(Map<String, List<String>> params) {
        LuaTable luaParams = LuaTable.tableOf();
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            LuaValue[] values = new LuaValue[entry.getValue().size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = LuaValue.valueOf(entry.getValue().get(i));
            }
            luaParams.set(entry.getKey(), LuaValue.listOf(values));
        }
        return luaParams;
    }

    /**
     * Same conversion as wrapParams, for the array-valued request parameters used by
     * performMessageAction.
     */
    private static LuaTable wrapParamArrays(Map<String,String[]> params) {
        LuaTable luaParams = LuaTable.tableOf();
        for (Map.Entry<String, String[]> entry : params.entrySet()) {
            LuaValue[] values = new LuaValue[entry.getValue().length];
            for (int i = 0; i < values.length; i++) {
                values[i] = LuaValue.valueOf(entry.getValue()[i]);
            }
            luaParams.set(entry.getKey(), LuaValue.listOf(values));
        }
        return luaParams;
    }

    LuaValue getInstance() {
        return instance;
    }

    /**
     * A nil result or any LuaError yields an empty list; otherwise each table entry is unwrapped
     * to a CardActionInfo, without keeping Lua order since the iterable is unordered.
     */
    List<? extends CardActionInfo> getActions(Globals globals, Player player) {
        try {
            LuaTable actions = instance.method(METHOD_GET_ACTIONS, LuaJPlayer.newInstance(player)).opttable(null);
            if (actions != null) {
                return ImmutableList.copyOf(Iterables.transform(LuaUtils.asUnorderedIterable(actions),
                        LuaUtils.unwrapUserData(CardActionInfo.class)));
            }
        } catch (LuaError e) {
            game.logLuaError(e);
        }
        return Collections.emptyList();
    }

    public String getName() {
        return name;
    }

    @Override
    public GameMessageDTO getMessage(UUID messageId, Player player, boolean mediaTypeHtml) {
        if (!messageProviderDelegate.isnil()) {
            try {
                LuaValue luaMessage = messageProviderDelegate.method("get_message", LuaValue.valueOf(messageId.toString()), LuaJPlayer.newInstance(player));
                if (!luaMessage.isnil()) {
                    GameMessageDTO dto = new GameMessageDTO();
                    dto.setId(messageId);
                    String htmlBody = luaMessage.get("html_body").tojstring();
                    String html = String.format("<!DOCTYPE html><html>%s<body>%s</body></html>",
                            generateHeader(luaMessage.get("title")),
                            game.getContext().sanitizeGameMessageHtml(htmlBody));
                    dto.setHtmlMessage(html);

                    // toint gives 0 for a missing supported_actions, the case the field help
                    // describes as a form that submits its own actions.
                    dto.setSupportedActions(luaMessage.get("supported_actions").toint());
                    return dto;
                }
            } catch (LuaError e) {
                game.logLuaError(e);
            }
        }
        return null;
    }

    /**
     * A nil title leaves out the title element; %n expands to the platform line separator.
     */
    private static String generateHeader(LuaValue title) {
        return String.format("<head>%n" +
                        "%s%n" +
                        "        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">%n" +
                        "        <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">%n" +
                        "        <link rel=\"stylesheet\" type=\"text/css\" href=\"/css/victoryDialog.css\">%n" +
                        "    </head>",
                title.isnil() ? "" : String.format("<title>%s</title>", Encode.forHtmlContent(title.tojstring())));
    }

    /**
     * A nil result counts as no messages; a LuaError part-way through returns the ids added so
     * far, while a string that is not a UUID makes UUID.fromString throw IllegalArgumentException,
     * which is not caught here.
     */
    @Override
    public List<UUID> getMessages(Player player) {
        ImmutableList.Builder<UUID> builder = ImmutableList.builder();
        if (!messageProviderDelegate.isnil()) {
            try {
                LuaValue luaMessages = messageProviderDelegate.method("get_messages", LuaJPlayer.newInstance(player));
                if (luaMessages.isnil()) {
                    luaMessages = LuaValue.tableOf();
                }
                for (LuaValue luaMessageId : LuaUtils.asIterable(luaMessages)) {
                    builder.add(UUID.fromString(luaMessageId.tojstring()));
                }
            } catch (LuaError e) {
                game.logLuaError(e);
            }
        }
        return builder.build();
    }

    @Override
    public void performMessageAction(UUID playerId, UUID messageId, Map<String, String[]> parameters) throws OperationRejectedException {
        if (!messageProviderDelegate.isnil()) {
            Player player = game.getPlayer(playerId);
            // The action argument is extracted from the parameters by
            // GameMessageProviders.getAction, and the full parameter map is also passed as a table
            // of lists.
            LuaValue[] args = new LuaValue[] {LuaJPlayer.newInstance(player), LuaValue.valueOf(messageId.toString()), LuaValue.valueOf(GameMessageProviders.getAction(parameters)),
                    wrapParamArrays(parameters)};
            try {
                Set<UUID> oldMsgs = ImmutableSet.copyOf(getMessages(player));
                messageProviderDelegate.invokemethod("perform_action", args);
                Set<UUID> newMsgs = ImmutableSet.copyOf(getMessages(player));
                if (!oldMsgs.equals(newMsgs)) {
                    game.getEventBus().post(new GameChangedEvent());
                }
            } catch (LuaError e) {
                game.logLuaError(e);
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Returns the live map, so changes made by the caller show up in the persisted state.
     */
    Map<String, Serializable> getState() {
        return state;
    }
}
