/*
 * Extends an image asset with the ARGB colour piles are drawn in over this background.
 */
package com.prilarex.cards.rest.api;

/**
 * A table background asset; pileColour is the ARGB colour piles are drawn in over it.
 */
public class BackgroundDTO extends AssetDTO
{
  private int pileColour;

  public int getPileColour() {
    return pileColour;
  }

  public void setPileColour(int pileColour) {
    this.pileColour = pileColour;
  }
}
