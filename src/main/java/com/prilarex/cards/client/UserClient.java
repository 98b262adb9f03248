/*
 * A single request reporting a user by id, returned unexecuted.
 */
package com.prilarex.cards.client;

import java.util.UUID;

import javax.ws.rs.client.Invocation;

public interface UserClient
{
    Invocation reportUser(UUID id);
}
