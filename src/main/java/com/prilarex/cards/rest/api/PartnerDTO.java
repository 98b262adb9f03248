/*
 * Mutable bean linking one player, by id, to a named partnership and a role in it. The static
 * Function maps partner entries to their player ids.
 */
package com.prilarex.cards.rest.api;

import com.google.common.base.Function;
import com.prilarex.utils.name.HasName;

import java.util.UUID;

/**
 * One player's place in a partnership: the partnership's name, e.g. "N-S", and the player's role
 * in it, e.g. "N".
 */
public class PartnerDTO implements HasName
{
  /**
   * For Guava transforms, e.g. turning a partnership's list of partner entries into the ids of its
   * players.
   */
  public static final Function<PartnerDTO, UUID> getPlayerId = new Function<PartnerDTO, UUID>() {
    @Override
    public UUID apply(PartnerDTO input) {
      return input.getPlayerId();
    }
  };

  /**
   * The partnership's name, which matches PartnershipDTO.getName.
   */
  private String name;

  private String role;

  private UUID playerId;

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getRole() {
    return role;
  }

  public void setRole(String role) {
    this.role = role;
  }

  public UUID getPlayerId() {
    return playerId;
  }

  public void setPlayerId(UUID playerId) {
    this.playerId = playerId;
  }
}
