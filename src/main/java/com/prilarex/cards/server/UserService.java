/*
 * Lets a caller report another user by UUID. Reporting oneself gives 403, and an unknown target
 * gives 404. Otherwise the report is recorded with the reporter's id, or null for an anonymous
 * caller. If the target no longer exists afterwards, the server is told the user was banned.
 */
package com.prilarex.cards.server;

import com.prilarex.cards.security.CardsPrincipal;
import com.prilarex.cards.userstore.UserStore;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("users/{userId}")
@Produces( { MediaType.APPLICATION_XML } )
public class UserService {

    @PathParam("userId")
    private UUID userId;

    @PUT
    @Path("report")
    public Response report(@Context HttpServletRequest request)
    {

        CardsPrincipal principal = GameService.getPrincipal(request);

        Response resp;
        // Only an authenticated caller can hit this self-report check; anonymous callers go on to
        // the report.
        if (principal != null && principal.getId().equals(userId)) {
            resp = Response.status(Response.Status.FORBIDDEN).build();
        }
        else {
            UserStore userStore = CardServer.get().getUserStore();

            if (!userStore.userExists(userId)) {
                resp = Response.status(Response.Status.NOT_FOUND).build();
            }
            else {
                userStore.reportUser(principal == null ? null : principal.getId(), userId);
                // Existence is checked again because reportUser may remove the user. A user who is
                // gone after the report is treated as banned.
                if (!userStore.userExists(userId)) {
                    CardServer.get().onUserBanned(userId);
                }
                resp = Response.noContent().build();
            }
        }
        return resp;
    }
}
