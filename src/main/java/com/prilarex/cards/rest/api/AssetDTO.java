/*
 * Mutable bean describing an image asset and the densities the server can supply it in. The static
 * densityToRequest turns a device's suggested density into the one to fetch, using only
 * availableDensities. The other fields are carried unchanged. BackgroundDTO and CardBackAssetDTO
 * extend it with fields of their own.
 */
package com.prilarex.cards.rest.api;

import com.prilarex.utils.name.HasName;

import java.util.ArrayList;
import java.util.List;

/**
 * A named image asset offered by the server in one or more densities (dpi).
 */
public class AssetDTO implements HasName
{
  private String name;

  private String label;

  private int width;

  private int height;

  /**
   * Starts empty, which densityToRequest treats as "use the suggested density". A null list set
   * through the setter makes densityToRequest throw NullPointerException.
   */
  private List<Integer> availableDensities = new ArrayList<>();

  private String skuFeature;

  private int flags;

  /**
   * Picks the density to ask for: the smallest available density at least the suggested one, else
   * the largest available; the suggested density itself when none is listed.
   */
  public static int densityToRequest(AssetDTO asset, int suggestedDensity) {
    // MAX_VALUE marks "no density at or above the suggestion found yet".
    int above = Integer.MAX_VALUE;
    int largest = 0;
    for (int density : asset.getAvailableDensities()) {
      // Keeps the smallest density that is not below the suggestion. With densities 160, 320, 480
      // and a suggestion of 240, only 320 and 480 qualify, and 320 is kept.
      if (density >= suggestedDensity && density < above) {
        above = density;
      }
      // Tracked on every pass, for when no density qualifies. With the same list and a suggestion
      // of 600, nothing qualifies and 480 is returned.
      largest = Math.max(largest, density);
    }
    // An empty list leaves both markers unchanged, so the suggestion itself is returned. The list
    // order does not matter.
    return above != Integer.MAX_VALUE ? above : largest != 0 ? largest : suggestedDensity;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public List<Integer> getAvailableDensities() {
    return availableDensities;
  }

  public void setAvailableDensities(List<Integer> availableDensities) {
    this.availableDensities = availableDensities;
  }

  public String getSkuFeature() {
    return skuFeature;
  }

  public void setSkuFeature(String skuFeature) {
    this.skuFeature = skuFeature;
  }

  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }
}
