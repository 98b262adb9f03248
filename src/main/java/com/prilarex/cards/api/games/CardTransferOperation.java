package com.prilarex.cards.api.games;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.CardSource;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;
import com.prilarex.utils.state.OperationRejectedException;
import com.prilarex.utils.state.StateNo;

import java.util.ArrayList;
import java.util.UUID;

/**
 * A {@link CardOperation} which transfers a set of {@link CardExpression} cards from the source pile
 * to the destination pile.  Undoing this operation essentially returns the cards to their *original*
 * places but using the current states as the "originals".
 */
public class CardTransferOperation extends CardOperation {
    private static final long serialVersionUID = 1L;

    private ArrayList<Card> cards;
    private final UUID destId;
    private final int destIndex;
    private final boolean reverse;
    private ArrayList<Card> srcCards;
    private final CardExpression source;
    private final boolean systemOperation;
    private final int carry;

    public CardTransferOperation(CardExpression source, Pile destPile, int destIndex, boolean reverse, boolean systemOperation) {
        this(UUID.randomUUID(), source, Pair.of(destPile.getId(), destPile.getSeqNo().toString()), destIndex, reverse, systemOperation);
    }

    public CardTransferOperation(UUID operationId, CardExpression source,
                                 Pair<UUID, String> destPile, int destIndex, boolean reverse, boolean systemOperation) {
        super(operationId, Pair.of(source.sourceId, source.initialStateNo), destPile);
        this.destId = destPile.first;
        this.source = source;
        this.destIndex = destIndex;
        // XOR: a reverse on both the expression and the operation cancels out.
        this.reverse = source.reverse ^ reverse;
        this.systemOperation = systemOperation;
        carry = 0; // By default
    }

    /**
     * Internal API version of this operation which avoids tainting the exception space.  This should only be
     * used in the context of generating a transformed version of an operation with the exact same parameters
     * but for which the state id is already known.
     * @param other the untransformed op
     * @param orthoOp the orthogonal op which has already been applied
     */
    CardTransferOperation(CardTransferOperation other, CardOperation orthoOp) {
        // Keeps the same id and parameters and only moves the state numbers past orthoOp; carry is
        // reset.
        super(other.getId(), transformedStateNos(other, orthoOp).toArray(new Pair[0]));
        this.destId = other.destId;
        this.destIndex = other.destIndex;
        this.reverse = other.reverse;
        this.srcCards = other.srcCards;
        this.source = new CardExpression.Builder()
                .withSourceId(other.source.sourceId)
                .withStartIndex(other.source.startIndex)
                .withAfterEndIndex(other.source.afterEndIndex)
                .withInitialStateNo(getInitialStateNo(other.source.sourceId).toString())
                .withFlip(other.source.flip).withCards(other.source).build();
        this.systemOperation = other.systemOperation;
        carry = 0;
    }

