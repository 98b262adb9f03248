/*
 * Bean that lets a table's state be versioned through SequencedStateDTO; unlike PileDTO it does
 * not implement HasId, although it has getId.
 */
package com.prilarex.cards.rest.api;

import java.util.UUID;

/**
 * The table's id and sequence number.
 */
public class TableDTO implements SequencedStateDTO
{
  private UUID id;

  private String seqNo;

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
}
