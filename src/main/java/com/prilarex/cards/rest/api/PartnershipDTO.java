/*
 * Mutable bean for one partnership's name, sequence number and stats. The stats list starts empty
 * and is returned as is. Unlike NonPlayerDTO, this class does not implement StatHolder.
 */
package com.prilarex.cards.rest.api;

import com.google.common.collect.Lists;
import com.prilarex.utils.name.HasName;

import java.util.List;

/**
 * A partnership's name, sequence number and stats.
 */
public class PartnershipDTO implements HasName, SequencedStateDTO
{
  private String name;

  private String seqNo;

  /**
   * The getter returns this same list, so callers add stats to it in place.
   */
  private List<StatDTO> stats = Lists.newArrayList();

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getSeqNo() {
    return seqNo;
  }

  @Override
  public void setSeqNo(String seqNo) {
    this.seqNo = seqNo;
  }

  public List<StatDTO> getStats() {
    return stats;
  }

  public void setStats(List<StatDTO> stats) {
    this.stats = stats;
  }
}
