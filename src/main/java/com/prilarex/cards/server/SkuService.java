/*
 * Serves a single SKU named by the path segment. A GET on the SKU itself returns promo text looked
 * up in a properties file. The nonce and register subresources both authenticate the same way:
 * they parse the Authorization header into an activation id and token, ask ActivationStore whether
 * the token is valid, resolve the license id, and only then call ServerIAPService. Errors map to
 * HTTP statuses: 401 for a bad token or unknown license, 500 for store or IAP failures, and 400
 * when purchase validation fails.
 */
package com.prilarex.cards.server;

import com.google.common.base.Optional;
import com.prilarex.cards.rest.api.SkuDTO;
import com.prilarex.cards.server.activation.ActivationException;
import com.prilarex.cards.server.activation.ActivationStore;
import com.prilarex.cards.server.iap.IAPException;
import com.prilarex.cards.server.iap.IAPValidationFailureException;
import com.prilarex.cards.server.iap.ServerIAPService;
import com.prilarex.utils.Pair;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

@Path("skus/{skuId}")
@Produces( { "application/xml" })
public class SkuService
{
    // Shared by all instances and filled once by the static initializer. If loading fails it may
    // stay empty, and getSku then returns null promo fields.
    private static final Properties props = new Properties();
    private static final Logger log = Logger.getLogger(SkuService.class.getName());

    private final String skuId;
    private final ServiceRegistry serviceRegistry;

    static
    {
        // The resource name is resolved relative to this class's package on the class path.
        InputStream is = SkuService.class.getResourceAsStream("Sku.properties");
        try
        {
            try
            {
                // A read failure is only logged, so the class still initializes, with props empty
                // or partly filled.
                props.load(is);
            }
            catch (IOException e)
            {
                log.log(Level.WARNING, "Unable to read Sku configuration.", e);
            }
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                log.log(Level.WARNING, "Unable to close stream");
            }
        }
    }

    /**
     * Injection constructor.
     */
    public SkuService(@Context ServletContext context,
                      @PathParam("skuId") String skuId)
            throws IOException
    {
        // The value comes straight from the {skuId} path segment and is used unchecked as part of
        // the property keys.
        this.skuId = skuId;
        serviceRegistry = ServiceRegistry.get();
    }

    @GET
    public SkuDTO getSku()
    {
        SkuDTO dto = new SkuDTO();
        dto.setSkuId(skuId);
        // For example, skuId "deck1" gives the keys "sku.deck1.promoText" and
        // "sku.deck1.promoTitle". A key that is absent yields a null field in the DTO.
        String prefix = "sku." + skuId;
        dto.setPromoText(props.getProperty(prefix + ".promoText"));
        dto.setPromoTitle(props.getProperty(prefix + ".promoTitle"));
        return dto;
    }

    @GET
    @Path("nonce")
    @Produces("text/plain")
    public String getNonce(@Context HttpServletRequest request)
    {
        try
        {
            String authzHeader = request.getHeader(HttpHeaders.AUTHORIZATION);
            // first is the activation UUID, used for both the token check and the license lookup;
            // second is the token string.
            Pair<UUID, String> licenseIdAndToken = new HeaderUtils(serviceRegistry).activationIdAndToken(authzHeader);

            ActivationStore activationStore = serviceRegistry.getService(ActivationStore.class);
            // The token must match its activation before any license or IAP data is touched.
            if (!activationStore.isTokenValid(licenseIdAndToken.first, licenseIdAndToken.second))
            {
                throw new WebApplicationException(Response.Status.UNAUTHORIZED);
            }
            // An absent value means the activation is not tied to a license, which is answered
            // with 401 below.
            Optional<String> licenseId = activationStore.licenseId(licenseIdAndToken.first);
            ServerIAPService iapService = serviceRegistry.getService(ServerIAPService.class);
            if (!licenseId.isPresent())
                throw new WebApplicationException(Response.Status.UNAUTHORIZED);
            // The nonce is generated per license id and returned as the plain-text body.
            return iapService.getNonceData(licenseId.get());
        }
        catch(ActivationException ex)
        {
            log.log(Level.WARNING, "Unable to validate activation token.", ex);
            // ActivationException signals a failure of the store rather than bad credentials, so
            // the client gets 500, not 401.
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        } catch (IAPException e) {
            throw new WebApplicationException("Unable to generate IAP nonce", Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @PUT
    @Path("register")
    @Consumes({"application/x-www-form-urlencoded"})
    public Response register(@Context HttpServletRequest request,
                             MultivaluedMap<String, String> formParamsMap)
    {
        try
        {
            String authzHeader = request.getHeader(HttpHeaders.AUTHORIZATION);
            Pair<UUID, String> licenseIdAndToken = new HeaderUtils(serviceRegistry).activationIdAndToken(authzHeader);

            ActivationStore activationStore = serviceRegistry.getService(ActivationStore.class);
            if (!activationStore.isTokenValid(licenseIdAndToken.first, licenseIdAndToken.second))
            {
                log.log(Level.FINE, "Attempt to register purchase with invalid activation token");
                throw new WebApplicationException(Response.Status.UNAUTHORIZED);
            }
            Optional<String> licenseId = activationStore.licenseId(licenseIdAndToken.first);
            ServerIAPService iapService = serviceRegistry.getService(ServerIAPService.class);
            if (!licenseId.isPresent())
            {
                log.log(Level.FINE, "Attempt to register purchase with unknown license id");
                throw new WebApplicationException(Response.Status.UNAUTHORIZED);
            }
            // getFirst takes the first value of each form field. A missing field is passed on as
            // null.
            String signedData = formParamsMap.getFirst("signedData");
            String signature = formParamsMap.getFirst("signature");
            iapService.registerPurchase(licenseId.get(), signedData, signature);
        }
        catch(ActivationException ex)
        {
            log.log(Level.WARNING, "Unable to validate activation token", ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
        catch (IAPValidationFailureException ex)
        {
            // A rejected purchase is the client's fault and maps to 400; other IAP errors fall to
            // the handler below and give 500.
            log.log(Level.INFO, "Validation failure: {0}", ex.getMessage());
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        catch(IAPException ex)
        {
            log.log(Level.WARNING, "Unable to register IAP", ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
        // Success is reported as 204 with no body.
        return Response.noContent().build();
    }
}
