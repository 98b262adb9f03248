/*
 * Exposes a server-side table pile to Lua mod scripts as LuaJ userdata governed by one shared
 * metatable. The prototype userdata wraps no pile and is published as the global TablePile;
 * indexing it yields policy and orientation constants, help text and the new constructor, which
 * builds a SimpleTablePile, wraps it in this view and remembers its Lua handle. Scripts read cards
 * by 1-based index and the pile id through the same metatable, and can assign offer_delegate,
 * which offerWithReason calls to approve or veto moves into the pile. toBacking normalises each
 * stored card to the pile's face policy and, unless untidy, to zero rotation and offset, while
 * postDeserialize rebuilds the transient Lua-side state after loading.
 */
package com.prilarex.cards.server.modprovider;

import com.google.common.base.Function;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.Hand;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.SimpleTablePile;
import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.utils.Pair;
import com.prilarex.utils.geometry.Points;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

public class LuaJTablePileView extends TablePileView
{
    @FieldHelp(isStatic = true, value = "The pile is oriented to the east")
    private static final String CONSTANT_PILE_ORIENTATION_EAST = "PILE_ORIENTATION_EAST";
    
    @FieldHelp(isStatic = true, value = "The pile is oriented to the north")
    private static final String CONSTANT_PILE_ORIENTATION_NORTH = "PILE_ORIENTATION_NORTH";
    
    @FieldHelp(isStatic = true, value = "The pile is a single card")
    private static final String CONSTANT_PILE_ORIENTATION_SINGLE_CARD = "PILE_ORIENTATION_SINGLE_CARD";
    
    @FieldHelp(isStatic = true, value = "The pile is oriented to the south")
    private static final String CONSTANT_PILE_ORIENTATION_SOUTH = "PILE_ORIENTATION_SOUTH";
    
    @FieldHelp(isStatic = true, value = "The pile is a vertical stack")
    private static final String CONSTANT_PILE_ORIENTATION_STACK = "PILE_ORIENTATION_STACK";
    
    @FieldHelp(isStatic = true, value = "The pile is oriented to the west")
    private static final String CONSTANT_PILE_ORIENTATION_WEST = "PILE_ORIENTATION_WEST";
    
    @FieldHelp(isStatic = true, value = "A constant representing nominal inter-pile spacing in arbitrary units")
    private static final String CONSTANT_PILE_SPACING = "PILE_SPACING";
    
    @FieldHelp(isStatic = true, value = "Cards in the pile can be face up or face down")
    private static final String CONSTANT_POLICY_EITHER = "POLICY_EITHER";
    
    @FieldHelp(isStatic = true, value = "Cards in the pile are always face down")
    private static final String CONSTANT_POLICY_FACE_DOWN = "POLICY_FACE_DOWN";
    
    @FieldHelp(isStatic = true, value = "Cards in the pile are always face up")
    private static final String CONSTANT_POLICY_FACE_UP = "POLICY_FACE_UP";
    
    @FieldHelp("Unique ID for the pile")
    private static final String FIELD_ID = "id";
    
    @FieldHelp("A delegate function that can veto any attempt to add cards to this pile.\n" +
            "Set this value to a function that will be invoked with the following table:\n" +
            "<table class='argdefs'>" +
            "<tr><td>source_pile</td><td>the source pile from which cards are being taken, or nil</td></tr>" +
            "<tr><td>source_index</td><td>the 1-based index in the source pile from which cards are being taken</td></tr>" +
            "<tr><td>dest_index</td><td>the 1-based index in this pile where the cards are being inserted</td></tr>" +
            "</table>" +
            "The function returns a list [<code>success</code>, <code>reason</code>] with a boolean " +
            "indicating if the add is permitted, and the reason string why the addition was rejected, if otherwise." +
            "The default rejects all attempts to modify the pile.")
    private static final String FIELD_OFFER_DELEGATE = "offer_delegate";
    
    @GlobalHelp("Represents a pile of cards on the table.")
    private static final String GLOBAL_CLASS_NAME = "TablePile";
    
