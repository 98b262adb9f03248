/*
 * Carries one pile of a game table between server and client as a plain bean, with a no-argument
 * constructor and a setter for every field. It implements HasId, HasName and SequencedStateDTO, so
 * code that works on ids, names or sequence numbers can take a pile. Its only behaviour is
 * isVirtual, a static test against the dealer constant.
 */
package com.prilarex.cards.rest.api;

import com.prilarex.utils.id.HasId;
import com.prilarex.utils.name.HasName;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A pile as seen by one player: its cards, its default action and how it is laid out.
 */
public class PileDTO implements HasId, HasName, SequencedStateDTO
{
  /**
   * Id of the dealer's pile, which is virtual: it holds no cards and is never fetched.
   */
  public static final UUID PILE_DEALER = UUID.fromString("00000000-0000-0000-0000-000000000001");

  private UUID id;

  /**
   * Sequence number of the pile's state, exposed through SequencedStateDTO and kept as a string.
   */
  private String seqNo;

  private String name;

  /**
   * Starts empty, so a pile read with no card elements still has a list.
   */
  private List<CardDTO> cards = new ArrayList<>();

  private String defaultAction;

  private PileOrientation pileOrientation;

  private CardOrientation cardOrientation;

  /**
   * The full constructor does not set this, so it stays null until setLayoutInfo is called.
   */
  private LayoutInfoDTO layoutInfo;

  public PileDTO() {
  }

  public PileDTO(UUID id, String seqNo, String name, List<CardDTO> cards, String defaultAction,
                 PileOrientation pileOrientation, CardOrientation cardOrientation) {
    this.id = id;
    this.seqNo = seqNo;
    this.name = name;
    // Stores the caller's list itself, not a copy, and a null argument replaces the empty default
    // with null.
    this.cards = cards;
    this.defaultAction = defaultAction;
    this.pileOrientation = pileOrientation;
    this.cardOrientation = cardOrientation;
  }

  /**
   * True for ids of piles that exist only by convention, such as the dealer's.
   */
  public static boolean isVirtual(UUID pileId) {
    // Calling equals on the constant means a null pileId gives false rather than an exception.
    return PILE_DEALER.equals(pileId);
  }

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

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Returns the live list, so changes made through it change this pile.
   */
  public List<CardDTO> getCards() {
    return cards;
  }

  public void setCards(List<CardDTO> cards) {
    this.cards = cards;
  }

  public String getDefaultAction() {
    return defaultAction;
  }

  public void setDefaultAction(String defaultAction) {
    this.defaultAction = defaultAction;
  }

  public PileOrientation getPileOrientation() {
    return pileOrientation;
  }

  public void setPileOrientation(PileOrientation pileOrientation) {
    this.pileOrientation = pileOrientation;
  }

  public CardOrientation getCardOrientation() {
    return cardOrientation;
  }

  public void setCardOrientation(CardOrientation cardOrientation) {
    this.cardOrientation = cardOrientation;
  }

  public LayoutInfoDTO getLayoutInfo() {
    return layoutInfo;
  }

  public void setLayoutInfo(LayoutInfoDTO layoutInfo) {
    this.layoutInfo = layoutInfo;
  }
}
