/*
 * Pairs a player's id with that player's response to a game message, stored as an int.
 */
package com.prilarex.cards.rest.api;

import java.util.UUID;

public class GameMessageResponseDTO
{
  private UUID playerId;
  private int response;

  public UUID getPlayerId() {
    return playerId;
  }

  public void setPlayerId(UUID playerId) {
    this.playerId = playerId;
  }

  public int getResponse() {
    return response;
  }

  public void setResponse(int response) {
    this.response = response;
  }
}