    @MethodHelp(isMethodCall = true, value = "Help on this object")
    private static final String METHOD_HELP = "help";
    
    @MethodHelp(argDescriptions = "A table with the following key-value pairs:\n" +
            "<table class='argdefs'>" +
            "<tr><td>game</td><td>The current Game instance</td></tr>" +
            "<tr><td>name</td><td>Name of the pile</td></tr>" +
            "<tr><td>player</td><td>Player that owns the pile (optional)</td></tr>" +
            "<tr><td>policy</td><td>Policy value that describes whether the cards are face up or face down</td></tr>" +
            "<tr><td>x</td><td>X coordinate of the pile</td></tr>" +
            "<tr><td>y</td><td>Y coordinate of the pile</td></tr>" +
            "<tr><td>pile_orientation</td><td>Orientation of the pile</td></tr>" +
            "<tr><td>preferred_size</td><td>Hint as to the preferred number of cards in the pile</td></tr>" +
            "<tr><td>untidy</td><td>True if the rotation of the cards in the pile is not tidied.</td></tr>" +
            "</table>",
            isStatic = true,
            isMethodCall = true,
            args = "initial_values",
            value = "Create a new instance of a pile")
    private static final String METHOD_NEW = "new";
    
    /**
     * Returns the shared prototype; when globals is non-null it also binds it to the TablePile
     * global and registers this class's help annotations, while a null globals just hands the
     * prototype back with no side effects.
     */
    @SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
    static LuaValue prototype(Globals globals) {
        if (globals != null) {
            globals.set(GLOBAL_CLASS_NAME, prototype);
            LuaJHelp.register(LuaJTablePileView.class);
        }
        return prototype;
    }

