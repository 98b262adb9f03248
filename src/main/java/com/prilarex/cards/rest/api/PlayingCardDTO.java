/*
 * Represents one playing card by suit and rank on top of CardDTO, and gives it value equality so
 * cards can be found in lists and used as hash keys.
 */
package com.prilarex.cards.rest.api;

import com.google.common.base.Objects;

/**
 * A face-up card of a suit and rank.
 */
public class PlayingCardDTO extends CardDTO
{
  private Suit suit;

  private Rank rank;

  public PlayingCardDTO() {
  }

  public PlayingCardDTO(Suit suit, Rank rank) {
    this.suit = suit;
    this.rank = rank;
  }

  public Suit getSuit() {
    return suit;
  }

  public void setSuit(Suit suit) {
    this.suit = suit;
  }

  public Rank getRank() {
    return rank;
  }

  public void setRank(Rank rank) {
    this.rank = rank;
  }

  /**
   * Suit, rank and name decide equality, so the same card of another deck is a different card;
   * offset and rotation do not count.
   */
  @Override
  public boolean equals(Object obj) {
    boolean result = false;
    // Uses getClass rather than instanceof, so a subclass instance never equals a plain
    // PlayingCardDTO and equals stays symmetric.
    if (obj != null && getClass() == obj.getClass()) {
      final PlayingCardDTO other = (PlayingCardDTO) obj;
      result = suit == other.suit && rank == other.rank && Objects.equal(getName(), other.getName());
    }
    return result;
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal cards share a hash.
    return Objects.hashCode(suit, rank, getName());
  }
}
