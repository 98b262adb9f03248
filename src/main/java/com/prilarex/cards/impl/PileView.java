package com.prilarex.cards.impl;

import com.google.common.collect.Lists;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.games.CardExpression;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.PilePolicyChangeOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.utils.Pair;
import com.prilarex.utils.empty.Emptyable;
import com.prilarex.utils.state.OperationProcessor;
import com.prilarex.utils.state.OperationRejectedException;
import com.prilarex.utils.state.StateNo;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * View over another pile that forces cards written through it to the view's face-up/face-down
 * policy and clears their offset and rotation. Reads and removals pass straight to the backing
 * pile, and cards already stored there are not changed until setPolicy flips them.
 */
public class PileView implements Pile, Emptyable, Iterable<Card> {

    private static final long serialVersionUID = 1L;

    protected final Pile backingPile;
    protected Policy policy;

    /**
     * This class creates a view of a pile, with a view policy for face up/down/either.
     *
     * @param pile The player's pile to be abstracted into a view
     * @param policy The policy to enforce.
     */
    public PileView(Pile pile, Policy policy) {
        backingPile = pile;
        this.policy = policy;
    }

    @Override
    public void postDeserialize(DeserializationContext context) throws PostDeserializationException {
        backingPile.postDeserialize(context);
    }

    public Policy getPolicy() {
        return policy;
    }

    /**
     * Set the policy for this pile, to be immediately applied (any cards that aren't correctly face up/down will be
     * flipped). The policy will be enforced for all subsequent operations.
     * @param game The context to perform these operations on.
     * @param newPolicy the new policy to apply
     * @throws OperationRejectedException if any of the cards cannot be transferred.
     */
    public void setPolicy(UUID principalId, Game game, Policy newPolicy, boolean systemOperation)
            throws OperationRejectedException {
        // Passing the current policy does nothing, so no operations are queued.
        if (this.policy != newPolicy) {
            final OperationProcessor<OperationTarget, Game> operationProcessor = game.getOperationProcessor();
            boolean firstOperation = true;
            // The pile is first switched to EITHER so the flip transfers below go through while
            // the old policy would still force every card back to its old face.
            if (policy != Policy.EITHER) {
                // we have to put the pile to EITHER first...
                operationProcessor.performOperation(principalId, game, new PilePolicyChangeOperation(this, Policy.EITHER, systemOperation));
                firstOperation = false;;
            }
            // This builder's result is never kept or submitted, so it has no effect on the pile.
            new CardExpression.Builder()
                    .withStartIndex(0)
                    .withAfterEndIndex(size())
                    .withSourcePile(this)
                    .withInitialStateNo(getSeqNo().toString())
                    .build();
            // this preserves the order of any cards that aren't flipped, i.e. suit and rank order remain.  The assumption is
            // that if this operation is performed repeatedly, e.g. when converting a trick pile from face down to face up,
            // there is only a single card that needs to be flipped.
            CardExpression.Builder builder = new CardExpression.Builder()
                    .withSourcePile(this)
                    .withFlip(true);
            // chunkStart is the first index of the current run of cards that need flipping. Each
            // card that stays as it is ends the run, and the run is flipped in place with one
            // transfer to its own start index.
            int chunkStart = 0;
            builder = builder.withStartIndex(0);
            for (int i = 0; i < size(); i++) {
                Card card = get(i);
                final boolean faceDown = Cards.isFaceDown(card);
                boolean flip;
                if (newPolicy == Policy.FACE_DOWN) {
                    if (!faceDown) {
                        flip = true;
                    } else {
                        flip = false;
                    }
                } else if (newPolicy == Policy.FACE_UP) {
                    if (faceDown) {
                        flip = true;
                    } else {
                        flip = false;
                    }
                } else {
                    flip = false;
                }
                // A run is only non-empty when i has moved past chunkStart. A card that stays as
                // it is, met with no run open, only moves chunkStart forward.
                if (i != chunkStart && !flip) {
                    // we have a chunk of cards that we process now, then skip the next card.
                    builder = builder
                            .withStartIndex(chunkStart)
                            .withAfterEndIndex(i);
                    CardExpression expression = builder.build();
                    // Only the first operation in the sequence carries the caller's
                    // systemOperation flag. Every later one is marked as a system operation.
                    boolean sysOp = firstOperation ? systemOperation : true;
                    operationProcessor.performOperation(principalId, game,
                            new CardTransferOperation(expression, this, chunkStart, false, sysOp));
                    firstOperation = false;
                }
                // Example for FACE_UP with cards down, down, up, down: indexes 0 to 1 are flipped
                // when index 2 is reached, chunkStart becomes 3, and the trailing block after the
                // loop flips index 3.
                if (!flip) {
                    chunkStart = i + 1; // since we process it now, ignore it next time round.
                }
            }
            // Flushes a run that reaches the end of the pile. When the last card stays as it is,
            // chunkStart equals size() and nothing is sent.
            if (chunkStart < size()) {
                builder = builder
                        .withStartIndex(chunkStart)
                        .withAfterEndIndex(size());
                CardExpression expression = builder.build();
                boolean sysOp = firstOperation ? systemOperation : true;
                operationProcessor.performOperation(principalId, game,
                        new CardTransferOperation(expression, this, chunkStart, false, sysOp));
                firstOperation = false;
            }
            // The final policy is applied as its own operation after the cards have been flipped.
            // EITHER needs no step because the pile is either already EITHER or was set to it at
            // the start.
            if (newPolicy != Policy.EITHER) {
                boolean sysOp = !firstOperation ? true : systemOperation;
                operationProcessor.performOperation(principalId, game, new PilePolicyChangeOperation(this, newPolicy, sysOp));
            }
        }
    }

