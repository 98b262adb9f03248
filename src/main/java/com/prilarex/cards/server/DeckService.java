/*
 * Serves one named deck over REST. Each request builds a DeckService for the deckName path
 * segment, which fetches the deck's metadata once through the registry's DeckProvider and answers
 * 404 if there is none. That metadata then feeds four GET handlers: an XML description of the
 * deck, a zip download gated on the caller's entitlement, per-asset images and a deck thumbnail.
 * The entity tag derived from the metadata at construction is shared by the zip and image handlers
 * for conditional requests. CardServer supplies the licensee id and the SKU entitlement predicate.
 */
package com.prilarex.cards.server;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.prilarex.cards.api.SkuFeature;
import com.prilarex.cards.rest.api.DeckDTO;
import com.prilarex.cards.rest.api.ResourceMetadataDTO;
import com.prilarex.cards.server.decks.DeckProvider;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Variant;

/**
 * Provides access to assets contained within a deck pack.
 */
@Path("decks/{deckName}")
@Produces(MediaType.APPLICATION_XML)
public class DeckService {
    /**
     * Default for the thumbnail density query parameter. getThumbnail only returns a thumbnail
     * whose stored density equals the requested one, so a request without density asks for exactly
     * this value.
     */
    private static final String DEFAULT_THUMBNAIL_DPI = "480";
    private static final Logger log = Logger.getLogger(DeckService.class.getName());

    private final ServiceRegistry serviceRegistry;
    private final DeckProvider provider;
    private final String deckName;
    /**
     * Fetched once per instance and never null after construction, because the constructor rejects
     * a missing deck with 404.
     */
    private final DeckProvider.DeckMetadata deckMetadata;
    /**
     * Null when the deck's SKU feature string is null or empty; getAsset treats that as a deck
     * that can never be locked.
     */
    private final SkuFeature requiredSkuFeature;
    /**
     * Strong ETag built from the metadata's entity tag; getDLC and getImage compare the request's
     * conditional headers against it through evaluatePreconditions.
     */
    private final EntityTag entityTag;

    /**
     * Constructor used by the JAX-RS runtime; it passes the process-wide registry to the main
     * constructor.
     */
    public DeckService(@Context ServletContext context, @PathParam("deckName") String deckName) {
        this(ServiceRegistry.get(), context, deckName);
    }

