/*
 * Serves one mod's Lua pages as HTML and its static images under "mods/{modName}". The constructor
 * runs with the mod name from the path. It finds that mod's game provider in the ModProvider, or
 * answers 404 before any method runs. Both GET methods pass the requested file name through
 * Sanitizers.sandboxRelativePath and answer 400 when it returns null. getModsLuaPagesPath builds
 * the same "/mods/{name}/lp" prefix that getLuaPage answers under.
 */
package com.prilarex.cards.server;

import com.google.common.collect.Iterables;
import com.prilarex.cards.api.games.GameProvider;
import com.prilarex.cards.server.modprovider.LuaJGameProvider;
import com.prilarex.cards.server.modprovider.ModProvider;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.sanitizer.Sanitizers;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("mods/{modName}")
public class LuaPagesService {
    private final String modName;

    private final ServiceRegistry registry;

    private final LuaJGameProvider gameProvider;

    public LuaPagesService(@PathParam("modName") String modName) {
        this.modName = modName;
        registry = ServiceRegistry.get();
        ModProvider modProvider = registry.getService(ModProvider.class);
        // The first game type whose name matches modName is cast to LuaJGameProvider; when no name
        // matches, orNull gives null.
        gameProvider = (LuaJGameProvider) Iterables.tryFind(modProvider.getGameTypes(), Names.withName(modName)).orNull();
        if (gameProvider == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
    }

    @GET
    @Path("/lp/{lpFileName}")
    @Produces(MediaType.TEXT_HTML)
    public Response getLuaPage(@PathParam("lpFileName") String lpFileName, @QueryParam("isGameRunning") boolean isGameRunning, @Context HttpServletRequest request) {
        // Reject paths that would escape the mod's directory
        String s = Sanitizers.sandboxRelativePath(lpFileName, "/", null);
        if (s == null) {
            throw new WebApplicationException("Invalid path", Response.Status.BAD_REQUEST);
        }
        // The servlet context path prefixes the static URL given to the page, e.g. context
        // "/cards" and mod "chess" give "/cards/mods/chess/static".
        String servletContextPath = registry.getService(Configuration.class).getProperties().getProperty(Configuration.PROP_SERVLET_CONTEXT_PATH);
        try {
            String luaPage = gameProvider.getLuaPage(URI.create(request.getRequestURI()), s,
                    servletContextPath + "/mods/" + modName + "/static",
                    false, isGameRunning);
            // A null page from the provider becomes 404.
            return luaPage != null ? Response.ok(luaPage, MediaType.TEXT_HTML).build() : Response.status(Response.Status.NOT_FOUND).build();
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // give 404 rather than 500.
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        } catch (IOException e) {
            // Only the sanitized file name is logged, not the exception.
            Logger.getLogger(LuaPagesService.class.getName()).log(Level.WARNING, "IO error reading luapage {0}", s);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @GET
    @Path("/static/images/{staticFileName}")
    @Produces({"image/jpeg", "image/webp"})
    public Response getStaticContent(@PathParam("staticFileName") String staticFileName) {
        String s = Sanitizers.sandboxRelativePath(staticFileName, "/", null);
        if (s == null) {
            throw new WebApplicationException("Invalid path", Response.Status.BAD_REQUEST);
        }
        // The "images/" prefix matches this method's URL path, so the file is looked up relative
        // to the mod's static content.
        InputStream is = gameProvider.getStaticContent("images/" + s);
        MediaType mediaType;
        // Only names ending in ".jpg" are sent as image/jpeg; any other name, including ".jpeg",
        // is labelled image/webp.
        if (s.endsWith(".jpg")) {
            mediaType = MediaType.valueOf("image/jpeg");
        } else {
            mediaType = MediaType.valueOf("image/webp");
        }
        // The provider's stream becomes the response body; a null stream gives 404.
        return is != null ? Response.ok(is, mediaType).build() : Response.status(Response.Status.NOT_FOUND).build();
    }

    public static final String getModsLuaPagesPath(GameProvider mod) {
        // Uses the same context path property as getLuaPage, e.g. "/cards" and a mod named "chess"
        // give "/cards/mods/chess/lp".
        String servletContextPath = ServiceRegistry.get().getService(Configuration.class).getProperties().getProperty(Configuration.PROP_SERVLET_CONTEXT_PATH);
        return servletContextPath + "/mods/" + mod.getName() + "/lp";
    }
}
