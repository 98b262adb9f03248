/*
 * Serves card-back assets over JAX-RS in two ways: an XML listing filtered by the caller's licence
 * and optionally by a deck's form factor, and a per-asset zip download that honours entity tags.
 * Asset metadata comes from properties files, which the shared static factory turns into
 * CardBackInfo objects; the base class reaches that factory through createDTO and other callers
 * through getDTOFactory. Both endpoints pass assets through isAuthorized, whose predicate depends
 * on whether an ActivationStore is registered. Clients that send an older or missing v parameter
 * get deck-filtered card backs downgraded to plain AssetDTOs.
 */
package com.prilarex.cards.server;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Deck;
import com.prilarex.cards.api.RequiresSkuFeature;
import com.prilarex.cards.api.SkuFeature;
import com.prilarex.cards.assets.decks.DeckStore;
import com.prilarex.cards.rest.api.AssetDTO;
import com.prilarex.cards.rest.api.CardBackAssetDTO;
import com.prilarex.cards.server.activation.ActivationStore;
import com.prilarex.utils.Version;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.net.URI;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

@Path("cardbacks")
@Produces(MediaType.APPLICATION_XML)
public class CardBackService extends AbstractAssetService<CardBackInfo> {
    /**
     * The shared factory is stateless. Each properties file must supply numeric width, height and
     * entityTag, because Integer.parseInt throws NumberFormatException when a value is missing or
     * not a number. Label and skuFeature may be absent, and formFactor falls back to "default".
     */
    private static final DLCAssetProvider.AssetDTOFactory<CardBackInfo> dtoFactory = new DLCAssetProvider.AssetDTOFactory<CardBackInfo>() {
        @Override
        public CardBackInfo createDTO(Properties props, String name) {
            CardBackInfo dto = new CardBackInfo();
            dto.setName(name);
            dto.setLabel(props.getProperty("label"));
            dto.setFormFactor(props.getProperty("formFactor", "default"));
            dto.setWidth(Integer.parseInt(props.getProperty("width")));
            dto.setHeight(Integer.parseInt(props.getProperty("height")));
            dto.setSkuFeature(props.getProperty("skuFeature"));
            String skuFeatureName = props.getProperty("skuFeature");
            // A missing skuFeature property leaves the field null rather than being passed to
            // SkuFeature.safeValueOf.
            dto.skuFeature = skuFeatureName != null ? SkuFeature.safeValueOf(skuFeatureName) : null;
            // This integer becomes the quoted ETag value that getDLC sends and checks against
            // conditional requests.
            dto.entityTag = Integer.parseInt(props.getProperty("entityTag"));
            return dto;
        }
    };
    /**
     * Version assumed when the client sends no v parameter; it is below VERSION_CARD_BACK_ASSET,
     * so such clients get downgraded entries in deck-filtered listings.
     */
    private final Version VERSION_DEFAULT = new Version(1, 0, 0);
    /**
     * Lowest client version that receives CardBackAssetDTO entries unchanged in deck-filtered
     * listings.
     */
    private final Version VERSION_CARD_BACK_ASSET = new Version(6, 3, 0);
    private final ServiceRegistry serviceRegistry;
    private final DeckStore deckStore;

    @Override
    public CardBackInfo createDTO(Properties props, String name) {
        return dtoFactory.createDTO(props, name);
    }

    /**
     * Returns the same static factory that createDTO delegates to, so callers need no service
     * instance.
     */
    public static DLCAssetProvider.AssetDTOFactory<CardBackInfo> getDTOFactory() {
        return dtoFactory;
    }

    public CardBackService(@Context ServletContext context) {
        // Assets are read through a resource provider rooted at /WEB-INF. The comparator sorts the
        // asset named "default" after every other asset and orders the rest with String.compareTo
        // on their labels. For example, "default" against "Blue" gives 1, so "default" goes last,
        // while "Blue" against "Red" is negative.
        super(ServiceRegistry.get(), "/cardbacks", new ServletContextResourceProvider(context, "/WEB-INF"), context,
                new Comparator<AssetDTO>() {
                    @Override
                    public int compare(AssetDTO o1, AssetDTO o2) {
                        boolean default1 = o1.getName().equals("default");
                        boolean default2 = o2.getName().equals("default");
                        return default1 != default2
                                ? (default1 ? 1 : -1)
                                : (o1.getLabel().compareTo(o2.getLabel()));
                    }
                }
        );
        serviceRegistry = ServiceRegistry.get();
        // DeckStore is resolved once here, so it must already be registered for deck-filtered
        // listings to work.
        deckStore = serviceRegistry.getService(DeckStore.class);
    }

    @Override
    protected Predicate<CardBackInfo> isAuthorized(HttpServletRequest request) {
        String licenseeId = CardServer.licenseeId(serviceRegistry, request);
        Predicate<CardBackInfo> predicate;
        if (serviceRegistry.getService(ActivationStore.class) != null) {
            if (licenseeId == null) {
                throw new WebApplicationException(HeaderUtils.unauthorizedNeedsLicence());
            }
            predicate = new Predicate<CardBackInfo>() {
                // The licensee check is built once per predicate, so one request reuses it for
                // every asset it filters.
                final Predicate<RequiresSkuFeature> userHasSkuFeature = CardServer.userHasSkuFeature(licenseeId);
                @Override
                public boolean apply(CardBackInfo input) {
                    return input instanceof RequiresSkuFeature && userHasSkuFeature.apply(input);
                }
            };
        } else {
            predicate = Predicates.alwaysTrue();
        }
        return predicate;
    }


