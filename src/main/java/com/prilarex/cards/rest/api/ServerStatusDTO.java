/*
 * Bean the server fills and a client reads to learn which server it reached, which version that
 * server runs and how users may sign in. Every field has a plain getter and setter; the list
 * starts empty and the promotion fields stay null unless set.
 */
package com.prilarex.cards.rest.api;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * What a server tells about itself: its version, name, sign-in providers and any promotion.
 */
public class ServerStatusDTO
{
  /**
   * Major, minor and patch are kept as three separate ints, the same parts that Version holds and
   * orders major first.
   */
  private int majorVersion;

  private int minorVersion;

  private int patchVersion;

  private String serverName;

  private String recommendedClientVersion;

  /**
   * Names of sign-in providers; an empty list, not null, when the server lists none and no setter
   * has replaced it.
   */
  private List<String> authProviders = new ArrayList<>();

  private String promoText;

  private URI promoUri;

  public int getMajorVersion() {
    return majorVersion;
  }

  public void setMajorVersion(int majorVersion) {
    this.majorVersion = majorVersion;
  }

  public int getMinorVersion() {
    return minorVersion;
  }

  public void setMinorVersion(int minorVersion) {
    this.minorVersion = minorVersion;
  }

  public int getPatchVersion() {
    return patchVersion;
  }

  public void setPatchVersion(int patchVersion) {
    this.patchVersion = patchVersion;
  }

  public String getServerName() {
    return serverName;
  }

  public void setServerName(String serverName) {
    this.serverName = serverName;
  }

  public String getRecommendedClientVersion() {
    return recommendedClientVersion;
  }

  public void setRecommendedClientVersion(String recommendedClientVersion) {
    this.recommendedClientVersion = recommendedClientVersion;
  }

  public List<String> getAuthProviders() {
    return authProviders;
  }

  public void setAuthProviders(List<String> authProviders) {
    this.authProviders = authProviders;
  }

  public String getPromoText() {
    return promoText;
  }

  public void setPromoText(String promoText) {
    this.promoText = promoText;
  }

  public URI getPromoUri() {
    return promoUri;
  }

  public void setPromoUri(URI promoUri) {
    this.promoUri = promoUri;
  }
}