    /**
     * Transform one CardTransferOperation op by another.  The indices are adjusted as follows:
     *
     * <ul>
     *     <li>if the sources are the same and the first op's source range lies before this op's range, decrease the
     *     source indices by the first op's size; overlapping source ranges are rejected</li>
     *     <li>if this op's source is the first op's destination, reject when the first op's destination index falls
     *     strictly inside the source range, otherwise increase the source indices by the first op's size when the
     *     range starts at or after that destination index</li>
     *     <li>if the dests are the same and this op's destination index is at or after the first op's, increase it by
     *     the first op's size, unless the first op has a carry smaller than this op's size, in which case the
     *     transform is rejected</li>
     *     <li>if this op's destination is the first op's source, decrease the destination index by the number of
     *     removed cards before it, and record as <em>the carry</em> how far past the first op's start index the
     *     destination was</li>
     * </ul>
     * @param untransformedSecondOp the second op, which has the untransformed card indexes
     * @param firstOp the op which has already been applied
     * @throws OperationRejectedException
     */
    private CardTransferOperation(CardTransferOperation untransformedSecondOp, CardTransferOperation firstOp) throws OperationRejectedException {
        super(
                untransformedSecondOp.getId(),
                transformedStateNos(untransformedSecondOp, firstOp).toArray(new Pair[0])
        );
        // Work out the new source/dest positions.
        this.destId = untransformedSecondOp.destId;
        UUID sourceId = untransformedSecondOp.source.sourceId;
        int startIdx = untransformedSecondOp.source.startIndex;
        int endIdx = untransformedSecondOp.source.afterEndIndex;
        int destIdx = untransformedSecondOp.destIndex;
        int carry = 0;

        // Number of cards moved by the first op, e.g. range 3 to 6 gives 3.
        int firstOpSize = firstOp.source.afterEndIndex - firstOp.source.startIndex;
        if (sourceId.equals(firstOp.source.sourceId)) {
            assert untransformedSecondOp.source.initialStateNo.equals(firstOp.source.initialStateNo);
            // When the first op removed cards before this range, the range moves down, e.g. first
            // removes 0 to 2 and this takes 4 to 6, so it becomes 2 to 4.
            if (firstOp.source.startIndex < startIdx) {
                if (startIdx < firstOp.source.afterEndIndex) {
                    // Case 1: overlapping source - fail
                    throw new OperationRejectedException("Unable to transform overlapping CardTransferOperation");
                } else {
                    // decrease the source indices - this chops off the front so there's no issue of needing to
                    // split up the op
                    startIdx -= (firstOp.source.afterEndIndex - firstOp.source.startIndex);
                    endIdx -= (firstOp.source.afterEndIndex - firstOp.source.startIndex);
                }
            } else {
                // Ranges starting at the same index, or the first op's range inside this one, also
                // count as overlapping.
                if (firstOp.source.startIndex < endIdx) {
                    // The first op's range starts inside this op's range, so the ranges overlap.
                    throw new OperationRejectedException("Unable to transform overlapping CardTransferOperation");
                }
            }
        }
        // If sourceId of second op is a destId of first op, then compare the first op's destIndex with the source range.
        // Inside the range: abort - cards being split
        // At or before src start: increase both src indices by the first op's size
        // After the range: no transformation necessary
        if (sourceId.equals(firstOp.destId)) {
            assert untransformedSecondOp.getInitialStateNo(sourceId).equals(firstOp.getInitialStateNo(firstOp.destId));
            // A destination strictly inside the range, e.g. range 2 to 5 and destination 3, would
            // split the moved cards.
            if (untransformedSecondOp.source.startIndex < firstOp.destIndex
                    && untransformedSecondOp.source.afterEndIndex > firstOp.destIndex) {
                // At some point the cards have to be split up.  Since dest can only be one place, they'll end up
                // with separate destinations so the operation cannot be coalesced and committed.
                throw new OperationRejectedException(
                        "Unable to transform operation into a single CardTransferOperation");
            }
            // Insertion at or before the range start pushes it up, e.g. 3 inserted at 2 move range
            // 2 to 4 to 5 to 7.
            if (untransformedSecondOp.source.startIndex >= firstOp.destIndex) {
                // increase the source indices
                startIdx += firstOpSize;
                endIdx += firstOpSize;
            }
        }
        // If destId of second is destId of firstOp and the second's dest index is at or after the first's, the first
        // op's cards were inserted before it, so the dest is increased by the first op's size.  If the first op carries
        // cards, the transform is rejected when this op moves more cards than the carry.
        if (destId.equals(firstOp.destId)) {
            assert untransformedSecondOp.getInitialStateNo(this.destId).equals(firstOp.getInitialStateNo(firstOp.destId));
            if (untransformedSecondOp.destIndex >= firstOp.destIndex) {
                // With no carry, this destination moves up past the inserted cards; with a carry
                // large enough the index stays as is.
                if (firstOp.carry == 0)
                    destIdx += firstOpSize;
                else if (firstOp.carry < untransformedSecondOp.source.afterEndIndex-untransformedSecondOp.source.startIndex) {
                    throw new OperationRejectedException(
                            "Unable to transform operation as would need to split it");
                }
            }
        }
        // If sourceId of first op is destId of second op, then...
        // Normal case if second's destIndex < op's source.startIndex
        // Dest at or after source start index: decrease dest index by the cards in the first op between
        // source.startIndex and second op dest (at most the whole first op)
        if (destId.equals(firstOp.source.sourceId)) {
            assert untransformedSecondOp.getInitialStateNo(destId).equals(firstOp.getInitialStateNo(firstOp.source.sourceId));
            if (untransformedSecondOp.destIndex >= firstOp.source.startIndex) {
                // Capped at the first op's size: a destination past the removed range drops only
                // by the number removed, e.g. first removes 2 to 4 and destination 7 becomes 5.
                destIdx -= Math.min(firstOpSize, untransformedSecondOp.destIndex - firstOp.source.startIndex);
            }
            if (untransformedSecondOp.destIndex > firstOp.source.startIndex) {
                // Carry records how far past the removed start this destination was, e.g. start 2
                // and destination 3 gives carry 1.
                carry = untransformedSecondOp.destIndex - firstOp.source.startIndex;
            }
        }
        this.reverse = untransformedSecondOp.reverse;
        // The new initial state is the first op's final state when it touched this source, else
        // the original state.
        String s = firstOp.getTargetIds().contains(sourceId) ? firstOp.getFinalStateNo(sourceId).toString() : untransformedSecondOp.source.initialStateNo;
        this.source = new CardExpression.Builder()
                .withSourceId(sourceId)
                .withStartIndex(startIdx)
                .withAfterEndIndex(endIdx)
                .withInitialStateNo(s)
                .withFlip(untransformedSecondOp.source.flip).withCards(untransformedSecondOp.source).build();
        this.destIndex = destIdx;
        this.systemOperation = untransformedSecondOp.systemOperation;
        this.carry = carry;
        this.srcCards = untransformedSecondOp.srcCards;
    }

