/*
 * Base bean for a card as clients see it: a compound name plus an offset and a rotation. Static
 * helpers build the name from a deck name and an asset name and split it again at the first dot.
 */
package com.prilarex.cards.rest.api;

/**
 * A card as sent to clients; the name is the deck name and the asset name joined by a dot, e.g.
 * "standard54.ace_of_spades". Subclasses say what the card is; a plain CardDTO shows only its back.
 */
public class CardDTO
{
  private static final String NAME_DELIMITER = ".";

  private String name;

  private int offsetX;

  private int offsetY;

  private int rotation;

  public CardDTO() {
  }

  /**
   * E.g. ("standard54", "ace_of_spades") gives "standard54.ace_of_spades".
   */
  public static String name(String deckName, String assetName) {
    return deckName + NAME_DELIMITER + assetName;
  }

  /**
   * The part before the first dot, or the whole name when it has none.
   */
  public static String deckNameFromName(String name) {
    // Splits at the first dot, so a deck name that itself contains a dot will not survive the
    // round trip. A null name throws NullPointerException.
    int i = name.indexOf(NAME_DELIMITER);
    return i < 0 ? name : name.substring(0, i);
  }

  /**
   * The part after the first dot, or the whole name when it has none.
   */
  public static String assetNameFromName(String name) {
    int i = name.indexOf(NAME_DELIMITER);
    // E.g. "standard54.ace_of_spades" gives "ace_of_spades". Dots after the first one stay in the
    // asset name.
    return i < 0 ? name : name.substring(i + 1);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getOffsetX() {
    return offsetX;
  }

  public void setOffsetX(int offsetX) {
    this.offsetX = offsetX;
  }

  public int getOffsetY() {
    return offsetY;
  }

  public void setOffsetY(int offsetY) {
    this.offsetY = offsetY;
  }

  public int getRotation() {
    return rotation;
  }

  public void setRotation(int rotation) {
    this.rotation = rotation;
  }
}
