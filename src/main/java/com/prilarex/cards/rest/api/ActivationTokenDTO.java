/*
 * Carries the session token a server grants on activating a licence, with its expiry and account
 * category.
 */
package com.prilarex.cards.rest.api;

import java.util.UUID;

/**
 * The session token a server grants on activating a licence, valid until expiryTimestampMs.
 */
public class ActivationTokenDTO
{
  /**
   * Same type and role as the sessionId of LicenseResponseDTO.
   */
  private UUID sessionId;

  private String token;

  /**
   * Stays 0 until set. The name marks the value as milliseconds.
   */
  private long expiryTimestampMs;

  private String accountCategory;

  public UUID getSessionId() {
    return sessionId;
  }

  public void setSessionId(UUID sessionId) {
    this.sessionId = sessionId;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public long getExpiryTimestampMs() {
    return expiryTimestampMs;
  }

  public void setExpiryTimestampMs(long expiryTimestampMs) {
    this.expiryTimestampMs = expiryTimestampMs;
  }

  public String getAccountCategory() {
    return accountCategory;
  }

  public void setAccountCategory(String accountCategory) {
    this.accountCategory = accountCategory;
  }
}
