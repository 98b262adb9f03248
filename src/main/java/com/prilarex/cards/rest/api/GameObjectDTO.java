/*
 * Mutable bean for one image placed on the table. It carries an id through HasId and a sequence
 * number through SequencedStateDTO. It also holds an asset path, a position, an origin within the
 * image and a z-order. All ints stay 0 until set.
 */
package com.prilarex.cards.rest.api;

import com.prilarex.utils.id.HasId;

import java.util.UUID;

/**
 * An image placed on the table, such as a cribbage board or peg; positions are in whole table
 * units and the origin is the point of the image placed at the position.
 */
public class GameObjectDTO implements HasId, SequencedStateDTO
{
  /**
   * The identity exposed through HasId.
   */
  private UUID id;

  /**
   * Kept as a string and read and written through SequencedStateDTO, like the seqNo of the other
   * sequenced DTOs.
   */
  private String seqNo;

  private String assetPath;

  private int x;

  private int y;

  /**
   * A point within the image, not on the table. It is the point placed at (x, y).
   */
  private int originX;

  private int originY;

  /**
   * Carried as given. The getter and setter names keep the capital Z.
   */
  private int zOrder;

  @Override
  public UUID getId() {
    return id;
  }

  public void setId(UUID id) {
    this.id = id;
  }

  @Override
  public String getSeqNo() {
    return seqNo;
  }

  @Override
  public void setSeqNo(String seqNo) {
    this.seqNo = seqNo;
  }

  public String getAssetPath() {
    return assetPath;
  }

  public void setAssetPath(String assetPath) {
    this.assetPath = assetPath;
  }

  public int getX() {
    return x;
  }

  public void setX(int x) {
    this.x = x;
  }

  public int getY() {
    return y;
  }

  public void setY(int y) {
    this.y = y;
  }

  public int getOriginX() {
    return originX;
  }

  public void setOriginX(int originX) {
    this.originX = originX;
  }

  public int getOriginY() {
    return originY;
  }

  public void setOriginY(int originY) {
    this.originY = originY;
  }

  public int getZOrder() {
    return zOrder;
  }

  public void setZOrder(int zOrder) {
    this.zOrder = zOrder;
  }
}