    private static final long serialVersionUID = 1L;
    /**
     * Wraps null rather than a pile, so metamethods reached through the prototype see a null view;
     * the NEWINDEX handler checks for that and ignores assignments made to the prototype.
     */
    private static final LuaValue prototype = LuaValue.userdataOf(null);
    private static final LuaTable metatable = LuaValue.tableOf();
    static {
        // With __metatable set, Lua getmetatable on these userdata returns false instead of this
        // table, so scripts cannot reach the metamethods.
        metatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        metatable.set(LuaValue.NEWINDEX, new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue key, LuaValue value) {
                LuaJTablePileView tpv = (LuaJTablePileView) self.touserdata();
                // Only offer_delegate is writable; assignments to any other key are silently
                // dropped.
                switch (key.tojstring()) {
                    case FIELD_OFFER_DELEGATE:
                        if (tpv != null) {
                            // Assigning nil restores the default delegate; a non-nil value that is
                            // not a function makes optfunction raise a LuaError back into the
                            // script.
                            tpv.offerDelegate = value.optfunction(LuaUtils.EMPTY_FUNCTION);
                        }
                        break;
                }
                return NIL;
            }
        });
        metatable.set(LuaValue.LEN, new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue self) {
                LuaJTablePileView tpv = (LuaJTablePileView)self.touserdata();
                // Backs the Lua # operator with the pile's card count.
                return valueOf(tpv.size());
            }
        });
        metatable.set(LuaValue.EQ, LuaUtils.userdata_reference_equality);
        metatable.set(LuaValue.INDEX, new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue key) {
                LuaJTablePileView tpv = (LuaJTablePileView) self.touserdata();
                LuaValue value;
                // Integer keys are 1-based card positions: p[1] reads get(0), while p[0] or p[#p +
                // 1] give nil instead of throwing.
                if (key.isinttype()) {
                    int i = key.toint() - 1;
                    value = (i < 0 || i >= tpv.size()) ? NIL : LuaJCard.toLuaValue.apply(tpv.get(i));
                }
                else {
                    switch (key.tojstring()) {
                        case CONSTANT_POLICY_FACE_UP:
                            value = userdataOf(PileView.Policy.FACE_UP);
                            break;
                        case CONSTANT_POLICY_FACE_DOWN:
                            value = userdataOf(PileView.Policy.FACE_DOWN);
                            break;
                        case CONSTANT_POLICY_EITHER:
                            value = userdataOf(PileView.Policy.EITHER);
                            break;
                        case CONSTANT_PILE_SPACING:
                            // Spacing is returned as a plain number rather than userdata, so
                            // scripts can do arithmetic with it.
                            value = valueOf(100d);
                            break;
                        case CONSTANT_PILE_ORIENTATION_EAST:
                            value = userdataOf(PileOrientation.EAST);
                            break;
                        case CONSTANT_PILE_ORIENTATION_WEST:
                            value = userdataOf(PileOrientation.WEST);
                            break;
                        case CONSTANT_PILE_ORIENTATION_NORTH:
                            value = userdataOf(PileOrientation.NORTH);
                            break;
                        case CONSTANT_PILE_ORIENTATION_SOUTH:
                            value = userdataOf(PileOrientation.SOUTH);
                            break;
                        case CONSTANT_PILE_ORIENTATION_STACK:
                            value = userdataOf(PileOrientation.STACK);
                            break;
                        case CONSTANT_PILE_ORIENTATION_SINGLE_CARD:
                            value = userdataOf(PileOrientation.SINGLE_CARD);
                            break;
                        case METHOD_HELP:
                            value = LuaJHelp.help(LuaJTablePileView.class);
                            break;
                        case METHOD_NEW:
                            // newInstance is read here only when a script looks up new, by which
                            // time the static field declared below this block has been
                            // initialised; reading it directly in the static block would see null.
                            value = newInstance;
                            break;
                        case FIELD_ID:
                            value = valueOf(tpv.getId().toString());
                            break;
                        default:
                            value = NIL;
                            break;
                    }
                }
                return value;
            }
        });
        prototype.setmetatable(metatable);
    }

    private static final TwoArgFunction newInstance = new TwoArgFunction() {
        @Override
        public LuaValue call(LuaValue self, LuaValue args) {
            LuaTable initArgs = args.checktable();
            LuaTable luaGame = initArgs.get("game").checktable();
            LuaValue luaName = initArgs.get("name");
            LuaValue luaPlayer = initArgs.get("player");
            LuaValue luaPolicy = initArgs.get("policy");
            // Missing x or y default to 0, and untidy stays false unless the table sets it to a
            // true value.
            float x = (float)initArgs.get("x").optdouble(0.d);
            float y = (float)initArgs.get("y").optdouble(0.d);
            LuaValue luaPileOrientation = initArgs.get("pile_orientation");
            LuaValue luaSize = initArgs.get("preferred_size");
            boolean untidy = initArgs.get("untidy").toboolean();
            LuaJGame game = LuaUtils.getJObject(luaGame, LuaJGame.class);
            SimpleTablePile pile = new SimpleTablePile(game.getEventBus(), luaName.tojstring(),
                    (Player)luaPlayer.optuserdata(Player.class, null));
            // Policy falls back to EITHER and orientation to STACK when omitted; an absent player
            // gives a pile with a null owner.
            LuaJTablePileView tpv = new LuaJTablePileView(pile,
                    (PileView.Policy) luaPolicy.optuserdata(PileView.Policy.class, PileView.Policy.EITHER),
                    untidy,
                    game);
            tpv.setPos(Points.newPoint2D(x, y));
            tpv.setOrientation((PileOrientation) luaPileOrientation.optuserdata(PileOrientation.class, PileOrientation.STACK));
            // preferred_size is applied only when given, leaving the view's own default otherwise.
            if (!luaSize.isnil()) {
                tpv.setPreferredSize(luaSize.toint());
            }
            LuaValue newInstance = userdataOf(tpv);
            // The handle is stored so that later calls, such as offerWithReason on another pile,
            // pass this same userdata to Lua rather than a new wrapper.
            tpv.instance = newInstance;
            newInstance.setmetatable(metatable);
            return newInstance;
        }
    };
    
    /**
     * Maps a view to the Lua handle recorded by new or postDeserialize; it yields null for a view
     * built only through the Java constructor.
     */
    static final Function<LuaJTablePileView, LuaValue> getLuaInstance = new Function<LuaJTablePileView, LuaValue>() {
        @Override
        public LuaValue apply(LuaJTablePileView input) {
            return input.instance;
        }
    };
    
    /**
     * The transient fields are rebuilt by postDeserialize, whereas untidy is kept in the
     * serialized form.
     */
    private transient LuaValue instance;
    private final boolean untidy;
    private transient LuaFunction offerDelegate;
    private transient LuaJGame game;

    public LuaJTablePileView(TablePile pile, PileView.Policy policy, boolean untidy, LuaJGame game)
    {
        super(pile, policy);
        this.untidy = untidy;
        // The delegate stays LuaUtils.EMPTY_FUNCTION until a script assigns offer_delegate.
        offerDelegate = LuaUtils.EMPTY_FUNCTION;
        this.game = game;
    }

    @Override
    public void postDeserialize(DeserializationContext context) throws PostDeserializationException
    {
        super.postDeserialize(context);
        // A script's delegate is not serialized, so after loading the pile uses the default
        // delegate until a script assigns one again; the Lua handle is recreated with the shared
        // metatable.
        offerDelegate = LuaUtils.EMPTY_FUNCTION;
        game = (LuaJGame) context.getGame();
        instance = LuaValue.userdataOf(this, LuaJTablePileView.metatable);
    }

    LuaValue getLuaInstance() {
        return instance;
    }

    @Override
    public Pair<Boolean, String> offerWithReason(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex)
    {
        LuaTable args = LuaValue.tableOf();
        // The delegate receives one table holding the moving cards as Lua values, the source pile
        // handle and 1-based indexes.
        args.set("cards", LuaUtils.copyOf(cards, LuaJCard.toLuaValue));
        LuaValue luaPile;
        // Only hands and other Lua-backed table piles can be described to Lua; any other source is
        // refused with a null reason without calling the delegate.
        if (sourcePile instanceof Hand) {
            luaPile = LuaJHand.newInstance((Hand) sourcePile);
        }
        else if (sourcePile instanceof LuaJTablePileView) {
            luaPile = ((LuaJTablePileView) sourcePile).getLuaInstance();
        }
        else {
            return Pair.of(false, null);
        }
        args.set("source_pile", luaPile);
        // Java indexes are 0-based, so sourceIndex 0 and destIndex 3 reach Lua as 1 and 4.
        args.set("source_index", LuaValue.valueOf(sourceIndex + 1));
        args.set("dest_index", LuaValue.valueOf(destIndex + 1));
        LuaValue[] varargs = new LuaValue[]{args};
        Pair<Boolean, String> pair;
        try
        {
            Varargs returnValue = offerDelegate.invoke(varargs);
            // Results are read positionally: a delegate returning nothing or nil counts as a
            // refusal, and a nil second value gives a null reason.
            pair = Pair.of(returnValue.arg(1).optboolean(false), returnValue.arg(2).optjstring(null));
        }
        catch (LuaError e)
        {
            // A script error is logged through the game and becomes a refusal whose reason is the
            // error message, so a delegate that raises an error blocks the move instead of
            // propagating the error.
            game.logLuaError(e);
            pair = Pair.of(false, e.getMessage());
        }
        return pair;
    }

    @Override
    protected Card toBacking(Card card)
    {
        // EITHER keeps the card's face as given; the other two policies force it.
        if (policy == PileView.Policy.FACE_DOWN) {
            card = Cards.faceDown(card);
        }
        else if (policy == PileView.Policy.FACE_UP) {
            card = Cards.faceUp(card);
        }
        // Unless untidy, cards are squared up: a card arriving with rotation 15 and offset (3, 4)
        // is stored with rotation 0 and offset (0, 0).
        if (!untidy) {
            card = card.withRotation(0);
            if (card.getOffsetX() != 0 || card.getOffsetY() != 0) {
                card = card.withOffset(0, 0);
            }
        }
        return card;
    }
}
