package com.prilarex.cards.rest.api;

/**
 * A face-up joker; it is known by its name alone.
 */
public class JokerDTO extends CardDTO
{
}
