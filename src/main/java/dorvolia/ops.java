/*
 * Builds the dorvolia.ops Lua library, a table of constructors that each take one table of named
 * arguments. Each constructor unwraps piles, players, cards, hands and the game from Lua values,
 * builds the matching game operation and returns it as userdata. The library is returned and also
 * stored under dorvolia.ops in the environment. Card positions arrive 1-based from Lua and are
 * shifted to the 0-based indexes the operation classes take. Inclusive end indexes pass through
 * unchanged as exclusive bounds, because the same number serves both.
 */
package dorvolia;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.games.CardAddOperation;
import com.prilarex.cards.api.games.CardExpression;
import com.prilarex.cards.api.games.CardRemoveOperation;
import com.prilarex.cards.api.games.CardRotateOperation;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Hand;
import com.prilarex.cards.api.games.PileAddOperation;
import com.prilarex.cards.api.games.PileRemoveOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.RevealHandOperation;
import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.TableView;
import com.prilarex.cards.server.modprovider.DealerChangeOperation;
import com.prilarex.cards.server.modprovider.LuaJGame;
import com.prilarex.cards.server.modprovider.LuaJHelp;
import com.prilarex.cards.server.modprovider.LuaJTable;
import com.prilarex.cards.server.modprovider.LuaUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.UUID;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

