/*
 * Table pile view for the sandbox game that accepts almost any take, rotate or offer and builds
 * the extended-action menu a player may open on the pile: pile orientation, face policy, card
 * orientation, delete and cut. Cards entering the pile are normalized by toBacking according to
 * the face policy and the untidy flag. The trickPile flag is set only by setTrickPileMode, and
 * setOrientation, setCardOrientation and setUntidy each clear it. Orientation and trick-pile
 * changes go through the game's operation processor, using the game reference that postDeserialize
 * restores. Piles with an owner may only be STACK, EAST or SINGLE_CARD.
 */
package com.prilarex.cards.impl.games.sandbox;

import com.google.common.collect.Lists;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.CardRotateOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.PileOrientationChangeOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.SimpleActionInfo;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.rest.api.CardOrientation;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class SandboxTablePile extends TablePileView {
    private static final long serialVersionUID = 1L;
    /**
     * Action ids carried by the action infos below; ids containing a slash name one concrete
     * choice, such as orientation/north, beside their plain parent id.
     */
    public static final String EXTENDED_ACTION_CARD_ORIENTATION_PORTRAIT = "cardorientation_portrait";
    public static final String EXTENDED_ACTION_CARD_ORIENTATION_LANDSCAPE = "cardorientation_landscape";
    public static final String EXTENDED_ACTION_CARD_ORIENTATION_UNTIDY = "cardorientation_untidy";
    public static final String EXTENDED_ACTION_PILE_ORIENTATION = "orientation";
    public static final String EXTENDED_ACTION_PILE_ORIENTATION_NORTH = "orientation/north";
    public static final String EXTENDED_ACTION_PILE_ORIENTATION_EAST = "orientation/east";
    public static final String EXTENDED_ACTION_PILE_ORIENTATION_SOUTH = "orientation/south";
    public static final String EXTENDED_ACTION_PILE_ORIENTATION_WEST = "orientation/west";
    public static final String EXTENDED_ACTION_PILE_ORIENTATION_STACK = "orientation/stack";
    public static final String EXTENDED_ACTION_PILE_ORIENTATION_TRICK = "orientation/trick";
    public static final String EXTENDED_ACTION_POLICY = "policy";
    public static final String EXTENDED_ACTION_POLICY_FACE_UP = "policy/face_up";
    public static final String EXTENDED_ACTION_POLICY_FACE_DOWN = "policy/face_down";
    public static final String EXTENDED_ACTION_POLICY_EITHER = "policy/either";
    public static final String EXTENDED_ACTION_PILE_DELETE = "delete";
    public static final String EXTENDED_ACTION_PILE_CUT = "cut";
    private static final SimpleActionInfo ACTION_PILE_ORIENTATION = new SimpleActionInfo(EXTENDED_ACTION_PILE_ORIENTATION, true, "orientation", 0, 2);
    private static final SimpleActionInfo ACTION_CARD_ORIENTATION_PORTRAIT = new SimpleActionInfo(EXTENDED_ACTION_CARD_ORIENTATION_PORTRAIT, true, EXTENDED_ACTION_CARD_ORIENTATION_PORTRAIT, 1);
    private static final SimpleActionInfo ACTION_CARD_ORIENTATION_LANDSCAPE = new SimpleActionInfo(EXTENDED_ACTION_CARD_ORIENTATION_LANDSCAPE, true, EXTENDED_ACTION_CARD_ORIENTATION_LANDSCAPE, 1);
    private static final SimpleActionInfo ACTION_CARD_ORIENTATION_UNTIDY = new SimpleActionInfo(EXTENDED_ACTION_CARD_ORIENTATION_UNTIDY, true, EXTENDED_ACTION_CARD_ORIENTATION_UNTIDY, 1);
    private static final SimpleActionInfo ACTION_POLICY = new SimpleActionInfo(EXTENDED_ACTION_POLICY, true, EXTENDED_ACTION_POLICY, 2, 2);
    private static final SimpleActionInfo EXTENDED_ACTION_DELETE = new SimpleActionInfo(EXTENDED_ACTION_PILE_DELETE, true, EXTENDED_ACTION_PILE_DELETE, 3);
    private static final SimpleActionInfo EXTENDED_ACTION_CUT = new SimpleActionInfo(EXTENDED_ACTION_PILE_CUT, true, EXTENDED_ACTION_PILE_CUT, 4, 3);
    private static final SimpleActionInfo ACTION_PILE_ORIENTATION_NORTH = new SimpleActionInfo(EXTENDED_ACTION_PILE_ORIENTATION_NORTH, true, "orientation_north", 10);
    private static final SimpleActionInfo ACTION_PILE_ORIENTATION_EAST = new SimpleActionInfo(EXTENDED_ACTION_PILE_ORIENTATION_EAST, true, "orientation_east", 11);
    private static final SimpleActionInfo ACTION_PILE_ORIENTATION_SOUTH = new SimpleActionInfo(EXTENDED_ACTION_PILE_ORIENTATION_SOUTH, true, "orientation_south", 12);
    private static final SimpleActionInfo ACTION_PILE_ORIENTATION_WEST = new SimpleActionInfo(EXTENDED_ACTION_PILE_ORIENTATION_WEST, true, "orientation_west", 13);
    private static final SimpleActionInfo ACTION_PILE_ORIENTATION_STACK = new SimpleActionInfo(EXTENDED_ACTION_PILE_ORIENTATION_STACK, true, "orientation_stack", 14);
    private static final SimpleActionInfo ACTION_PILE_ORIENTATION_TRICK = new SimpleActionInfo(EXTENDED_ACTION_PILE_ORIENTATION_TRICK, true, "orientation_trick", 15);
    private static final SimpleActionInfo ACTION_POLICY_FACE_UP = new SimpleActionInfo(EXTENDED_ACTION_POLICY_FACE_UP, true, "policy_face_up", 20);
    private static final SimpleActionInfo ACTION_POLICY_FACE_DOWN = new SimpleActionInfo(EXTENDED_ACTION_POLICY_FACE_DOWN, true, "policy_face_down", 21);
    private static final SimpleActionInfo ACTION_POLICY_EITHER = new SimpleActionInfo(EXTENDED_ACTION_POLICY_EITHER, true, "policy_either", 22);
    /**
     * Full orientation menu, offered only for piles without an owner.
     */
    private static final List<SimpleActionInfo> EXTENDED_ACTIONS_ORIENTATION = Arrays.asList(
            ACTION_PILE_ORIENTATION,
            ACTION_PILE_ORIENTATION_NORTH,
            ACTION_PILE_ORIENTATION_EAST,
            ACTION_PILE_ORIENTATION_SOUTH,
            ACTION_PILE_ORIENTATION_WEST,
            ACTION_PILE_ORIENTATION_STACK,
            ACTION_PILE_ORIENTATION_TRICK);
    /**
     * Reduced menu for owned piles: the parent entry plus EAST and STACK, both of which
     * checkSetOrientation permits for owned piles.
     */
    private static final List<SimpleActionInfo> EXTENDED_ACTIONS_ORIENTATION_PLAYER_PILE = Arrays.asList(
            ACTION_PILE_ORIENTATION,
            ACTION_PILE_ORIENTATION_EAST,
            ACTION_PILE_ORIENTATION_STACK);
    /**
     * Start angle handed to tidyTrickPile when setTrickPileMode turns the pile into a trick pile.
     */
    static final int TRICK_PILE_START_ANGLE = -40;
    /**
     * True only after setTrickPileMode; any later orientation, card-orientation or untidy change
     * resets it to false.
     */
    private boolean trickPile;

    public boolean isTrickPile() {
        return trickPile;
    }

    /**
     * When false, toBacking resets every incoming card's rotation to 0; it also decides which
     * card-orientation action the menu offers.
     */
    private boolean untidy;
    /**
     * Transient, so it is null after deserialization until postDeserialize sets it from the
     * context; getExtendedActions reads a setting through it.
     */
    private transient Game game;

    /**
     * The backing pile's orientation is checked only after super has set up ownership; if it is
     * not allowed, e.g. NORTH on an owned pile, the view falls back to STACK.
     */
    public SandboxTablePile(TablePile pile, PileView.Policy policy, Game game) {
        super(pile, policy);
        this.game = game;
        try {
            checkSetOrientation(pile.getOrientation());
        } catch (OperationRejectedException e) {
            setOrientation(PileOrientation.STACK);
        }
    }

    @Override
    public Pair<Boolean,String> tryTakeWithReason(Player player, int startIndex, int afterEndIndex)
    {
        // Any player may take any non-empty range inside the pile; with size 5, (0,5) passes while
        // (2,2) and (3,6) fail. The reason is always null.
        boolean ok = startIndex >= 0 && afterEndIndex > startIndex && afterEndIndex <= size();
        return Pair.of(ok, null);
    }

    @Override
    protected Card toBacking(Card card) {
        Card result;

        // FACE_DOWN and FACE_UP force the card's face; EITHER keeps the card as given.
        if (policy == Policy.FACE_DOWN) {
            result = Cards.faceDown(card);
        }
        else if (policy == Policy.FACE_UP) {
            result = Cards.faceUp(card);
        } else {
            result = card;
        }
        // Offsets are always cleared, and withOffset is called only when one of them is non-zero.
        if (result.getOffsetX() != 0 || result.getOffsetY() != 0)
            result = result.withOffset(0, 0);
        // Rotation survives only in untidy mode.
        result = !untidy ? result.withRotation(0) : result;
        return result;
    }

    @Override
    public boolean tryRotate(Player player, int startIndex, int afterEndIndex, int newDeg) {
        // Every rotation request is accepted, whatever the player or range.
        return true;
    }

    @Override
    public Pair<Boolean,String> offerWithReason(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex)
    {
        // Requires the source range to fit in the source pile and destIndex to lie between 0 and
        // size inclusive, so appending at the end is allowed. A move onto the same spot in this
        // pile with the same cards is rejected: with [A,B,C], offering [B] from 1 to 1 fails and
        // from 1 to 2 passes. The short-circuit order also keeps subList in bounds, because the
        // source check already proves destIndex plus cards.size() is at most size().
        boolean ok =
                sourceIndex >= 0 && sourceIndex <= sourcePile.size() - cards.size() &&
                        destIndex >= 0 && destIndex <= size() &&
                        (sourcePile != this || sourceIndex != destIndex || !cards.equals(getView().subList(destIndex, cards.size()+destIndex)));
        return Pair.of(ok, null);
    }

    @Override
    public List<? extends CardActionInfo> getExtendedActions(Player player) {
        List<SimpleActionInfo> actions = Lists.newArrayList();
        // Players who do not own an owned pile get an empty list, as does everyone while
        // templateLock is set.
        if (getOwner() == null || player == getOwner()) {
            if ((Boolean)game.getSetting("templateLock"))
                return actions;

            if (getOwner() != null) {
                actions.addAll(EXTENDED_ACTIONS_ORIENTATION_PLAYER_PILE);
            } else {
                actions.addAll(EXTENDED_ACTIONS_ORIENTATION);
            }
            actions.add(ACTION_POLICY);
            // Only the two policies other than the current one are offered, so exactly two of the
            // three appear.
            if (getPolicy() != Policy.EITHER) {
                actions.add(ACTION_POLICY_EITHER);
            }
            if (getPolicy() != Policy.FACE_DOWN) {
                actions.add(ACTION_POLICY_FACE_DOWN);
            }
            if (getPolicy() != Policy.FACE_UP) {
                actions.add(ACTION_POLICY_FACE_UP);
            }
            // A trick pile offers only portrait. Otherwise a tidy vertical pile offers untidy, an
            // untidy vertical pile offers landscape, a horizontal pile offers portrait, and any
            // other card orientation adds nothing.
            if (trickPile) {
                actions.add(ACTION_CARD_ORIENTATION_PORTRAIT);
            } else {
                switch (getCardOrientation()) {
                    case VERTICAL:
                        if (!untidy) {
                            actions.add(ACTION_CARD_ORIENTATION_UNTIDY);
                        } else {
                            actions.add(ACTION_CARD_ORIENTATION_LANDSCAPE);
                        }
                        break;
                    case HORIZONTAL:
                        actions.add(ACTION_CARD_ORIENTATION_PORTRAIT);
                        break;
                }
            }
            // Delete is offered only for an empty pile, and cut only when the pile is a stack.
            if (isEmpty()) {
                actions.add(EXTENDED_ACTION_DELETE);
            }
            if (getOrientation() == PileOrientation.STACK) {
                actions.add(EXTENDED_ACTION_CUT);
            }

        }
        return actions;
    }

    @Override
    public int getPreferredSize() {
        int prefSize = super.getPreferredSize();
        // -1 is treated as no explicit size; any other value is returned unchanged.
        if (prefSize == -1) {
            // calculate the default size related to the orientation
            switch (getOrientation()) {
                // Being listed first does not stop the cases below from matching; default covers
                // every orientation not named, such as SINGLE_CARD.
                default:
                    prefSize = 20;
                    break;
                case STACK:
                    prefSize = 52;
                    break;
                case NORTH:
                case SOUTH:
                    prefSize = 18;
                    break;
                case EAST:
                case WEST:
                    prefSize = 5;
                    break;
            }
        }
        return prefSize;
    }

    /**
     * User-initiated form: the first operation is submitted with the flag false, and the boolean
     * result is dropped.
     */
    void setCardOrientation(UUID principalId, Game game, CardOrientation newOrientation) throws OperationRejectedException {
        setCardOrientation(principalId, game, newOrientation, false);
    }

    /**
     * The flag argument of each operation is false only for the first operation of a user call;
     * every operation after it, and every operation of a system call, gets true. A tidy pile first
     * gets a null card orientation. A non-null newOrientation then unrotates each rotated card and
     * applies the new orientation. The result is false only when systemOperation is false and
     * nothing was submitted, which happens for an untidy pile with a null newOrientation.
     * Rejections from the processor propagate as OperationRejectedException.
     */
    boolean setCardOrientation(UUID principalId, Game game, CardOrientation newOrientation, boolean systemOperation) throws OperationRejectedException {
        boolean result = true;
        boolean firstOp = systemOperation ? false : true;
        if (!isUntidy()) {
            game.getOperationProcessor().performOperation(
                    principalId,
                    game,
                    new PileCardOrientationChangeOperation(
                            this,
                            null,
                            !firstOp));
            firstOp = false;
        }
        if (newOrientation != null) {
            for (int i = 0; i < size(); ++i) {
                Card c = get(i);
                if (c.getRotation() != 0) {
                    // Rotating by the negated angle returns the card to 0; a card at 35 gets -35.
                    CardOperation op = new CardRotateOperation(UUID.randomUUID(), this, i, -c.getRotation(), !firstOp);
                    firstOp = false;
                    game.getOperationProcessor().performOperation(
                            principalId,
                            game,
                            op);
                }
            }
            game.getOperationProcessor().performOperation(
                    principalId,
                    game,
                    new PileCardOrientationChangeOperation(
                            this,
                            newOrientation,
                            !firstOp));
            firstOp = false;
        }
        return (firstOp) ? false : result;
    }

    boolean isUntidy() {
        return untidy;
    }

    void setUntidy(boolean untidy) {
        if (untidy != this.untidy) {
            this.untidy = untidy;
        }
        // trickPile is cleared even when the untidy value does not change.
        trickPile = false;
    }

    @Override
    public void postDeserialize(DeserializationContext context) throws PostDeserializationException {
        super.postDeserialize(context);
        // Restores the transient game, which the menu and operations need after deserialization.
        this.game = context.getGame();
    }

    @Override
    public void checkSetOrientation(PileOrientation orientation) throws OperationRejectedException {
        // Piles without an owner accept any orientation.
        if (getOwner() != null) {
            switch (orientation) {
                case STACK:
                case EAST:
                case SINGLE_CARD:
                    break;
                default:
                    throw new OperationRejectedException("The orientation of this pile cannot be modified.");
            }
        }
    }

    @Override
    public void setOrientation(PileOrientation orientation) {
        super.setOrientation(orientation);
        // Leaving trick mode on any orientation change keeps trickPile from claiming a layout the
        // pile no longer has.
        trickPile = false;
    }

    @Override
    public void setCardOrientation(CardOrientation orientation) {
        super.setCardOrientation(orientation);
        trickPile = false;
    }

    /**
     * Sets the pile to STACK as a user operation, then submits a null card orientation as a system
     * operation, which does nothing for an untidy pile, and tidies the cards starting at
     * TRICK_PILE_START_ANGLE. The flag is set last, so the operations before it cannot leave it
     * cleared even if they pass through setOrientation or setCardOrientation.
     */
    void setTrickPileMode(UUID principalId, Game game) throws OperationRejectedException {
        boolean system = false;
        game.getOperationProcessor().performOperation(
                principalId,
                game,
                new PileOrientationChangeOperation(
                        this,
                        PileOrientation.STACK,
                        system));
        system = true;
        setCardOrientation(principalId, game, null, system);
        tidyTrickPile(this, game, TRICK_PILE_START_ANGLE, principalId);
        this.trickPile = true;
    }
}