    @GET
    @Path("{name}")
    @Produces("application/zip")
    public Response getDLC(@Context HttpServletRequest request, @Context Request jaxrsRequest, @PathParam("name") String name) {
        Response response;
        // Takes the first CardBackInfo among the base-class assets that Names.withName(name)
        // accepts; a miss yields 404 before any licence check runs.
        Optional<CardBackInfo> dto = Iterables.tryFind(Iterables.filter(getAssets(), CardBackInfo.class), Names.withName(name));

        if (!dto.isPresent()) {
            response = Response.status(Response.Status.NOT_FOUND).build();
        } else if (!isAuthorized(request).apply(dto.orNull())) {
            response = Response.status(Response.Status.FORBIDDEN).build();
        } else {
            // The stored integer tag becomes a string ETag, so 42 becomes "42".
            EntityTag eTag = new EntityTag("" + dto.get().getEntityTag());
            // evaluatePreconditions returns a builder only when the conditional headers settle the
            // answer, such as a matching If-None-Match giving 304, and then no zip is streamed.
            // Otherwise a fresh zip is streamed with the ETag attached, and both paths send Vary:
            // Accept.
            Response.ResponseBuilder responseBuilder = jaxrsRequest.evaluatePreconditions(eTag);
            response = responseBuilder != null
                    ? responseBuilder.contentLocation(URI.create(request.getRequestURI())).header("Vary", "Accept").build()
                    : Response.
                    ok(new ZipStreamingOutput("/cardbacks", new ServletContextResourceProvider(context, "/WEB-INF"), name))
                    .tag(eTag)
                    .header("Vary", "Accept")
                    .build();
        }

        return response;
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    public List<AssetDTO> getAssets(@Context HttpServletResponse response, @Context HttpServletRequest request, @QueryParam("deck") String deckName, @QueryParam("v") String versionString) {
        Version version;
        // An empty or missing v means version 1.0.0.
        if (Strings.isNullOrEmpty(versionString)) {
            version = VERSION_DEFAULT;
        } else {
            version = new Version(versionString);
        }
        // Licence filtering runs before any deck or version handling, so every branch below sees
        // only authorized assets.
        Iterable<CardBackInfo> assets = Iterables.filter(super.getAssets(response), CardBackInfo.class);
        assets = Iterables.filter(assets, isAuthorized(request));
        ImmutableList.Builder<AssetDTO> builder = ImmutableList.builder();
        // With no deck parameter, the authorized assets are returned as they are, with no
        // form-factor filter and no version downgrade.
        if (deckName == null) {
            builder.addAll(assets);
        } else {
            Optional<Deck<Card>> deck = deckStore.getDeck(deckName);
            if (!deck.isPresent()) {
                // An unknown deck name produces 404 rather than an empty list.
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            String formFactor = deck.get().getFormFactor();
            Predicate<CardBackAssetDTO> withFormFactor = new Predicate<CardBackAssetDTO>() {
                @Override
                public boolean apply(CardBackAssetDTO input) {
                    return input.getFormFactor().equals(formFactor);
                }
            };
            // Only CardBackAssetDTO instances whose form factor equals the deck's survive; assets
            // of any other type are dropped in this branch.
            Iterable<CardBackAssetDTO> cardBacks = Iterables.filter(Iterables.filter(assets, CardBackAssetDTO.class), withFormFactor);
            // Example: with v absent the version is 1.0.0, which is below 6.3.0. Each card back is
            // then copied into a plain AssetDTO carrying only densities, size, label and name, so
            // form factor and the other CardBackAssetDTO fields are not sent.
            if (version.compareTo(VERSION_CARD_BACK_ASSET) >= 0) {
                builder.addAll(cardBacks);
            } else {
                builder.addAll(Iterables.transform(cardBacks, new Function<CardBackAssetDTO, AssetDTO>() {
                    @Override
                    public AssetDTO apply(CardBackAssetDTO input) {
                        AssetDTO dto = new AssetDTO();
                        dto.setAvailableDensities(input.getAvailableDensities());
                        dto.setHeight(input.getHeight());
                        dto.setWidth(input.getWidth());
                        dto.setLabel(input.getLabel());
                        dto.setName(input.getName());
                        return dto;
                    }
                }));
            }
        }
        // builder.addAll walks the lazy Guava views when it is called, so the returned list is a
        // fixed snapshot.
        return builder.build();
    }

    @Override
    protected Map<MediaType, String> getSupportedMediaTypesAndExtensions() {
        // Pairs each image media type with its file extension; ImmutableMap keeps insertion order,
        // so WebP is listed before PNG.
        return ImmutableMap.of(MediaType.valueOf("image/webp"), ".webp",
                MediaType.valueOf("image/png"), ".png");
    }
}
