/*
 * Places one pile, identified by its id, at float x and y coordinates, with a preferred size.
 */
package com.prilarex.cards.rest.api;

import java.util.UUID;

public class LayoutInfoDTO
{
  /**
   * Sentinel for preferredSize, outside the range of real positive sizes.
   */
  public static final int PREFERRED_SIZE_AUTO = -1;
  private float pileX;
  private float pileY;
  private UUID pileId;
  /**
   * The size is 20 until a setter changes it; storing PREFERRED_SIZE_AUTO gives -1.
   */
  private int preferredSize = 20;

  public float getPileX() {
    return pileX;
  }

  public void setPileX(float pileX) {
    this.pileX = pileX;
  }

  public float getPileY() {
    return pileY;
  }

  public void setPileY(float pileY) {
    this.pileY = pileY;
  }

  public UUID getPileId() {
    return pileId;
  }

  public void setPileId(UUID pileId) {
    this.pileId = pileId;
  }

  public int getPreferredSize() {
    return preferredSize;
  }

  public void setPreferredSize(int preferredSize) {
    this.preferredSize = preferredSize;
  }
}
