/*
 * Serves a tree of image assets as JAX-RS resources. It merges built-in assets found in the
 * servlet context under a prefix with assets from an optional DLC provider taken from the service
 * registry. The constructor walks the prefix tree once and turns each folder that holds an
 * info.properties into a DTO through the subclass's createDTO. It records the densities named by
 * that folder's "<n>dpi" image files and then sorts the built-in list. Lookups try built-in assets
 * first and fall back to the DLC provider, and resourceProvider picks the matching source for
 * image bytes. getImage hands off to ResourceFetcher, while getThumbnail rescales an image itself
 * and tags the result with a composite entity tag.
 */
package com.prilarex.cards.server;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Closeables;
import com.prilarex.cards.rest.api.AssetDTO;
import com.prilarex.platform.Platform;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.sanitizer.Sanitizers;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.ServiceLoader;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

public abstract class AbstractAssetService<T extends AssetDTO & HasEntityTag>
{
    private static final Logger log = Logger.getLogger(AbstractAssetService.class.getName());
    /**
     * Matches whole filenames such as "160dpi.png": group 1 holds the digits, and the extension
     * must be png, jpg or webp in lower case.
     */
    private static final Pattern DPI_PATTERN = Pattern.compile("(\\d+)dpi\\.(png|jpg|webp)");

    /**
     * Maps each asset folder name to the entityTag value read from its info.properties; it is
     * filled only during initAssets.
     */
    private final Map<String, Integer> entityTagMap = Maps.newHashMap();
    /**
     * Holds built-in assets only, in sortOrder once construction ends; DLC assets stay with the
     * provider and are merged in on each getAssets call.
     */
    private final List<T> assets = Lists.newArrayList();
    private final DLCAssetProvider<T> dlcAssetProvider;
    protected final String prefix;
    protected final ServletContext context;
    private final ServletContextResourceProvider contextResourceProvider;
    /**
     * Adapts the DLC provider to ResourceProvider, so ResourceFetcher and getThumbnail can read
     * DLC images through the same interface as built-in ones.
     */
    private final ResourceProvider dlcResourceProvider = new ResourceProvider()
    {
        @Override
        public InputStream getResourceAsStream(String resourcePath)
        {
            return dlcAssetProvider.getResourceAsStream(resourcePath);
        }
    };

    /**
     * Uses a NullProvider when either the factory service or its provider for this prefix is
     * missing, so later code calls dlcAssetProvider without null checks. initAssets runs last
     * because it needs prefix and contextResourceProvider. It also calls the subclass's createDTO
     * from inside this constructor, so createDTO must not depend on fields that the subclass
     * constructor sets.
     */
    public AbstractAssetService(ServiceRegistry serviceRegistry, String prefix, ServletContextResourceProvider builtInResourceProvider, ServletContext context, Comparator<? super T> sortOrder)
    {
        DLCAssetProviderFactory assetProviderFactory = serviceRegistry.getService(DLCAssetProviderFactory.class);
        DLCAssetProvider provider;
        if (assetProviderFactory != null)
        {
            provider = assetProviderFactory.getProvider(prefix);
        }
        else
        {
            provider = null;
        }
        this.dlcAssetProvider = provider == null ? new NullProvider<>() : provider;
        this.prefix = prefix;
        this.context = context;
        this.contextResourceProvider = builtInResourceProvider;
        initAssets(sortOrder);
    }

    /**
     * Reads built-in assets directly from the servlet context.
     */
    public AbstractAssetService(ServiceRegistry serviceRegistry, String prefix, ServletContext context, Comparator<? super T> sortOrder)
    {
        this(serviceRegistry, prefix, new ServletContextResourceProvider(context), context, sortOrder);
    }

