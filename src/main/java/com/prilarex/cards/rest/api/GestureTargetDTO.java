/*
 * Names the target of a gesture by id, an int index and a sequence string. There are no checks, so
 * the index may hold any int, negatives included.
 */
package com.prilarex.cards.rest.api;

import java.util.UUID;

public class GestureTargetDTO
{
  private UUID targetId;
  private int targetIndex;
  private String targetSeqNo;

  public UUID getTargetId() {
    return targetId;
  }

  public void setTargetId(UUID targetId) {
    this.targetId = targetId;
  }

  public int getTargetIndex() {
    return targetIndex;
  }

  public void setTargetIndex(int targetIndex) {
    this.targetIndex = targetIndex;
  }

  public String getTargetSeqNo() {
    return targetSeqNo;
  }

  public void setTargetSeqNo(String targetSeqNo) {
    this.targetSeqNo = targetSeqNo;
  }
}
