/*
 * Describes one player of a hosted game as a bean: identity, state, colour, connection, turn,
 * stats, achievements and avatar. It implements HasId and StatHolder, and its list fields start
 * empty, so a player with no stats or achievements still has lists.
 */
package com.prilarex.cards.rest.api;

import com.google.common.collect.Lists;
import com.prilarex.utils.id.HasId;

import java.net.URI;
import java.util.List;
import java.util.UUID;

/**
 * A player taking part in a hosted game; flags bit 1 marks a player with no principal.
 */
public class PlayerDTO implements HasId, StatHolder
{
  private UUID id;

  private String name;

  private PlayerState state;

  /**
   * Colour packed into one int in the usual ARGB layout, with alpha in the top 8 bits, then red,
   * green and blue; 0xFFFF0000 is opaque red.
   */
  private int colourARGB;

  /**
   * Defaults to false, as does myTurn, until a setter runs.
   */
  private boolean connected;

  private boolean myTurn;

  /**
   * Kept as a raw int; no method here tests or sets single bits.
   */
  private int flags;

  private List<StatDTO> stats = Lists.newArrayList();

  /**
   * Qualified names of the achievements the player holds.
   */
  private List<String> achievements = Lists.newArrayList();

  private AvatarSettingsDTO avatarSettings;

  /**
   * Relative to the player's resource when set; null when the player has no image.
   */
  private URI avatarUri;

  @Override
  public UUID getId() {
    return id;
  }

  public void setId(UUID id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public PlayerState getState() {
    return state;
  }

  public void setState(PlayerState state) {
    this.state = state;
  }

  public int getColourARGB() {
    return colourARGB;
  }

  public void setColourARGB(int colourARGB) {
    this.colourARGB = colourARGB;
  }

  public boolean isConnected() {
    return connected;
  }

  public void setConnected(boolean connected) {
    this.connected = connected;
  }

  public boolean isMyTurn() {
    return myTurn;
  }

  public void setMyTurn(boolean myTurn) {
    this.myTurn = myTurn;
  }

  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  @Override
  public List<StatDTO> getStats() {
    return stats;
  }

  public void setStats(List<StatDTO> stats) {
    this.stats = stats;
  }

  /**
   * Returns the live list rather than a copy.
   */
  public List<String> getAchievements() {
    return achievements;
  }

  public void setAchievements(List<String> achievements) {
    this.achievements = achievements;
  }

  public AvatarSettingsDTO getAvatarSettings() {
    return avatarSettings;
  }

  public void setAvatarSettings(AvatarSettingsDTO avatarSettings) {
    this.avatarSettings = avatarSettings;
  }

  public URI getAvatarUri() {
    return avatarUri;
  }

  public void setAvatarUri(URI avatarUri) {
    this.avatarUri = avatarUri;
  }
}
