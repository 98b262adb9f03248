/*
 * Lists deck names as XML. It asks the DeckProvider for the decks available to an optional client
 * version and, unless told otherwise, drops the decks the caller is not entitled to. The remaining
 * decks are mapped to their names. Filtering and mapping are Guava views over the provider's
 * iterable, so both run lazily as the result is iterated.
 */
package com.prilarex.cards.server;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Deck;
import com.prilarex.cards.api.RequiresSkuFeature;
import com.prilarex.cards.rest.api.StringListDTO;
import com.prilarex.cards.server.decks.DeckProvider;
import com.prilarex.utils.Version;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

/**
 * Provides a list of the names of the available decks.
 */
@Path("decks")
@Produces(MediaType.APPLICATION_XML)
public class DecksService {
    private final DeckProvider provider;

    /**
     * Constructor for the JAX-RS runtime; the provider comes from the global service registry.
     */
    public DecksService() {
        this(ServiceRegistry.get().getService(DeckProvider.class));
    }

    public DecksService(DeckProvider provider) {
        this.provider = provider;
    }

    @GET
    public StringListDTO getDecks(@Context HttpServletRequest request,
                                  @Context HttpServletResponse response,
                                  @QueryParam("includeLocked") boolean includeLocked,
                                  @QueryParam("v") String version) {
        response.setHeader(HttpHeaders.CACHE_CONTROL, "max-age=0, no-cache, no-store");
        // The v parameter is optional, and when it is absent the provider receives a null version.
        Version version1 = version == null ? null : new Version(version);
        Iterable<Deck<Card>> availableDecks = provider.getAvailableDecks(version1);
        // includeLocked is a primitive boolean, so leaving it out means false: by default only
        // decks passing the caller's entitlement predicate are listed.
        if (!includeLocked) {
            String licenseeId = CardServer.licenseeId(ServiceRegistry.get(), request);
            Predicate<RequiresSkuFeature> userIsEntitled = CardServer.userHasSkuFeature(licenseeId);
            availableDecks = Iterables.filter(availableDecks, userIsEntitled);
        }
        return new StringListDTO(Iterables.transform(availableDecks, Names.getName));
    }
}