    public DeckService(ServiceRegistry serviceRegistry, @Context ServletContext context, @PathParam("deckName") String deckName) {
        this.serviceRegistry = serviceRegistry;
        this.provider = serviceRegistry.getService(DeckProvider.class);
        this.deckName = deckName;
        // Throwing here, before any handler runs, turns an unknown deck name into a 404 for the
        // deck and all of its sub-resources.
        deckMetadata = provider.getMetadata(deckName);
        if (deckMetadata == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        requiredSkuFeature = Strings.isNullOrEmpty(deckMetadata.skuFeature) ? null : SkuFeature.safeValueOf(deckMetadata.skuFeature);
        entityTag = new EntityTag(String.valueOf(deckMetadata.entityTag));
    }

    @GET
    public DeckDTO getAsset(@Context HttpServletRequest request,
                            @Context HttpServletResponse response) {
        // The response carries per-caller data (the locked flag), so caching is turned off. Vary:
        // Accept keeps this XML form apart in caches from the zip served on the same path.
        response.setHeader(HttpHeaders.CACHE_CONTROL, "max-age=0, no-cache, no-store");
        response.setHeader(HttpHeaders.VARY, HttpHeaders.ACCEPT);
        String licenseeId = CardServer.licenseeId(serviceRegistry, request);
        DeckDTO deckDto = new DeckDTO();
        deckDto.setLabel(deckMetadata.label);
        deckDto.setName(deckMetadata.getName());
        deckDto.setDefaultCardBack(deckMetadata.defaultCardBack);
        deckDto.setAvailableDensities(deckMetadata.densities);
        deckDto.setWidth(deckMetadata.width);
        deckDto.setHeight(deckMetadata.height);
        // Asset names follow the resource map's key order, and extendedMetadata is built by
        // walking that same list. The result is two parallel lists in which entry i of each
        // describes the same asset.
        deckDto.setAssets(ImmutableList.copyOf(deckMetadata.resourceMap.keySet()));
        ImmutableList.Builder<ResourceMetadataDTO> extendedMetadata = ImmutableList.builder();
        for (String assetName: deckDto.getAssets()) {
            ResourceMetadataDTO rmDto = new ResourceMetadataDTO();
            DeckProvider.ResourceMetadata rm = deckMetadata.resourceMap.get(assetName);
            // If a key maps to null, an empty ResourceMetadataDTO is still added so the two lists
            // stay the same length and aligned.
            if (rm != null) {
                rmDto.setCornerIndexColour(rm.cornerIndexRgbColour);
                rmDto.setCornerIndexLabel(rm.cornerIndexLabel);
                rmDto.setOrientation(rm.orientation);
            }
            extendedMetadata.add(rmDto);
        }
        deckDto.setExtendedMetadata(extendedMetadata.build());
        // A missing description URL is sent as an empty string rather than null.
        deckDto.setDescriptionUri(deckMetadata.descriptionUrl == null ? "" : deckMetadata.descriptionUrl.toString());
        deckDto.setSkuId(deckMetadata.skuId);
        deckDto.setSkuFeature(deckMetadata.skuFeature);
        // Bit 1 of flags means locked. It is set only when the deck names a SKU feature and the
        // entitlement predicate rejects the deck for this licensee. For example, a deck whose
        // feature string is empty always gets flags 0.
        int flags = 0;
        if (requiredSkuFeature != null && !CardServer.userHasSkuFeature(licenseeId).apply(deckMetadata)) {
            // deck is locked for this user
            flags |= 1;
        }
        deckDto.setFlags(flags);
        return deckDto;
    }

    @GET
    @Produces("application/zip")
    public Response getDLC(@Context HttpServletRequest request,
                           @Context Request jaxrsRequest) {
        String licenseeId = CardServer.licenseeId(serviceRegistry, request);
        Response response;
        // Callers with no licensee id, or whom the predicate rejects, get 403 before any
        // precondition check or zip streaming.
        if (!Strings.isNullOrEmpty(licenseeId) && CardServer.userHasSkuFeature(licenseeId).apply(deckMetadata)) {
            ServletContext servletContext = request.getServletContext();
            // A non-null builder means the conditional headers already decide the answer, for
            // example 304 when If-None-Match carries the current tag. In that case no zip is
            // streamed.
            Response.ResponseBuilder builder = jaxrsRequest.evaluatePreconditions(entityTag);
            // Otherwise the body is a ZipStreamingOutput of deckName under /decks, read through
            // the servlet context's /WEB-INF tree. It is tagged with the ETag so that later
            // requests can revalidate.
            response = builder != null ? builder.contentLocation(URI.create(request.getRequestURI()))
                    .header(HttpHeaders.VARY, HttpHeaders.ACCEPT)
                    .build() :
                    Response.ok(new ZipStreamingOutput(
                            "/decks",
                            new ServletContextResourceProvider(servletContext, "/WEB-INF"),
                            deckName
                    ))
                    .tag(entityTag)
                    .header(HttpHeaders.VARY, HttpHeaders.ACCEPT)
                    .build();
        } else {
            response = Response.status(Response.Status.FORBIDDEN).build();
        }
        return response;
    }

    @GET
    @Path("{assetName}/image")
    @Produces({"image/png","image/webp"})
    public Response getImage(
            @Context HttpServletRequest servletRequest,
            @Context Request request,
                                             @PathParam("assetName") String name,
                                             @QueryParam("density") int density) {
        Response response;
        try {
            // Checked before loading anything, so a matching ETag is answered without calling the
            // provider. The tag belongs to the whole deck, so any change to it invalidates every
            // asset image at once.
            Response.ResponseBuilder cachedResponse = request.evaluatePreconditions(entityTag);
            if (cachedResponse != null) {
                response = cachedResponse.build();
            } else {
                // density is a primitive int with no default, so a request without the parameter
                // passes 0 here.
                DeckProvider.AssetData assetData = provider.getImage(deckName, name, density);
                if (assetData == null) {
                    response = Response.status(Response.Status.NOT_FOUND).build();
                } else {
                    // Content negotiation uses only the single media type recorded for this asset.
                    // If the Accept header rules that type out, the answer is 406; no other format
                    // is tried.
                    Variant accepted = request.selectVariant(Variant.mediaTypes(MediaType.valueOf(assetData.mimeType)).build());
                    response = accepted == null ? Response.status(Response.Status.NOT_ACCEPTABLE).build() : Response
                            .ok(assetData.data)
                            .type(MediaType.valueOf(assetData.mimeType))
                            .tag(entityTag)
                            .build();
                }
            }
        } catch (IOException ex) {
            // Provider I/O failures are logged and become a bare 500 with no body.
            log.log(Level.WARNING, "Unexpected IOException", ex);
            response = Response.serverError().build();
        }
        return response;
    }

    @GET
    @Path("thumbnail")
    @Produces("image/webp")
    public byte[] getThumbnail(@Context Request request,
                               @DefaultValue(DEFAULT_THUMBNAIL_DPI) @QueryParam("density") int density) {
        try {
            // Unlike getImage, this handler does no ETag check; every request reads the thumbnail
            // from the provider.
            DeckProvider.AssetData thumbnail = provider.getThumbnail(deckName, density);
            if (thumbnail != null) {
                Variant selected = request.selectVariant(Variant.mediaTypes(MediaType.valueOf(thumbnail.mimeType)).build());
                if (selected == null) {
                    throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);
                }

                // Only an exact match is served. A stored thumbnail at density 320, requested at
                // the default 480, gives 404 with no fallback to the nearest size.
                if (thumbnail.density == density) {
                    return thumbnail.data;
                } else {
                    throw new WebApplicationException(Response.Status.NOT_FOUND);
                }
            } else {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
        } catch (IOException ex) {
            log.log(Level.WARNING, "Unable to read thumbnail image", ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
}
