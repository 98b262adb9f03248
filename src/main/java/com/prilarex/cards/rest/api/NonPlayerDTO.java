/*
 * Mutable bean for a participant without a seat. It has an id through HasId, stats through
 * StatHolder and a sequence number through SequencedStateDTO. It also holds a player state and a
 * list of actions. Both lists start empty, so a copy sent to someone else can leave actions empty.
 */
package com.prilarex.cards.rest.api;

import com.google.common.collect.Lists;
import com.prilarex.cards.rest.api.actions.ActionInfoDTO;
import com.prilarex.utils.id.HasId;

import java.util.List;
import java.util.UUID;

/**
 * A participant who holds no seat at the table, such as the table device itself; only the
 * non-player's own copy carries its actions.
 */
public class NonPlayerDTO implements HasId, StatHolder, SequencedStateDTO
{
  private UUID id;

  private String seqNo;

  /**
   * The same PlayerState type that seated players use.
   */
  private PlayerState state;

  /**
   * Left empty in copies meant for others, so only the non-player itself sees what it may do.
   */
  private List<ActionInfoDTO> actions = Lists.newArrayList();

  private List<StatDTO> stats = Lists.newArrayList();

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

  public PlayerState getState() {
    return state;
  }

  public void setState(PlayerState state) {
    this.state = state;
  }

  public List<ActionInfoDTO> getActions() {
    return actions;
  }

  public void setActions(List<ActionInfoDTO> actions) {
    this.actions = actions;
  }

  /**
   * Satisfies StatHolder, so code that handles stats generically can read a non-player too.
   */
  @Override
  public List<StatDTO> getStats() {
    return stats;
  }

  public void setStats(List<StatDTO> stats) {
    this.stats = stats;
  }
}
