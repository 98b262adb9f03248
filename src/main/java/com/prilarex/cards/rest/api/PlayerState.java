package com.prilarex.cards.rest.api;

/**
 * Player's status within a match.
 */
public enum PlayerState
{
  /** The player is in-game. */
  PLAYING,
  /** The player has won the game. */
  WON,
  /** The player has lost the game and is out. */
  LOST,
  /** No one won or lost but the match ended. */
  DRAWN,
  /** The player has left the game. */
  QUIT,

  /** The player has not yet started the match. */
  WAITING_TO_START,

  /**
   * Undocumented state; it is kept separate from WON, LOST and DRAWN.
   */
  ENDED,

  /** The player has logged out. */
  LOGGED_OUT
}
