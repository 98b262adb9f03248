/*
 * Carries a player's avatar colour as one packed ARGB int and optional raw image bytes.
 */
package com.prilarex.cards.rest.api;

/**
 * How a player appears in a game: a colour, as packed ARGB, and an optional image.
 */
public class AvatarSettingsDTO
{
  private int colourARGB;

  /**
   * The getter and setter share the array itself, so a caller that changes it changes this object.
   */
  private byte[] image;

  public int getColourARGB() {
    return colourARGB;
  }

  public void setColourARGB(int colourARGB) {
    this.colourARGB = colourARGB;
  }

  public byte[] getImage() {
    return image;
  }

  public void setImage(byte[] image) {
    this.image = image;
  }
}
