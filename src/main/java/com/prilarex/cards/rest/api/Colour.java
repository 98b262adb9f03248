/*
 * Two card colours, black and red, as plain enum constants.
 */
package com.prilarex.cards.rest.api;

public enum Colour
{
  BLACK,
  RED
}
