/*
 * Answers GET status with the server's version, name and auth providers, and with the recommended
 * client version once any embargo date has passed. A caller with a valid activation token also
 * gets the first available promotion. Version numbers come from parsing the configured version
 * string. The promotion lookup chains the activation store, the license id and the IAP service,
 * and any step can end it without an error response.
 */
package com.prilarex.cards.server;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.cards.rest.api.ServerStatusDTO;
import com.prilarex.cards.server.activation.ActivationException;
import com.prilarex.cards.server.activation.ActivationStore;
import com.prilarex.cards.server.auth.ServerAuthProvider;
import com.prilarex.cards.server.iap.ServerIAPService;
import com.prilarex.utils.Pair;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

@Produces("application/xml")
@Path("status")
public class ServerStatusService
{
    /**
     * Three dot-separated numbers followed by anything: 2.10.3-rc1 yields 2, 10 and 3.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)[.](\\d+)[.](\\d+).*");
    private final ServiceRegistry serviceRegistry;

    public ServerStatusService(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }
    public ServerStatusService() {
        this.serviceRegistry = ServiceRegistry.get();
    }

    static ServerStatusDTO getVersion(ServerStatusDTO status, String versionString)
    {
        Matcher matcher = VERSION_PATTERN.matcher(versionString);
        // The string must match, since group() throws IllegalStateException after a failed match.
        matcher.matches();
        String majorVersionString = matcher.group(1);
        String minorVersionString = matcher.group(2);
        String patchVersionString = matcher.group(3);
        status.setMajorVersion(Integer.valueOf(majorVersionString));
        status.setMinorVersion(Integer.valueOf(minorVersionString));
        status.setPatchVersion(Integer.valueOf(patchVersionString));
        return status;
    }

    @GET
    public ServerStatusDTO getStatus(@Context HttpServletRequest request, @Context ServletContext context)
    {
        ServerStatusDTO status = new ServerStatusDTO();
        ServerConfiguration serverConfig = ServerConfiguration.get();

        getVersion(status, serverConfig.getServerVersion());
        status.setServerName(serverConfig.getServerName());
        final Date recommendedClientEmbargoDate = serverConfig.getRecommendedClientEmbargoDate();
        // Without an embargo date the version is always sent; with one, only after that moment has
        // passed.
        if (recommendedClientEmbargoDate == null || new Date().getTime() > recommendedClientEmbargoDate.getTime())
        {
            status.setRecommendedClientVersion(serverConfig.getRecommendedClientVersion());
        }
        Map<String, ServerAuthProvider> authProviderMap = CardServer.get(context.getClassLoader()).getAuthProviders(context.getClassLoader());
        // Only provider names are exposed, taken through Names.getName.
        status.setAuthProviders(Lists.newArrayList(Iterables.transform(authProviderMap.values(), Names.getName)));

        Pair<UUID, String> activationIdAndToken = new HeaderUtils(serviceRegistry).activationIdAndToken(request.getHeader("Authorization"));
        // A null result skips promotions entirely.
        if (activationIdAndToken != null) {
            try {
                ActivationStore activationStore = serviceRegistry.getService(ActivationStore.class);
                // No activation store, an invalid token or no license id each leave the promo
                // fields unset.
                if (activationStore != null && activationStore.isTokenValid(activationIdAndToken.first, activationIdAndToken.second)) {
                    Optional<String> licenseId = activationStore.licenseId(activationIdAndToken.first);
                    if (licenseId.isPresent()) {
                        ServerIAPService iapService = serviceRegistry.getService(ServerIAPService.class);
                        List<ServerIAPService.PromoInfo> promos = iapService.getAvailablePromos(licenseId.get());
                        // Only the first promo is reported; an empty list leaves the fields unset.
                        if (!promos.isEmpty()) {
                            status.setPromoText(promos.get(0).promoText);
                            status.setPromoUri(promos.get(0).promoUri);
                        }
                    }
                }
            } catch (ActivationException ex) {
                // Activation errors are logged, and the status is still returned without a
                // promotion.
                Logger.getLogger(ServerStatusService.class.getName()).log(Level.WARNING, "Unable to check license {0}", ex.getMessage());
            }
        }
        return status;
    }
}
