/*
 * Holds a table layout as a list of per-pile coordinate entries, starting as an empty mutable
 * list.
 */
package com.prilarex.cards.rest.api;

import com.google.common.collect.Lists;

import java.util.List;

public class LayoutDTO
{
  private List<LayoutInfoDTO> pileCoords = Lists.newArrayList();

  public List<LayoutInfoDTO> getPileCoords() {
    return pileCoords;
  }

  public void setPileCoords(List<LayoutInfoDTO> pileCoords) {
    this.pileCoords = pileCoords;
  }
}
