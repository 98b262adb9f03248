/*
 * Extends an image asset with the form factor it fits, and lists the card backs that come with the
 * app.
 */
package com.prilarex.cards.rest.api;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A card back asset; formFactor names the deck form factor it fits.
 */
public class CardBackAssetDTO extends AssetDTO
{
  /**
   * Card backs that come with the app, so they are never synced as DLC.
   */
  public static final List<String> BUILTIN_CARD_BACKS = ImmutableList.of("default", "triangles", "baraja_espanol");

  /**
   * Compare with a deck's getFormFactor, as in FiftyTwoCardDeck, which returns
   * FORM_FACTOR_DEFAULT.
   */
  private String formFactor;

  public String getFormFactor() {
    return formFactor;
  }

  public void setFormFactor(String formFactor) {
    this.formFactor = formFactor;
  }
}
