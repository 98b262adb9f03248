/*
 * Parses HTTP Basic Authorization headers into a UUID and a secret, decoding the Base64 through
 * the Platform service taken from the registry. Also builds 401 responses that challenge the
 * client for Basic credentials in one of two realms.
 */
package com.prilarex.cards.server;

import com.google.common.base.Charsets;
import com.prilarex.platform.Platform;
import com.prilarex.utils.Pair;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

public class HeaderUtils {
    private final ServiceRegistry serviceRegistry;

    public HeaderUtils(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    /**
     * A null header means no credentials and returns null, while a header not starting with "Basic
     * " gives 401. The decoded text is split at its first colon: the part before must be a UUID,
     * and the rest, which may contain further colons, is the token. For example, "id:ab:c" yields
     * the token "ab:c". A malformed id makes UUID.fromString throw IllegalArgumentException.
     */
    public Pair<UUID, String> activationIdAndToken(String authzHeader) {
        Pair pair;
        if (authzHeader == null) {
            pair = null;
        } else {
            Platform platform = serviceRegistry.getService(Platform.class);
            final String basic = "Basic ";
            if (!authzHeader.startsWith(basic)) {
                throw new WebApplicationException("Invalid Authorization header", Response.Status.UNAUTHORIZED);
            }
            String base64 = authzHeader.substring(basic.length()).trim();
            String plainText = new String(platform.util().base64().parseBase64Binary(base64), Charsets.UTF_8);
            int i = plainText.indexOf(':');
            pair = Pair.of(UUID.fromString(plainText.substring(0, i)), plainText.substring(i + 1));
        }
        return pair;
    }

    /**
     * Player credentials use the same id:secret Basic format, so parsing is shared with activation
     * credentials.
     */
    public Pair<UUID, String> playerIdAndPassword(String authzHeader) {
        return activationIdAndToken(authzHeader);
    }

    /**
     * The two challenges differ only in realm, which lets a client tell a licence prompt from a
     * login prompt.
     */
    public static Response unauthorizedNeedsLicence() {
        return Response.status(Response.Status.UNAUTHORIZED)
                .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"dorvolia-licence\"")
                .build();
    }

    public static Response unauthorizedNeedsAuthentication() {
        return Response.status(Response.Status.UNAUTHORIZED)
                .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"dorvolia\"")
                .build();
    }



}
