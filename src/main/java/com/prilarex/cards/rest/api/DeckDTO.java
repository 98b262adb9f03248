/*
 * Describes a deck asset, adding four things to AssetDTO: a default card back, a description URI,
 * a SKU id, and two lists of asset names and resource metadata. The three string fields are marked
 * as binding attributes. Both lists start empty, and their getters return the live lists, so
 * callers who add to them change this DTO. The constants name the two built-in decks and a default
 * thumbnail resolution.
 */
package com.prilarex.cards.rest.api;

import com.google.common.collect.ImmutableList;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessType;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessorType;
import com.prilarex.xml.bind.api.annotation.XmlBindAttribute;

import java.util.ArrayList;
import java.util.List;

@XmlBindAccessorType(XmlBindAccessType.FIELD)
public class DeckDTO extends AssetDTO
{
  /**
   * Evaluates to 120 * 4 = 480 dots per inch.
   */
  public static final int DEFAULT_THUMBNAIL_DPI = 120 * 4;
  public static final String DECK_STANDARD54 = "standard54";
  public static final String DECK_BARAJA_ESPANOLA = "baraja_espanol";
  /**
   * ImmutableList keeps the order standard54, then baraja_espanol, and throws
   * UnsupportedOperationException on any add or remove.
   */
  public static final List<String> BUILTIN_DECKS = ImmutableList.of(DECK_STANDARD54, DECK_BARAJA_ESPANOLA);

  @XmlBindAttribute
  private String defaultCardBack;

  @XmlBindAttribute
  private String descriptionUri;

  @XmlBindAttribute
  private String skuId;

  private List<String> assets = new ArrayList<>();

  private List<ResourceMetadataDTO> extendedMetadata = new ArrayList<>();

  public DeckDTO() {
  }

  public String getDefaultCardBack() {
    return defaultCardBack;
  }

  public void setDefaultCardBack(String defaultCardBack) {
    this.defaultCardBack = defaultCardBack;
  }

  public List<String> getAssets() {
    return assets;
  }

  public void setAssets(List<String> assets) {
    this.assets = assets;
  }

  public String getDescriptionUri() {
    return descriptionUri;
  }

  public void setDescriptionUri(String descriptionUri) {
    this.descriptionUri = descriptionUri;
  }

  public String getSkuId() {
    return skuId;
  }

  public void setSkuId(String skuId) {
    this.skuId = skuId;
  }

  public List<ResourceMetadataDTO> getExtendedMetadata() {
    return extendedMetadata;
  }

  public void setExtendedMetadata(List<ResourceMetadataDTO> extendedMetadata) {
    this.extendedMetadata = extendedMetadata;
  }
}
