package com.prilarex.cards.rest.api;

/**
 * A special marker card indicating that a card is face down.
 */
public class FaceDownCardDTO extends CardDTO
{
  /**
   * Every face-down marker equals every other, since none of them carries a card identity.
   */
  @Override
  public boolean equals(Object obj) {
    return obj instanceof FaceDownCardDTO;
  }

  @Override
  public int hashCode() {
    // Constant so that all equal markers share one hash code.
    return 1;
  }
}