    /**
     * Works in two passes: a breadth-first walk collects every path under prefix, and then each
     * collected path is tried as an asset folder.
     */
    private void initAssets(Comparator<? super T> sortOrder)
    {
        long start = 0;
        if (log.isLoggable(Level.FINER))
        {
            start = new Date().getTime();
            log.log(Level.FINER, "initAssets started.");
        }
        List<String> resourcePaths = Lists.newArrayList();
        // The queue starts with the direct children of prefix + "/"; each entry ending in "/" adds
        // its own children, so folders at every depth are reached. Plain files are collected too
        // and are tried as folders in the second pass.
        Queue<String> contents = Lists.newLinkedList(contextResourceProvider.getResourcePaths(prefix + '/'));
        while (!contents.isEmpty())
        {
            String path = contents.remove();
            if (path.endsWith("/"))
            {
                Iterables.addAll(contents, contextResourceProvider.getResourcePaths(path));
            }
            resourcePaths.add(path);
        }
        for (String path : resourcePaths)
        {
            // The name is the path relative to prefix with any trailing slash removed. With prefix
            // "/backgrounds", path "/backgrounds/blue/" gives "blue", and a nested folder gives a
            // name containing a slash, such as "a/b".
            String name = path.substring((prefix + '/').length());
            if (name.endsWith("/"))
            {
                name = name.substring(0, name.length() - 1);
            }
            // Turns every path into a folder form for the info.properties lookup and the subpath
            // listing. A file such as ".../x.png" becomes ".../x.png/" and is kept only if an
            // info.properties is found beneath it.
            if (!path.endsWith("/"))
            {
                path += '/';
            }
            long t1 = 0;
            if (log.isLoggable(Level.FINER))
            {
                t1 = new Date().getTime();
            }
            InputStream inputStream = contextResourceProvider.getResourceAsStream(path + "info.properties");
            // Only folders with an info.properties become assets; every other path is skipped
            // without logging.
            if (inputStream != null)
            {
                // Wraps the stream in a UTF-8 Reader, because Properties.load on a raw InputStream
                // would decode it as ISO-8859-1.
                InputStreamReader reader = new InputStreamReader(inputStream, Charsets.UTF_8);
                if (log.isLoggable(Level.FINER))
                {
                    log.log(Level.FINER, "getResourceAsStream took {0}ms", new Date().getTime() - t1);
                }
                try
                {
                    Properties info = new Properties();
                    info.load(reader);
                    reader.close();
                    if (log.isLoggable(Level.FINER))
                    {
                        log.log(Level.FINER, "time to info.load was {0}ms", new Date().getTime() - t1);
                    }
                    // createDTO runs before densities are added, so the DTO it returns must have a
                    // getAvailableDensities collection that accepts add.
                    T dto = createDTO(info, name);
                    Iterable<String> subpaths = contextResourceProvider.getResourcePaths(path);
                    if (log.isLoggable(Level.FINER))
                    {
                        log.log(Level.FINER, "time to get subresource paths {0}ms", new Date().getTime() - t1);
                    }
                    // Only direct children are examined. Each file whose name matches DPI_PATTERN
                    // adds its density, so "160dpi.png" and "160dpi.jpg" both add 160, and the
                    // collection's type decides whether the duplicate is kept.
                    for (String subpath : subpaths)
                    {
                        if (!subpath.endsWith("/"))
                        {
                            String filename = subpath.substring(subpath.lastIndexOf('/') + 1);
                            Integer dpi = dpiFromAssetFilename(filename);
                            if (dpi != null)
                            {
                                dto.getAvailableDensities().add(dpi);
                            }
                        }
                    }
                    assets.add(dto);
                    entityTagMap.put(name, Integer.valueOf(info.getProperty("entityTag")));
                }
                catch (IOException ex)
                {
                    Logger.getLogger(CardBackService.class.getName()).log(Level.WARNING, "Unable to read asset info", ex);
                }
            }
        }
        // Sorting covers built-in assets only; getAssets appends DLC assets after them in the
        // provider's own order.
        Collections.sort(assets, sortOrder);
        if (log.isLoggable(Level.FINER))
        {
            log.log(Level.FINER, "initAssets took {0}ms", new Date().getTime() - start);
        }
    }

