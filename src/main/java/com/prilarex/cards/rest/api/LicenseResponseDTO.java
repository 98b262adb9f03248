/*
 * Carries a licence check's signed data and signature, with the session they belong to.
 */
package com.prilarex.cards.rest.api;

import java.util.UUID;

/**
 * A licence check response, signed data and signature, sent to the server for activation.
 */
public class LicenseResponseDTO
{
  /**
   * Same type and role as the sessionId of ActivationTokenDTO.
   */
  private UUID sessionId;

  private String signedData;

  private String signature;

  public UUID getSessionId() {
    return sessionId;
  }

  public void setSessionId(UUID sessionId) {
    this.sessionId = sessionId;
  }

  public String getSignedData() {
    return signedData;
  }

  public void setSignedData(String signedData) {
    this.signedData = signedData;
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }
}
