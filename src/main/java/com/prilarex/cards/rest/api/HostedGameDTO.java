/*
 * Snapshot of a hosted game: id, game type name, lifecycle state, title, match type and threshold,
 * flag bits, and lists of players, non-players, partnerships and message ids. It also records a
 * dealer, an owner, a can-start flag and a count of deals played. Every list starts empty and
 * mutable, and getters return the live list. getPlayerIds exposes a derived view of the players'
 * ids.
 */
package com.prilarex.cards.rest.api;

import com.google.common.collect.Lists;
import com.prilarex.utils.id.Uuids;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HostedGameDTO
{
  /**
   * Bit 1 of flags; test with (flags & FLAG_SHOW_DEALER_BUTTON) != 0.
   */
  public static final int FLAG_SHOW_DEALER_BUTTON = 1;

  private UUID id;
  private String gameType;
  private State state;
  private String title;
  private MatchType matchType;
  private int matchThreshold;
  private int flags;
  private List<PlayerDTO> players = new ArrayList<>();
  private List<NonPlayerDTO> nonPlayers= new ArrayList<>();
  private List<PartnerDTO> partnerships = Lists.newArrayList();
  private List<UUID> messages = Lists.newArrayList();
  private UUID dealerId;

  private UUID ownerPlayerId;

  private boolean canStart;

  private int dealsPlayed;

  public HostedGameDTO() {
  }

  /**
   * The remaining fields keep their defaults: null references, zero counts and false for canStart.
   */
  public HostedGameDTO(UUID id, String gameType, State state) {
    this.id = id;
    this.gameType = gameType;
    this.state = state;
  }

  public MatchType getMatchType() {
    return matchType;
  }

  public void setMatchType(MatchType matchType) {
    this.matchType = matchType;
  }

  public int getMatchThreshold() {
    return matchThreshold;
  }

  public void setMatchThreshold(int matchThreshold) {
    this.matchThreshold = matchThreshold;
  }

  public State getState() {
    return state;
  }

  public void setState(State state) {
    this.state = state;
  }

  public String getGameType() {
    return gameType;
  }

  public void setGameType(String gameType) {
    this.gameType = gameType;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public UUID getId() {
    return id;
  }

  public void setId(UUID id) {
    this.id = id;
  }

  /**
   * Lists.transform returns a lazy view, not a copy. Changes to the players list show up in it,
   * and each access applies Uuids.getId again. A later setPlayers call is not reflected in a view
   * taken earlier.
   */
  public List<? extends UUID> getPlayerIds() {
    return Lists.transform(players, Uuids.getId);
  }

  public List<PlayerDTO> getPlayers() {
    return players;
  }

  public void setPlayers(List<PlayerDTO> players) {
    this.players = players;
  }

  public UUID getOwnerPlayerId() {
    return ownerPlayerId;
  }

  public void setOwnerPlayerId(UUID playerId) {
    this.ownerPlayerId = playerId;
  }

  /**
   * Named getCanStart rather than isCanStart, so the bean property is canStart read through a
   * get-style accessor.
   */
  public boolean getCanStart() {
    return canStart;
  }

  public void setCanStart(boolean canStart) {
    this.canStart = canStart;
  }

  public int getDealsPlayed() {
    return dealsPlayed;
  }

  public void setDealsPlayed(int dealsPlayed) {
    this.dealsPlayed = dealsPlayed;
  }

  public UUID getDealerId() {
    return dealerId;
  }

  public void setDealerId(UUID dealerId) {
    this.dealerId = dealerId;
  }

  /**
   * The accessor pair names the property partners, while the field is called partnerships.
   */
  public List<PartnerDTO> getPartners() {
    return partnerships;
  }

  public void setPartners(List<PartnerDTO> partners) {
    this.partnerships = partners;
  }

  public List<UUID> getMessages() {
    return messages;
  }

  public void setMessages(List<UUID> messages) {
    this.messages = messages;
  }

  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public List<NonPlayerDTO> getNonPlayers() {
    return nonPlayers;
  }

  public void setNonPlayers(List<NonPlayerDTO> nonPlayers) {
    this.nonPlayers = nonPlayers;
  }

  /**
   * Lifecycle states of a hosted game.
   */
  public enum State
  {
    WAITING,
    STARTED,
    FINISHED,
    PAUSED
  }
}