@SuppressFBWarnings({"NM_CLASS_NAMING_CONVENTION", "HE_INHERITS_EQUALS_USE_HASHCODE"})
public class ops
    extends TwoArgFunction
{
    // The MethodHelp text on each name constant documents the matching Lua function, and the
    // constant's value is the key that call stores that function under.
    @MethodHelp(isStatic = true, value = "Create an operation to transfer cards from one pile to another",
        argDescriptions = "Table with the following named arguments\n" +
            "dest_pile\tThe destination pile\n" +
            "dest_index\tIndex in the pile where the card is inserted. The bottom of the pile is index 1.\n" +
            "system\tTrue if the operation is a system operation\n" +
            "cards\t[optional]The cards to insert. If omitted the cards are inferred from the source.\n" +
            "card_expression\tTable with named parameters:\n" +
            "\tsource_pile\tThe source pile containing the cards to be moved\n" +
            "\tstart_index\tStart index in the source pile where cards are to be taken from\n" +
            "\tend_index\tEnd index (inclusive) in the source pile where the cards are to be taken from\n" +
            "\tflip\t[default = false] True if the cards are to be flipped during the operation.\n" +
            "\treverse\t[default = false] True if the order of cards is to be reversed during the operation",
        args="named_args")
    private static final String FUNC_NEW_CARD_TRANSFER_OPERATION = "new_card_transfer_operation";

    @MethodHelp(isStatic = true, value = "Create an operation to remove cards from play",
        argDescriptions = "Table with the following named arguments\n" +
            "source_pile\tThe source pile to remove cards from\n" +
            "start_index\tStart index in the pile to remove cards from. The bottom of the pile is index 1.\n" +
            "end_index\tEnd index (inclusive) to remove cards from.",
        args="named_args")
    private static final String FUNC_NEW_CARD_REMOVE_OPERATION = "new_card_remove_operation";

    @MethodHelp(isStatic = true, value = "Create an operation to bring cards into play",
        argDescriptions = "Table with the following named arguments\n" +
            "dest_pile\tThe destination pile\n" +
            "dest_index\tIndex in the pile where the card is inserted. The bottom of the pile is index 1.\n" +
            "is_face_down\t[default = false] True if the cards should be inserted face down.\n" +
            "reverse\t[default = false] True if the order of cards inserted should be reversed\n" +
            "cards\tList of cards to insert.",
        args = "named_args")
    private static final String FUNC_NEW_CARD_ADD_OPERATION = "new_card_add_operation";

    @MethodHelp(isStatic = true, value = "Create an operation to rotate a card in place",
        argDescriptions = "Table with the following named arguments\n" +
            "pile\tThe pile containing the cards to rotate\n" +
            "index\tThe index of the card to rotate\n" +
            "rotation\tThe relative rotation in degrees\n" +
            "system\tTrue if the operation is a system operation. Default is false.",
        args="named_args")
    private static final String FUNC_NEW_CARD_ROTATE_OPERATION = "new_card_rotate_operation";

    @MethodHelp(isStatic = true, value = "Create an operation to add a new pile",
        argDescriptions = "Table with the following named arguments\n" +
            "table\tThe table\n" +
            "pile\tThe pile to add\n" +
            "partnership\t[optional] Name of the partnership if a partnership pile\n" +
            "player\t[optional] Player if a player pile\n" +
            "system\tTrue if the operation is a system operation",
        args="named_args")
    private static final String FUNC_NEW_PILE_ADD_OPERATION = "new_pile_add_operation";

    @MethodHelp(isStatic = true, value = "Create an operation to remove a pile",
        argDescriptions = "Table with the following named arguments\n" +
            "table\tThe table\n" +
            "pile\tThe pile to remove\n" +
            "partnership\t[optional] Name of the partnership if a partnership pile\n" +
            "player\t[optional] Player if a player pile\n",
        args="named_args")
    private static final String FUNC_NEW_PILE_REMOVE_OPERATION = "new_pile_remove_operation";

    @MethodHelp(isStatic = true,
        value = "Create an operation to set the current dealer\n",
        argDescriptions = {"Table with the following named arguments\n" +
            "game\tThe current game\n" +
            "dealer\tThe new dealer"},
        args = "named_args")
    private static final String FUNC_NEW_DEALER_CHANGE_OPERATION = "new_dealer_change_operation";

    @MethodHelp(value = "Create an operation to reveal or hide the player's hand",
        argDescriptions = "Table with the following named arguments\n" +
            "hand\tThe player's hand\n" +
            "hide\tTrue to hide the hand, false to reveal it",
        args = "named_args"
    )
    private static final String FUNC_NEW_HAND_REVEAL_OPERATION = "new_hand_reveal_operation";

    @MethodHelp("Help on this object") private static final String FUNC_HELP = "help";

    // The value matches the namespace path that call publishes the library under.
    @GlobalHelp(value = "Utilities for creating game operations.", type = ops.GLOBAL_CLASS_NAME)
    public static final String GLOBAL_CLASS_NAME = "dorvolia.ops";

    @Override
    public LuaValue call(LuaValue modname, LuaValue env)
    {
        // The constructor classes have no fields, so one instance per library table serves every
        // call.
        LuaValue library = tableOf();
        library.set(FUNC_NEW_CARD_ADD_OPERATION, new new_card_add_operation());
        library.set(FUNC_NEW_CARD_REMOVE_OPERATION, new new_card_remove_operation());
        library.set(FUNC_NEW_CARD_TRANSFER_OPERATION, new new_card_transfer_operation());
        library.set(FUNC_NEW_CARD_ROTATE_OPERATION, new new_card_rotate_operation());
        library.set(FUNC_NEW_PILE_ADD_OPERATION, new new_pile_add_operation());
        library.set(FUNC_NEW_PILE_REMOVE_OPERATION, new new_pile_remove_operation());
        library.set(FUNC_NEW_DEALER_CHANGE_OPERATION, new new_dealer_change_operation());
        library.set(FUNC_NEW_HAND_REVEAL_OPERATION, new new_hand_reveal_operation());
        // Stored alongside the constructors, so Lua reaches it as dorvolia.ops.help.
        library.set(FUNC_HELP, LuaJHelp.help(ops.class));

        // Shares the dorvolia namespace table with the other modules, creating it only when
        // missing or not a table.
        LuaValue dorvolia = env.get("dorvolia").opttable(LuaTable.tableOf());
        env.set("dorvolia", dorvolia);

        // The table placed in the namespace is the same object that is returned, so a function
        // added through either reference is visible through both.
        dorvolia.set("ops", library);

        return library;
    }

    private static class new_hand_reveal_operation
        extends OneArgFunction
    {
        @Override
        public LuaValue call(LuaValue args) {
            Hand hand = LuaUtils.unwrapUserData(Hand.class).apply(args.get("hand"));
            // Any hide value other than nil or false hides the hand, and a missing hide reveals it
            // because toboolean of nil is false.
            return userdataOf(new RevealHandOperation(hand, args.get("hide").toboolean()));
        }
    }

    private static class new_dealer_change_operation
        extends OneArgFunction
    {
        @Override
        public LuaValue call(LuaValue args) {
            LuaJGame game = LuaUtils.unwrapJObject(LuaJGame.class).apply(args.get("game"));
            // The assert only runs when assertions are enabled; without them, a null game fails
            // with a NullPointerException on the next line.
            assert game != null;
            // The current dealer is read from the game while the operation is built, so the
            // operation carries both the outgoing and the incoming dealer id.
            UUID oldDealerId = game.getDealerId();
            Player luaDealer = LuaUtils.unwrapUserData(Player.class).apply(args.get("dealer"));
            assert luaDealer != null;
            UUID newDealerId = luaDealer.getId();

            return userdataOf(new DealerChangeOperation(oldDealerId, newDealerId));
        }
    }

    private static class new_pile_remove_operation
        extends OneArgFunction
    {
        @Override
        public LuaValue call(LuaValue args) {
            TableView table = LuaUtils.unwrapJObject(LuaJTable.class).apply(args.get("table"));
            // checkuserdata raises a LuaError when pile is not userdata holding a Pile.
            Pile pile = (Pile) args.get("pile").checkuserdata(Pile.class);
            LuaValue luaPlayer = args.get("player");
            LuaValue luaPartnership = args.get("partnership");
            CardOperation op;
            // Partnership is checked first, so when both partnership and player are given, player
            // is ignored; with neither, the constructor without an owner is used.
            if (!luaPartnership.isnil()) {
                op = new PileRemoveOperation(table, pile, luaPartnership.tojstring());
            } else if (!luaPlayer.isnil()) {
                Player player = LuaUtils.unwrapUserData(Player.class).apply(luaPlayer);
                assert player != null;
                op = new PileRemoveOperation(table, pile, player.getId());
            } else {
                op = new PileRemoveOperation(table, pile);
            }
            return userdataOf(op);
        }
    }

    private static class new_pile_add_operation
        extends OneArgFunction
    {
        @Override
        public LuaValue call(LuaValue args) {
            LuaJTable table = LuaUtils.unwrapJObject(LuaJTable.class).apply(args.get("table"));
            TablePileView pile = (TablePileView) args.get("pile").checkuserdata(Pile.class);
            // A missing system flag gives false, because toboolean of nil is false.
            boolean system = args.get("system").toboolean();
            LuaValue luaPartnership = args.get("partnership");
            LuaValue luaPlayer = args.get("player");
            CardOperation op;
            // The same precedence as removal applies: a partnership wins over a player, and with
            // neither the pile is added without an owner.
            if (!luaPartnership.isnil()) {
                String partnership = luaPartnership.tojstring();
                op = new PileAddOperation(table, pile, partnership, system);
            } else if (!luaPlayer.isnil()) {
                // Here the player is checked with checkuserdata, so a value of the wrong type
                // raises a LuaError instead of relying on an assert as the removal path does.
                op = new PileAddOperation(table, pile, ((Player)luaPlayer.checkuserdata(Player.class)).getId(), system);
            } else {
                op = new PileAddOperation(table, pile, system);
            }
            return userdataOf(op);
        }
    }

    private static class new_card_rotate_operation
        extends OneArgFunction
    {
        @Override
        public LuaValue call(LuaValue args) {
            Pile pile = (Pile) args.get("pile").checkuserdata(Pile.class);
            // checkint raises a LuaError when index is missing or not a number; index 1, the
            // bottom card, becomes 0.
            int index = args.get("index").checkint() - 1;
            int rotation = args.get("rotation").checkint();
            // optboolean gives false for nil but raises a LuaError for a non-boolean value such as
            // a number.
            boolean system = args.get("system").optboolean(false);
            // Each call draws a fresh random UUID, so two rotations built from identical arguments
            // are still distinct operations.
            CardOperation op = new CardRotateOperation(UUID.randomUUID(), pile, index, rotation, system);
            return userdataOf(op);
        }
    }

    private static class new_card_transfer_operation
        extends OneArgFunction
    {
        @Override
        public LuaValue call(LuaValue args) {
            Pile destPile;
            int destIndex;
            boolean systemOperation;
            destPile = (Pile) args.get("dest_pile").checkuserdata(Pile.class);
            // toint returns 0 for a missing value, so an absent dest_index becomes -1 here instead
            // of raising an error.
            destIndex = args.get("dest_index").toint() - 1;
            systemOperation = args.get("system").toboolean();

            LuaTable luaExpr = args.get("card_expression").checktable();
            // The Lua range is inclusive and 1-based, while the builder takes a 0-based start and
            // an exclusive end. For example, start_index 2 and end_index 4 become 1 and 4, which
            // select 0-based positions 1 to 3, the same three cards.
            CardExpression.Builder exprBuilder = new CardExpression.Builder()
                .withSourcePile((Pile) luaExpr.get("source_pile").checkuserdata(Pile.class))
                .withStartIndex(luaExpr.get("start_index").toint() - 1)
                .withAfterEndIndex(luaExpr.get("end_index").toint())
                .withFlip(luaExpr.get("flip").toboolean())
                .withReverse(luaExpr.get("reverse").toboolean());

            // Cards are read from the top-level arguments, as the help text lists.
            LuaValue luaCards = args.get("cards");
            if (!luaCards.isnil()) {
                // Iterables.transform returns a lazy view, so each card is unwrapped when the view
                // is iterated, not at this line.
                exprBuilder = exprBuilder.withCards(Iterables.transform(LuaUtils.asIterable(luaCards),LuaUtils.unwrapUserData(Card.class)));
            }

            return userdataOf(
                new CardTransferOperation(
                    exprBuilder.build(),
                    destPile,
                    destIndex,
                    false,
                    systemOperation));
        }
    }

    private static class new_card_remove_operation
        extends OneArgFunction
    {
        @Override
        public LuaValue call(LuaValue arg) {
            Pile sourcePile;
            int sourceIndex;
            int endIndex;
            sourcePile = (Pile) arg.get("source_pile").checkuserdata(Pile.class);
            // For example, start_index 1 and end_index 3 become 0 and 3, which remove the bottom
            // three cards.
            sourceIndex = arg.get("start_index").toint() - 1;
            endIndex = arg.get("end_index").toint();

            return userdataOf(
                new CardRemoveOperation(sourcePile, sourceIndex, endIndex));
        }
    }

    private static class new_card_add_operation
        extends OneArgFunction
    {
        @Override
        public LuaValue call(LuaValue args) {
            // checktable rejects a non-table argument with a LuaError before any field is read.
            LuaTable table = args.checktable();
            Pile targetPile = (Pile) table.get("dest_pile").checkuserdata(Pile.class);
            int targetIndex = table.get("dest_index").toint() - 1;
            // A missing is_face_down or reverse is read as false.
            boolean isFaceDown = table.get("is_face_down").toboolean();
            boolean reverse = table.get("reverse").toboolean();
            // Unlike the transfer constructor, the cards are copied eagerly into an ImmutableList,
            // so each card is unwrapped now and later changes to the Lua table do not reach the
            // operation.
            ImmutableList<Card> cards = ImmutableList.copyOf(Iterables.transform(LuaUtils.asIterable(table.get("cards")),LuaUtils.unwrapUserData(Card.class)));
            return userdataOf(new CardAddOperation(targetPile, targetIndex, cards, isFaceDown, reverse));
        }
    }
}