    /**
     * Set the pile policy, but without creating the flip operations that would bring the cards in line.
     * @param newPolicy The new policy.
     */
    public void setPolicy(Policy newPolicy) {
        policy = newPolicy;
    }

    /**
     * Puts a card into the form the backing pile stores. Under EITHER the face is kept as given,
     * but offset and rotation are still reset to zero.
     */
    protected Card toBacking(Card card) {
        Card c;
        if (policy == Policy.FACE_DOWN) {
            c = Cards.faceDown(card);
        } else if (policy == Policy.FACE_UP) {
            c = Cards.faceUp(card);
        } else {
            c = card;
        }
        // cards in the backing pile are always stored with a zero offset and rotation.
        if (c.getOffsetX() != 0 || c.getOffsetY() != 0) {
            c = c.withOffset(0, 0);
        }
        if (c.getRotation() != 0) {
            c = c.withRotation(0);
        }
        return c;
    }

    @Override
    public List<Card> toBacking(Iterable<? extends Card> cards) {
        List<Card> list = Lists.newArrayList();
        for (Card card : cards) {
            list.add(toBacking(card));
        }
        return list;
    }

    @Override
    public Player getOwner() {
        return backingPile.getOwner();
    }

    /**
     * Put some cards back into the pile.
     *  @param cards The cards to transfer from the specified pile.
     * @param sourcePile The source of the cards to put into the pile.
     * @param sourceIndex The index {@code cards} is taken from.
     * @param destIndex The index in this hand to which the cards should be returned.
     * @return true if all the cards can be offered, false otherwise.
     */
    @Override
    public final boolean offer(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex) {
        return offerWithReason(cards, sourcePile, sourceIndex, destIndex).first;
    }

    /**
     * Put some cards back into the pile.
     *  @param cards The cards to transfer from the specified pile.
     * @param sourcePile The source of the cards to put into the pile.
     * @param sourceIndex The index {@code cards} is taken from.
     * @param destIndex The index in this hand to which the cards should be returned.
     * @return true if all the cards can be offered, along with a reason string if this is false
     */
    @Override
    public Pair<Boolean, String> offerWithReason(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex) {
        // This view accepts no cards. Subclasses override this to allow offers, and the reason
        // string is null here.
        return Pair.of(false, null);
    }

    /**
     * Attempt to rotate some cards in the pile.
     * @param player The player rotating the cards.
     * @param startIndex The starting index.
     * @param afterEndIndex The exclusive ending index.
     * @param newRotationDeg The new rotation in degrees.
     * @return if this is possible.
     */
    public boolean tryRotate(Player player, int startIndex, int afterEndIndex, int newRotationDeg) {
        return false;
    }

    /**
     * Attempt to remove some cards from the pile.
     * @param player The player taking the cards.
     * @param startIndex The starting index.
     * @param afterEndIndex The exclusive ending index.
     * @return if this is possible.
     */
    @Override
    public final boolean tryTake(Player player, int startIndex, int afterEndIndex) {
        return tryTakeWithReason(player, startIndex, afterEndIndex).first;
    }

    /**
     * Attempt to remove a single card from the pile.
     * @param player The player taking the card.
     * @param index The index to remove.
     * @return if this is possible.
     */
    public final boolean tryTake(Player player, int index) {
        return tryTake(player, index, index + 1);
    }

    /**
     * Attempt to remove some cards from the pile.
     * @param player The player taking the cards.
     * @param startIndex The starting index.
     * @param afterEndIndex The exclusive ending index.
     * @return if this is possible, along with a reason string if it is not.
     */
    @Override
    public Pair<Boolean, String> tryTakeWithReason(Player player, int startIndex, int afterEndIndex) {
        // Taking is refused by default, with a null reason, and subclasses override this.
        return Pair.of(false, null);
    }

    @Override
    public CardExpression expressionFor(int startIndex, int endIndex) {
        return backingPile.expressionFor(startIndex, endIndex);
    }

    @Override
    public UUID getId() {
        return backingPile.getId();
    }

    @Override
    public void add(int index, Card entry) {
        backingPile.add(index, toBacking(entry));
    }

    @Override
    public void add(int index, Iterable<? extends Card> entries) {
        backingPile.add(index, toBacking(entries));
    }

    @Override
    public Card get(int index) {
        return backingPile.get(index);
    }

    public List<Card> get(int startIndex, int afterEndIndex) {
        // Returns the backing list's subList, so it is a view of those cards and is not copied.
        return backingPile.getView().subList(startIndex, afterEndIndex);
    }

    @Override
    public void set(int index, Card entry) {
        backingPile.set(index, toBacking(entry));
    }

    @Override
    public Card remove(int index) {
        return backingPile.remove(index);
    }

    @Override
    public List<Card> remove(int startIndex, int afterEndIndex) {
        return backingPile.remove(startIndex, afterEndIndex);
    }

    @Override
    public String getName() {
        return backingPile.getName();
    }

    @Override
    public List<Card> getView() {
        return backingPile.getView();
    }

    @Override
    public boolean isEmpty() {
        return backingPile.isEmpty();
    }

    @Override
    public StateNo getSeqNo() {
        return backingPile.getSeqNo();
    }

    public Card getTopCard() {
        // Null on an empty pile, and otherwise the card at the last index.
        return isEmpty() ? null : backingPile.getView().get(getView().size() - 1);
    }

    public int top() {
        // Returns -1 when the pile is empty.
        return getView().size() - 1;
    }

    @Override
    public int size() {
        return getView().size();
    }

    @Override
    public Iterator<Card> iterator() {
        return getView().iterator();
    }

    @Override
    public List<? extends CardActionInfo> getExtendedActions(Player player) {
        return Collections.emptyList();
    }

    public enum Policy {
        FACE_DOWN,
        FACE_UP,
        EITHER;
    }
}
