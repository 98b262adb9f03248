package com.prilarex.cards.rest.api;

public enum MatchType
{
  /**
   * The match continues for a single hand.
   */
  SINGLE_HAND,

  /**
   * The match continues for a predetermined number of deals.
   */
  FIXED_DEALS,

  /**
   * The match continues until enough points are scored.
   */
  POINTS_TARGET
}
