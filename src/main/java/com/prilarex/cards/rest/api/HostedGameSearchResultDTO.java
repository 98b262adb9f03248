/*
 * Carries one page of hosted-game search hits. startIndex is the offset of the first hit in the
 * whole result.
 */
package com.prilarex.cards.rest.api;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of hosted games found: the hits from startIndex on, out of totalSize in all.
 */
public class HostedGameSearchResultDTO
{
  private List<HostedGameDTO> hits = new ArrayList<>();

  private int startIndex;

  /**
   * E.g. startIndex 20 with 10 hits out of 45 puts the next page at 30. A page ending at totalSize
   * is the last.
   */
  private int totalSize;

  public List<HostedGameDTO> getHits() {
    return hits;
  }

  public void setHits(List<HostedGameDTO> hits) {
    this.hits = hits;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public void setStartIndex(int startIndex) {
    this.startIndex = startIndex;
  }

  public int getTotalSize() {
    return totalSize;
  }

  public void setTotalSize(int totalSize) {
    this.totalSize = totalSize;
  }
}
