/*
 * Builds user requests under the server's users path; reportUser returns a PUT with the shared
 * empty entity to users/<userId>/report, for the caller to invoke.
 */
package com.prilarex.cards.client.impl;

import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.client.UserClient;

import java.net.URI;
import java.util.UUID;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;

public class UserClientImpl implements UserClient {

    WebTarget target;

    public UserClientImpl(Client client, URI cardsServerWarURI) {
        target = client.target(cardsServerWarURI).path("users");
    }

    @Override
    public Invocation reportUser(UUID user) {
        return target.path("{userId}/report").resolveTemplate("userId", user).
                request().buildPut(CardsClient.EMPTY_ENTITY);
    }
}
