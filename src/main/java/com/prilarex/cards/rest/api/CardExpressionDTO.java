/*
 * Describes a run of cards taken from a source pile. It holds the pile's id and sequence string, a
 * start and an end index, and flip and reverse flags. The pile constructor copies the id and
 * sequence string from a PileDTO. The no-argument constructor and setters let each field be filled
 * one at a time. equals compares all six fields, so two expressions match only when pile, range
 * and both flags agree.
 */
package com.prilarex.cards.rest.api;

import com.google.common.base.Objects;

import java.util.UUID;

public class CardExpressionDTO
{
  /**
   * The index sentinels are all negative, so none of them can collide with a zero-based card
   * position stored in the start or end index.
   */
  public static final int INDEX_AFTER_TOP = -3;
  public static final int INDEX_RESERVED = -2;
  public static final int INDEX_TOP = -1;
  public static final int INDEX_UNSPECIFIED = -4;

  private boolean flip;

  private boolean reverse;

  private UUID sourcePileId;

  private String sourceSeqNo;

  private int sourceCardStartIndex;

  private int sourceCardEndIndex;

  public CardExpressionDTO() {
  }

  /**
   * sourcePile must be non-null, or getId() throws a NullPointerException; flip and reverse stay
   * false.
   */
  public CardExpressionDTO(PileDTO sourcePile, int sourceCardStartIndex, int sourceCardEndIndex) {
    this.sourcePileId = sourcePile.getId();
    this.sourceSeqNo = sourcePile.getSeqNo();
    this.sourceCardStartIndex = sourceCardStartIndex;
    this.sourceCardEndIndex = sourceCardEndIndex;
  }

  public String getSourceSeqNo() {
    return sourceSeqNo;
  }

  public void setSourceSeqNo(String sourceSeqNo) {
    this.sourceSeqNo = sourceSeqNo;
  }

  public UUID getSourcePileId() {
    return sourcePileId;
  }

  public void setSourcePileId(UUID sourcePileId) {
    this.sourcePileId = sourcePileId;
  }

  public int getSourceCardStartIndex() {
    return sourceCardStartIndex;
  }

  public void setSourceCardStartIndex(int sourceCardStartIndex) {
    this.sourceCardStartIndex = sourceCardStartIndex;
  }

  public int getSourceCardEndIndex() {
    return sourceCardEndIndex;
  }

  public void setSourceCardEndIndex(int sourceCardEndIndex) {
    this.sourceCardEndIndex = sourceCardEndIndex;
  }

  public boolean isFlip() {
    return flip;
  }

  public void setFlip(boolean flip) {
    this.flip = flip;
  }

  public boolean isReverse() {
    return reverse;
  }

  public void setReverse(boolean reverse) {
    this.reverse = reverse;
  }

  /**
   * Every instance hashes to 5, so the equals/hashCode contract holds even after setters change
   * fields that equals compares.
   */
  @Override
  public int hashCode() {
    // Constant hash code; equality is decided by equals() alone.
    return 5;
  }

  @Override
  public boolean equals(Object obj) {
    boolean result = false;
    // The exact class match means a subclass instance never equals a plain CardExpressionDTO;
    // Objects.equal treats two null sequence strings or pile ids as equal.
    if (obj != null && getClass() == obj.getClass()) {
      final CardExpressionDTO other = (CardExpressionDTO) obj;
      if (Objects.equal(sourceSeqNo, other.sourceSeqNo) && sourceCardStartIndex == other.sourceCardStartIndex && sourceCardEndIndex == other.sourceCardEndIndex && Objects.equal(sourcePileId, other.sourcePileId) && flip == other.flip && reverse == other.reverse) {
        result = true;
      }
    }
    return result;
  }

  @Override
  public String toString() {
    return "CardExpressionDTO{" +
      "sourceSeqNo=" + sourceSeqNo +
      ", sourceCardStartIndex=" + sourceCardStartIndex +
      ", sourceCardEndIndex=" + sourceCardEndIndex +
      ", sourcePileId=" + sourcePileId +
      ", flip=" + flip +
      ", reverse=" + reverse +
      '}';
  }
}
