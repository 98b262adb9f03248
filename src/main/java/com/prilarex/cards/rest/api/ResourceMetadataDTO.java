/*
 * Per-resource card metadata: a corner index label, its colour as an int, and an orientation as an
 * int. All three are bound as attributes through field binding. The SUIT_SYMBOL constants hold the
 * Unicode spade, heart, diamond and club characters for use as labels. No setter checks its input,
 * so any int is accepted for colour or orientation.
 */
package com.prilarex.cards.rest.api;

import com.prilarex.xml.bind.api.annotation.XmlBindAccessType;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessorType;
import com.prilarex.xml.bind.api.annotation.XmlBindAttribute;

@XmlBindAccessorType(XmlBindAccessType.FIELD)
public class ResourceMetadataDTO
{
  public static final String SUIT_SYMBOL_SPADES = "\u2660";
  public static final String SUIT_SYMBOL_HEARTS = "\u2665";
  public static final String SUIT_SYMBOL_DIAMONDS = "\u2666";
  public static final String SUIT_SYMBOL_CLUBS = "\u2663";

  @XmlBindAttribute
  private String cornerIndexLabel;

  /**
   * Stays 0 when never set, since it is a primitive int with no initialiser.
   */
  @XmlBindAttribute
  private int cornerIndexColour;

  /**
   * A plain int, not an enum, so no value is rejected.
   */
  @XmlBindAttribute
  private int orientation;

  public ResourceMetadataDTO() {
  }

  public String getCornerIndexLabel() {
    return cornerIndexLabel;
  }

  public void setCornerIndexLabel(String cornerIndexLabel) {
    this.cornerIndexLabel = cornerIndexLabel;
  }

  public int getCornerIndexColour() {
    return cornerIndexColour;
  }

  public void setCornerIndexColour(int cornerIndexColour) {
    this.cornerIndexColour = cornerIndexColour;
  }

  public int getOrientation() {
    return orientation;
  }

  public void setOrientation(int orientation) {
    this.orientation = orientation;
  }
}
