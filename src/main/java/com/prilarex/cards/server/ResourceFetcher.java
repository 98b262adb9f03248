/*
 * Picks and streams an image asset stored under prefix/name/<density>dpi plus an extension for
 * each media type, negotiating the type against the request. getImage settles the density first.
 * It then loops: it selects the best remaining variant, answers conditional requests from an
 * entity tag built from name, type, the global tag and density, and tries to open the matching
 * file. If no file opens, it drops that type and retries until a file opens or no types remain.
 * Files are read through the ResourceProvider, so the storage behind them is pluggable.
 */
package com.prilarex.cards.server;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.prilarex.cards.rest.api.AssetDTO;
import com.prilarex.utils.sanitizer.Sanitizers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Variant;

public class ResourceFetcher
{
    private final ResourceProvider context;
    private final String prefix;
    private final Map<MediaType, String> supportedMediaTypesAndExtensions;
    /**
     * Mixed into every entity tag, so changing it makes all previously issued tags stale.
     */
    private final int entityTag;
    
    public ResourceFetcher(ResourceProvider context, String prefix, Map<MediaType, String> supportedMediaTypesAndExtensions, int entityTag)
    {
        this.context = context;
        this.prefix = prefix;
        this.supportedMediaTypesAndExtensions = supportedMediaTypesAndExtensions;
        this.entityTag = entityTag;
    }

    public Response getImage(HttpServletRequest servletRequest, Request request, String name, int density, int suggestedDensity, float scale, AssetDTO asset)
    {
        Response.ResponseBuilder response = Response.ok();
        // The compound assignment truncates back to int: 160 scaled by 1.5 becomes 240.
        suggestedDensity *= scale;
        final URI contentLocation;
        // An explicit density from the client wins; the suggested one is used only when none was
        // given and asset metadata exists to map it, and the chosen density is then advertised
        // through Content-Location.
        if (suggestedDensity != 0 && density == 0 && asset != null)
        {
            // use suggestedDensity
            density = AssetDTO.densityToRequest(asset, suggestedDensity);
            contentLocation = URI.create("?density=" + density);
        }
        else
        {
            // Without any density hint the default is 480, that is 160 times 3, before scaling, so
            // scale 0.5 gives 240.
            if (density == 0)
                density = 160 * 3;
            density *= scale;
            contentLocation = null;
        }
        
        try
        {
            // The name goes through sanitizeFileName, with default as its fallback argument,
            // before it becomes a path segment; prefix /cards, name ace and density 480 give
            // /cards/ace/480dpi, to which the extension for the chosen type is added.
            String basePath = prefix + "/" + Sanitizers.sanitizeFileName(name, "default") + "/" + density + "dpi";
            // A working copy, so removing tried types leaves the shared map unchanged for later
            // requests.
            Map<MediaType, String> remainingSupportedMediaTypesAndExtensions = Maps.newHashMap(this.supportedMediaTypesAndExtensions);
            Variant variant;
            MediaType mediaType;
            do
            {
                // selectVariant returns null when no remaining type suits the request, which
                // becomes 406.
                variant = request.selectVariant(getSupportedVariants(remainingSupportedMediaTypesAndExtensions.keySet()));
                if (variant == null)
                    return Response.status(Response.Status.NOT_ACCEPTABLE).build();
                mediaType = variant.getMediaType();

                // A non-null builder means a precondition such as If-None-Match was met, so that
                // response, for example 304, is returned without reading the file.
                Response.ResponseBuilder builder = request.evaluatePreconditions(createEntityTag(name, variant.getMediaType(), density));
                if (builder != null)
                {
                    return builder.build();
                }
                String path = basePath + remainingSupportedMediaTypesAndExtensions.get(mediaType);
                // Removed before the lookup so the next pass negotiates only among untried types,
                // which makes the loop end.
                remainingSupportedMediaTypesAndExtensions.remove(mediaType);
                InputStream istream = context.getResourceAsStream(path);
                // Stops when a file opened or nothing is left to try. With png and webp supported
                // but only png present, webp may be chosen first, fail to open, and png then
                // succeeds on the second pass.
                if (istream != null || remainingSupportedMediaTypesAndExtensions.isEmpty())
                {
                    if (istream != null)
                    {
                        if (contentLocation != null)
                            response.contentLocation(contentLocation);
                        try
                        {
                            return response.entity(ByteStreams.toByteArray(istream)).type(mediaType).tag(createEntityTag(name, mediaType, density)).build();
                        }
                        finally
                        {
                            // Closed even when reading the bytes fails.
                            istream.close();
                        }
                    }
                    else
                    {
                        throw new WebApplicationException(Response.Status.NOT_FOUND);
                    }
                }
            }
            while (true);
        }
        catch (IOException ex)
        {
            Logger.getLogger(CardBackService.class.getName()).log(Level.WARNING, "Unable to read asset image", ex);
            // Read failures are logged and reported as 500.
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }        
    }

    private EntityTag createEntityTag(String name, MediaType mediaType, int density)
    {
        return new EntityTag(String.format("%s:%s:%d:%d", name, mediaType.toString(), entityTag, density), false);
    }

    protected List<Variant> getSupportedVariants(Iterable<MediaType> mediaTypes)
    {
        return Variant.mediaTypes(Iterables.toArray(mediaTypes, MediaType.class)).build();
    }
}
