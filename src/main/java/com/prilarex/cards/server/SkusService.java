/*
 * Lists the SKU ids purchased under the caller's license. The activation id and token come from
 * the Authorization header. They are checked against ActivationStore and resolved to a license id,
 * whose purchases are then fetched from ServerIAPService. The public constructor uses the global
 * ServiceRegistry; the package-private one accepts any registry.
 */
package com.prilarex.cards.server;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.prilarex.cards.rest.api.StringListDTO;
import com.prilarex.cards.server.activation.ActivationException;
import com.prilarex.cards.server.activation.ActivationStore;
import com.prilarex.cards.server.iap.ServerIAPService;
import com.prilarex.utils.Pair;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Path("skus")
@Produces( { "application/xml" })
public class SkusService
{

    private final ServiceRegistry serviceRegistry;

    public SkusService()
    {
        this(ServiceRegistry.get());
    }

    // Lets a caller supply its own registry in place of the global one.
    SkusService(ServiceRegistry serviceRegistry)
    {
        this.serviceRegistry = serviceRegistry;
    }

    @GET
    public StringListDTO getSkus(@Context HttpServletRequest request)
    {
        StringListDTO dto;
        Pair<UUID, String> activationIdAndToken = new HeaderUtils(serviceRegistry)
                .activationIdAndToken(request.getHeader(HttpHeaders.AUTHORIZATION));
            // A null result from the header parser is rejected with 401 before any service lookup.
            if (activationIdAndToken == null)
            {
                throw new WebApplicationException(Response.Status.UNAUTHORIZED);
            }

            ActivationStore activationStore = serviceRegistry.getService(ActivationStore.class);
            // When no ActivationStore is registered, the token is not checked and an empty list is
            // returned.
            if (activationStore == null)
            {
                dto = new StringListDTO(Collections.emptyList());
            }
            else
            {
                try
                {
                    if (!activationStore.isTokenValid(activationIdAndToken.first, activationIdAndToken.second))
                    {
                        throw new WebApplicationException(Response.Status.UNAUTHORIZED);
                    }
                    // An absent license id means the activation has no license, which also gets
                    // 401.
                    Optional<String> licenseId =
                            activationStore.licenseId(activationIdAndToken.first);
                    if (!licenseId.isPresent())
                    {
                        throw new WebApplicationException(Response.Status.UNAUTHORIZED);
                    }
                    ServerIAPService iapService =
                            serviceRegistry.getService(ServerIAPService.class);
                    Set<String> purchasedSkuIds;
                    purchasedSkuIds = iapService.getPurchasedSkuIds(licenseId.get());
                    // The purchased set is copied into an immutable list, in the set's iteration
                    // order.
                    dto = new StringListDTO(ImmutableList.copyOf(purchasedSkuIds));

                } catch (ActivationException ex)
                {
                    Logger.getLogger(SkusService.class.getName())
                            .log(Level.WARNING, "Unable to query license.", ex);
                    // A store failure is logged and reported as 500 rather than 401.
                    throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
                }
            }
            return dto;
    }
}
