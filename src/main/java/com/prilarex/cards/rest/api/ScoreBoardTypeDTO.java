/*
 * Names a score board, states whether it ranks ascending or descending, and gives it a category
 * number. getName satisfies HasName.
 */
package com.prilarex.cards.rest.api;

import com.prilarex.utils.name.HasName;

public class ScoreBoardTypeDTO implements HasName
{
  /**
   * Both category sentinels are negative, so they cannot collide with a non-negative category
   * number.
   */
  public static final int CATEGORISED = -2;

  public static final int UNCATEGORISED = -1;

  private String name;

  private RankingType rankingType;

  private int category = UNCATEGORISED;

  /**
   * Leaves name and rankingType null, with the category UNCATEGORISED (-1).
   */
  public ScoreBoardTypeDTO() {
  }

  public ScoreBoardTypeDTO(String name, RankingType rankingType) {
    // Delegates to the three-argument constructor, passing UNCATEGORISED (-1) as the category.
    this(name, rankingType, UNCATEGORISED);
  }

  public ScoreBoardTypeDTO(String name, RankingType rankingType, int category)
  {
    this.name = name;
    this.rankingType = rankingType;
    this.category = category;
  }

  public RankingType getRankingType() {
    return rankingType;
  }

  public void setRankingType(RankingType rankingType) {
    this.rankingType = rankingType;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  public int getCategory() {
    return category;
  }

  public void setCategory(int category) {
    this.category = category;
  }
}
