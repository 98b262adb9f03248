/*
 * A Principal extended with user id, tracking id, image bytes and provider name.
 */
package com.prilarex.cards.server.auth;

import java.security.Principal;

public interface ServerAuthPrincipal extends Principal {
    String getUserId();
    String getTrackingId();
    byte[] getImage();
    String getProviderName();
}
