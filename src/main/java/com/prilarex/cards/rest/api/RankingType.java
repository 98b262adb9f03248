package com.prilarex.cards.rest.api;

import com.google.common.collect.Ordering;

import java.util.Comparator;

/**
 * Determines how a scoreboard is ranked, i.e. whether lower scores or higher scores are better.
 */
public enum RankingType
{
  /**
   * Reordering constants changes their ordinals, which matters if ordinals are stored.
   */
  DESCENDING,
  ASCENDING;

  /**
   * ASCENDING gives natural order, lowest first; DESCENDING reverses it, so highest comes first.
   */
  public <T extends Comparable<T>> Comparator<T> getComparator() {
    return (this != DESCENDING) ? Ordering.<T>natural() : Ordering.<T>natural().reverse();
  }
}
