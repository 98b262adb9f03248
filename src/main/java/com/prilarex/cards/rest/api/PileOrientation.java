/*
 * Six ways a pile can be laid out: four compass directions, a stack, or a single card.
 */
package com.prilarex.cards.rest.api;

public enum PileOrientation
{
  NORTH,
  SOUTH,
  EAST,
  WEST,
  STACK,
  SINGLE_CARD
}
