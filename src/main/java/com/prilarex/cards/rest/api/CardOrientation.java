/*
 * Names the two orientations, horizontal and vertical, that a card can take.
 */
package com.prilarex.cards.rest.api;

public enum CardOrientation
{
  HORIZONTAL,
  VERTICAL
}