    @Override
    public void performImpl(Game game, Iterable<? extends OperationTarget> targets) {
        Pile destPile = getDestPile(game);
        Iterable<? extends Card> tmpCards = source.take(game);
        // Keep the cards as taken from the source, before any flip, so the operation can be inverted.
        srcCards = Lists.newArrayList(tmpCards);
        if (source.flip) {
            tmpCards = Iterables.transform(tmpCards, Cards.toFlipped);
        }
        tmpCards = destPile.toBacking(tmpCards);
        if (reverse) {
            cards = Lists.newArrayList(Lists.reverse(Lists.newArrayList(tmpCards)));
            srcCards = Lists.newArrayList(Lists.reverse(srcCards));
        } else {
            cards = Lists.newArrayList(tmpCards);
        }
        destPile.add(destIndex, cards);
        // The stored list is read back from the pile, so it holds the cards as the pile keeps
        // them.
        cards = Lists.newArrayList(destPile.getView().subList(destIndex, destIndex + cards.size()));
    }

    @Override
    protected void postPerformImpl(Game game, Iterable<? extends OperationTarget> targets) {
        game.getEventBus().post(PileChangedEvent.transferred(
                getId(), cards, getSourcePile(game), getDestPile(game), source.startIndex, destIndex, game.isUndoing(), reverse)
        );
    }

    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException {
        // srcCards is filled only by performImpl, so an operation that has not been performed
        // cannot be inverted.
        if (srcCards == null)
            throw new OperationNotInvertableException("Operation is not committed yet.");
        StateNo finalDestState = getFinalStateNo(destId);
        StateNo finalSourceState = getFinalStateNo(source.sourceId);
        // The inverse takes the same number of cards from the destination at destIndex, starting
        // at its final state, and puts them back at the original start index of the source.
        return new CardTransferOperation(
                getId(),
                new CardExpression.Builder()
                        .withSourceId(destId)
                        .withStartIndex(destIndex)
                        .withAfterEndIndex(destIndex+source.afterEndIndex-source.startIndex)
                        .withInitialStateNo(finalDestState.toString())
                        .withFlip(false)
                        .withCards(srcCards)
                        .build(),
                Pair.of(source.sourceId, finalSourceState.toString()),
                source.startIndex,
                reverse,
                systemOperation
        );
    }

    @Override
    public Operation<OperationTarget, Game> transform(Operation<OperationTarget, Game> other) throws OperationRejectedException {
        // Transfers are reshaped by index arithmetic and may be rejected; other kinds use the
        // generic transform.
        return (other instanceof CardTransferOperation) ? new CardTransferOperation((CardTransferOperation)other, this) : super.transform(other);
    }

    private CardSource getSourcePile(Game game) {
        return game.getPileOrHand(source.sourceId);
    }

    private Pile getDestPile(Game game) {
        return (Pile) game.getTarget(destId);
    }

    public CardExpression getSource() {
        return source;
    }

    public UUID getDestId() {
        return destId;
    }

    public int getDestIndex() {
        return destIndex;
    }

    public int getCarry() {
        return carry;
    }

    @Override
    public boolean isSystemOperation() {
        return systemOperation;
    }

    @Override
    public String toString() {
        return "CardTransferOperation{" +
            cards +
            ' ' +
            source.sourceId + ',' + source.startIndex + '-' + source.afterEndIndex +
            " -> " +
            destId + ',' + destIndex +
            "\n\tinitial=" + Joiner.on(",").join(getStateMap().values()) + ", final=" + Joiner.on(",").join(finalStateMap()) + "}";
    }
}