    /**
     * Returns the density encoded in a filename, for example 240 for "240dpi.webp", or null when
     * the name doesn't match. A digit run too large for an int throws NumberFormatException, which
     * is caught and also yields null.
     */
    public static Integer dpiFromAssetFilename(String filename)
    {
        Matcher matcher = DPI_PATTERN.matcher(filename);
        if (matcher.matches())
        {
            try
            {
                return Integer.valueOf(matcher.group(1));
            }
            catch (NumberFormatException ex)
            {
            }
        }
        return null;
    }

    /**
     * Marks the list as uncacheable, so clients refetch it; it includes whatever the DLC provider
     * returns at call time.
     */
    protected List<T> getAssets(HttpServletResponse response)
    {
        response.setHeader("Cache-Control", "max-age=0, no-cache, no-store");
        return getAssets();
    }

    /**
     * Builds a new immutable list on each call: built-in assets in sort order, followed by the DLC
     * provider's current assets. Guava's ImmutableList rejects null elements.
     */
    protected List<T> getAssets()
    {
        return ImmutableList.<T>builder().addAll(assets).addAll(dlcAssetProvider.getAssets()).build();
    }

    /**
     * Built-in assets shadow DLC assets that share a name. It returns null when neither source
     * knows the name, and NullProvider always returns null.
     */
    protected T getAsset(String name)
    {
        Optional<T> asset = Iterables.tryFind(assets, Names.<T>withName(name));
        return asset.isPresent() ? asset.get() : dlcAssetProvider.getAsset(name);
    }

    /**
     * Accepts every asset by default, including null; subclasses override this to restrict access
     * per request.
     */
    protected Predicate<T> isAuthorized(HttpServletRequest request)
    {
        return Predicates.alwaysTrue();
    }

