/*
 * Mutable bean carrying the credentials a client sends when joining: name, password or token,
 * tracking id and auth type. The fields are plain strings, stored as given.
 */
package com.prilarex.cards.rest.api;

/**
 * Sign-in details a client sends to authenticate; authType names the auth provider, and an empty
 * one means anonymous.
 */
public class JoiningInfoDTO
{
  private String name;

  private String password;

  private String token;

  private String trackingId;

  /**
   * Tells which of the other fields the chosen provider needs.
   */
  private String authType;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getTrackingId() {
    return trackingId;
  }

  public void setTrackingId(String trackingId) {
    this.trackingId = trackingId;
  }

  public String getAuthType() {
    return authType;
  }

  public void setAuthType(String authType) {
    this.authType = authType;
  }
}
