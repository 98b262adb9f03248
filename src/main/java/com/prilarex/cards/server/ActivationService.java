/*
 * Provides license activation over REST, backed by an ActivationStore from the service registry.
 * One endpoint returns a nonce generated by the store. The other passes the session id, signed
 * data and signature of a posted license response to the store and returns the token it yields.
 * Both endpoints answer 404 when no store is registered, so the feature is only active when a
 * store is present.
 */
package com.prilarex.cards.server;

import com.prilarex.cards.rest.api.ActivationTokenDTO;
import com.prilarex.cards.rest.api.LicenseResponseDTO;
import com.prilarex.cards.server.activation.ActivationException;
import com.prilarex.cards.server.activation.ActivationStore;
import com.prilarex.cards.server.activation.InvalidLicenseException;
import com.prilarex.cards.server.activation.SessionCountExceededException;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("activation")
public class ActivationService {
    private ActivationStore activationStore;

    /**
     * Pulls the store from the global registry, which may yield null; the package-private
     * constructor takes a store directly and ignores config.
     */
    public ActivationService(@Context ServletConfig config) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        this(config, ServiceRegistry.get().getService(ActivationStore.class));
    }

    ActivationService(ServletConfig config, ActivationStore activationStore) {
        this.activationStore = activationStore;
    }

    @GET
    @Path("nonce")
    @Produces(MediaType.TEXT_PLAIN)
    public int getNonce() {
        if (activationStore == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        } else {
            return activationStore.generateNonce();
        }
    }

    @POST
    @Path("license")
    @Produces(MediaType.APPLICATION_XML)
    public ActivationTokenDTO license(LicenseResponseDTO license) {
        if (activationStore == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        } else {
            try {
                ActivationTokenDTO dto = activationStore.activateLicense(license.getSessionId(), license.getSignedData(), license.getSignature());
                return dto;
            }
            catch (InvalidLicenseException e) {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
            catch (SessionCountExceededException e) {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
            catch (ActivationException ex) {
                Logger.getLogger(ActivationService.class.getName()).log(Level.WARNING, "Unable to activate license", ex);
                throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
            }
        }
    }
}