    @GET
    @Path("{assetName}/image")
    @Produces({"image/png", "image/jpeg"})
    public Response getImage(@Context HttpServletRequest servletRequest, @Context Request request, @PathParam("assetName") String name,
                             @QueryParam("density") int density, @QueryParam("suggestedDensity") int suggestedDensity, @DefaultValue("1.0") @QueryParam("scale") float scale)
    {
        T asset = getAsset(name);
        Response response;
        // A 404 is given here before the authorization predicate only when the asset is unknown,
        // a suggested density was given and no explicit density was given. In other cases a null
        // asset goes on to the authorization predicate, and is a 404 if it passes.
        if (suggestedDensity != 0 && density == 0 && asset == null)
        {
            response = Response.status(Response.Status.NOT_FOUND).build();
        }
        else if (!isAuthorized(servletRequest).apply(asset))
        {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        else if (asset == null)
        {
            response = Response.status(Response.Status.NOT_FOUND).build();
        }
        else
        {
            // The resource provider matches the source that getAsset used, and the asset's
            // entityTag goes to ResourceFetcher together with the supported media types.
            response = new ResourceFetcher(resourceProvider(name), prefix, getSupportedMediaTypesAndExtensions(), asset.getEntityTag())
                    .getImage(servletRequest, request, name, density, suggestedDensity, scale, asset);
        }
        return response;
    }

    /**
     * Repeats getAsset's built-in lookup, so a name found there reads from the servlet context and
     * any other name reads through the DLC provider.
     */
    private ResourceProvider resourceProvider(String assetName)
    {
        return Iterables.tryFind(assets, Names.<T>withName(assetName)).isPresent() ? contextResourceProvider : dlcResourceProvider;
    }

    @GET
    @Path("{assetname}/thumbnail")
    @Produces("image/png")
    public Response getThumbnail(@Context Request request, @PathParam("assetname") String name, @QueryParam("width") int width, @QueryParam("height") int height)
    {
        // The sanitized name is used both for the lookup and for the resource path below.
        name = Sanitizers.sanitizeFileName(name, "default");
        // Clamps width and height into 10..1024: a missing query parameter arrives as 0 and
        // becomes 10, and 5000 becomes 1024.
        width = Math.max(10, Math.min(width, 1024));
        height = Math.max(10, Math.min(height, 1024));
        T asset = getAsset(name);
        Response response;
        if (asset == null)
        {
            response = Response.status(Response.Status.NOT_FOUND).build();
        }
        else
        {
            // The tag covers name, type, size and the asset's entityTag. A conditional request
            // that matches gets the builder's response, such as 304, without any image being
            // decoded.
            Response.ResponseBuilder builder = request.evaluatePreconditions(createEntityTag(name, MediaType.valueOf("image/png"), width, height, asset.getEntityTag()));
            if (builder != null)
            {
                response = builder.build();
            }
            else
            {
                // Picks the smallest listed density as the source; densities {160, 240, 320}
                // choose 160. The file is always read as "<density>dpi.jpg", whatever extension
                // supplied that density.
                int sourceDensity = Integer.MAX_VALUE;
                for (int density : asset.getAvailableDensities())
                {
                    if (sourceDensity > density)
                    {
                        sourceDensity = density;
                    }
                }
                InputStream inputStream = resourceProvider(name).getResourceAsStream(prefix + "/" + name + "/" + sourceDensity + "dpi.jpg");
                // Takes the first Platform implementation found by ServiceLoader, and loads it
                // again on every thumbnail request that reaches this point.
                Platform platform = ServiceLoader.load(Platform.class).iterator().next();
                try
                {
                    Platform.BitmapUtil bitmapUtil = platform.util().bitmapUtil();
                    Platform.Bitmap sourceBitmap = bitmapUtil.readBitmap(inputStream);
                    Platform.Bitmap thumbnail = bitmapUtil.rescale(sourceBitmap, width, height);

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // Both bitmaps are closed even when writing fails; the PNG bytes are buffered
                    // in memory before the response is built.
                    try
                    {
                        bitmapUtil.writeBitmap(thumbnail, outputStream, "image/png");
                    }
                    finally
                    {
                        thumbnail.close();
                        sourceBitmap.close();
                    }
                    // Carries the same entity tag used for the precondition check, so a later
                    // conditional request can match it.
                    response = Response.ok()
                            .type("image/png")
                            .tag(createEntityTag(name, MediaType.valueOf("image/png"), width, height, asset.getEntityTag()))
                            .entity(outputStream.toByteArray()).build();
                }
                catch (IOException ex)
                {
                    Logger.getLogger(AbstractAssetService.class.getName()).log(Level.WARNING, "Unable to read or write bitmap", ex);
                    response = Response.serverError().build();
                }
                finally
                {
                    Closeables.closeQuietly(inputStream);
                }
            }
        }
        return response;
    }

    /**
     * Builds the DTO for one asset folder from its info.properties and its name; it is called
     * while the constructor runs.
     */
    protected abstract T createDTO(Properties props, String name);

    /**
     * Lists the media types that ResourceFetcher may serve, each with its file extension.
     */
    protected Map<MediaType, String> getSupportedMediaTypesAndExtensions()
    {
        return ImmutableMap.of(MediaType.valueOf("image/jpeg"), ".jpg", MediaType.valueOf("image/png"), ".png");
    }

    private static EntityTag createEntityTag(String name, MediaType mediaType, int width, int height, int entityTag)
    {
        // Produces "name:type:entityTag:WxH", for example "blue:image/png:7:64x48", as a strong
        // tag (the false flag means not weak).
        return new EntityTag(String.format("%s:%s:%d:%dx%d", name, mediaType.toString(), entityTag, width, height), false);
    }

    /**
     * Used when no DLC provider is registered: it reports no assets and returns null for every
     * asset, resource and lock lookup.
     */
    private static class NullProvider<T extends HasEntityTag> implements DLCAssetProvider<T>
    {
        @Override
        public Iterable<? extends T> getAssets()
        {
            return Collections.emptyList();
        }

        @Override
        public T getAsset(String name)
        {
            return null;
        }

        @Override
        public InputStream getResourceAsStream(String resourcePath)
        {
            return null;
        }

        @Override
        public Lock getWriteLock()
        {
            return null;
        }
    }

    /**
     * A plain AssetDTO with the entityTag field that HasEntityTag exposes; code in the same
     * package sets the field directly.
     */
    static class AssetInfo extends AssetDTO implements HasEntityTag
    {
        int entityTag;

        @Override
        public int getEntityTag()
        {
            return entityTag;
        }
    }
}
