/*
 * Carries a hosted-game search, either by a name string or by serialised locator bytes.
 */
package com.prilarex.cards.rest.api;

/**
 * Search for hosted games by player name, or by a serialised player locator.
 */
public class HostedGameSearchQueryDTO
{
  private String queryString;

  /**
   * The getter and setter share this array.
   */
  private byte[] locatorInfo;

  public String getQueryString() {
    return queryString;
  }

  public void setQueryString(String queryString) {
    this.queryString = queryString;
  }

  public byte[] getLocatorInfo() {
    return locatorInfo;
  }

  public void setLocatorInfo(byte[] locatorInfo) {
    this.locatorInfo = locatorInfo;
  }
}
