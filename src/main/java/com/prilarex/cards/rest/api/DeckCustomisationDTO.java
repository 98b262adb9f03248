/*
 * Carries a deck customisation as a list of excluded cards, bound field by field. The list starts
 * empty rather than null, but the setter stores whatever it is given, including null.
 */
package com.prilarex.cards.rest.api;

import com.prilarex.xml.bind.api.annotation.XmlBindAccessType;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessorType;

import java.util.ArrayList;
import java.util.List;

@XmlBindAccessorType(XmlBindAccessType.FIELD)
public class DeckCustomisationDTO
{
  private List<CardDTO> excludedCards = new ArrayList<>();

  public DeckCustomisationDTO() {
  }

  public List<CardDTO> getExcludedCards() {
    return excludedCards;
  }

  public void setExcludedCards(List<CardDTO> excludedCards) {
    this.excludedCards = excludedCards;
  }
}
